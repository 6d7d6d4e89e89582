{
    "totalResults": ${totalResults?c},
    "items": [<#list items as c>
        {
            "nodeRef": "${c.nodeRef?json_string}",
            "name": "${(c.name!"")?json_string}",
            "description": "${(c.description!"")?json_string}",
            "hasChildren": ${c.isHasChildren?c},
            "create": ${c.isCreate?c},
            "edit": ${c.isEdit?c},
            "delete": ${c.isDelete?c}
        }<#sep>,</#sep></#list>
    ]
}
