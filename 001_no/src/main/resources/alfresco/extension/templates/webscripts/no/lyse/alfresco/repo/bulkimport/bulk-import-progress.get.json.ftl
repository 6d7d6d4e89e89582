<#import "../json.lib.ftl" as json>
{
    "progress": "${progress?json_string}",
    "complete": ${complete?c},
    "text": "${text?json_string}",
    "validate": ${validate?c},
    "totalNodes": ${totalNodes},
    "headers": <@json.value headers/>,
    "nodes": <@json.value nodes/>,
    "errors": <@json.value errors/>
}
