<#import "../json.lib.ftl" as json>
{
    "items": <@json.value items/>
}
