<#macro day d=""><#if d?is_date_like>"${d?date?string("MMM d, yyyy")}"<#else>""</#if></#macro>
<#setting locale="en_US">
{
    "mcPackages": [<#list mcPackages as p>
        {
            "mcpackage": "${(p.mcpackage!"")?json_string}",
            "area": "${(p.area!"")?json_string}",
            "mcplanned": <@day p.mcplanned/>,
            "mcforecast": <@day p.mcforecast/>,
            "noderef": "${p.nodeRef?json_string}",
            "status": "${(p.status!"")?json_string}",
            "fat": "${(p.fat!"")?json_string}",
            "contract": "${(p.contract!"")?json_string}",
            "workflowId": "${(p.workflowId!"")?json_string}"
        }<#sep>,</#sep></#list>
    ]
}
