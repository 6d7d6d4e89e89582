<#macro fieldList fields>[<#list fields as f>{"label": "${(f.label!"")?json_string}", "name": "${f.name?json_string}"<#if f.constraints??>, "constraints": [<#list f.constraints as c>"${c?json_string}"<#sep>, </#list>]</#if>}<#sep>, </#list>]</#macro>
{
<#list result?keys as type>
    "${type?json_string}": {
        "overdue": <#if result[type].overdue??><@fieldList result[type].overdue/><#else>null</#if>,
        "status": <#if result[type].status??><@fieldList result[type].status/><#else>null</#if>
    }<#sep>,</#sep>
</#list>
}
