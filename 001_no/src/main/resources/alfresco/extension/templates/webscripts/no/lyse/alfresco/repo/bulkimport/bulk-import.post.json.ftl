<#import "../json.lib.ftl" as json>
{
    "data": {
        "validate": ${validate?c},
        "totalNodes": ${totalNodes},
        "headers": <@json.value headers/>,
        "nodes": <@json.value nodes/>,
        "errors": <@json.value errors/>
    }
}
