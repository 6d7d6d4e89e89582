<#macro items list>[<#list list as p>
        {
            "punchItem": "${(p.punchItem!"")?json_string}",
            "noderef": "${p.nodeRef?json_string}",
            "duedate": <#if p.dueDate??>"${p.dueDate?date?string("MMM d, yyyy")}"<#else>""</#if>,
            "status": "${(p.status!"")?json_string}",
            "punchCategory": "${(p.punchCategory!"")?json_string}",
            "punchType": "${(p.punchType!"")?json_string}",
            "workflowId": "${(p.workflowId!"")?json_string}"
        }<#sep>,</#sep></#list>
    ]</#macro>
<#setting locale="en_US">
{
    "punchItems": <@items punchItems/>,
    "civilPunchItems": <@items civilPunchItems/>
}
