<#import "json.lib.ftl" as json>
{
    "shortName": <@json.value shortName/>,
    "title": <@json.value title/>,
    "description": <@json.value description/>,
    "sitePreset": <@json.value sitePreset/>,
    "visibility": <@json.value visibility/>,
    "node": <@json.value node/>
}
