<#import "../json.lib.ftl" as json>
{
    "tasks": <@json.value tasks/>
}
