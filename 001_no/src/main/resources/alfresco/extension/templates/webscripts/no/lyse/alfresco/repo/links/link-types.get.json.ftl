{
    "links": [<#list links as l>
        {
            "label": "${(l.label!"")?json_string}",
            "url": "${(l.url!"")?json_string}",
            "description": "${(l.description!"")?json_string}"
        }<#sep>,</#sep></#list>
    ]
}
