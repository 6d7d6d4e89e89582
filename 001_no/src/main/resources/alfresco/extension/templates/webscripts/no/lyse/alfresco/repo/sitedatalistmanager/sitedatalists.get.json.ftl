<#import "../json.lib.ftl" as json>
{
    "admin": ${admin?c},
    "container": "${container?json_string}",
    "items": <@json.value items/>
}
