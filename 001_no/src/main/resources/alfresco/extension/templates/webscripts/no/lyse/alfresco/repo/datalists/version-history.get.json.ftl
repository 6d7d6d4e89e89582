<#import "../json.lib.ftl" as json>
{
    "versions": <@json.value versions/>
}
