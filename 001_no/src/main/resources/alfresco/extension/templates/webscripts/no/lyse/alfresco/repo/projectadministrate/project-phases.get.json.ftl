<#import "../json.lib.ftl" as json>
{
    "categories": <@json.value categories/>,
    "locked": ${locked}
}
