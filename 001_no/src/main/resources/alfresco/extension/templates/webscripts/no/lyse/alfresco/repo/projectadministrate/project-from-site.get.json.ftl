<#import "../json.lib.ftl" as json>
{<#if project??>
    "project": <@json.value project/>
</#if>}
