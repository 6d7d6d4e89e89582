<#import "json.lib.ftl" as json>
{
    "taskInstances": <@json.value taskInstances/><#if paging??>,
    "paging": <@json.value paging/></#if>
}
