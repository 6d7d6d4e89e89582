<#import "json.lib.ftl" as json>
{
    "data": {
        "datalistUrl": <@json.value datalistUrl/>,
        "sourceType": <@json.value sourceType/>,
        "partOfWorkflow": <@json.value partOfWorkflow/><#if inHelpFolder??>,
        "inHelpFolder": <@json.value inHelpFolder/></#if>
    }
}
