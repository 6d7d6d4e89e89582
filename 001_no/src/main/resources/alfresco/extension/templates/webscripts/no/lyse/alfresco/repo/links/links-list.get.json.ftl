{
    "siteId": "${siteId?json_string}",
    "total": ${total?c},
    "items": [<#list links as l>
        {
            "nodeRef": "${l.nodeRef?json_string}",
            "name": "${(l.name!"")?json_string}",
            "title": "${(l.title!"")?json_string}",
            "description": "${(l.description!"")?json_string}",
            "url": "${(l.url!"")?json_string}",
            "internal": ${l.internal?c},
            "hidden": ${l.hidden?c}
        }<#sep>,</#sep></#list>
    ]
}
