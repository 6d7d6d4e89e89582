<#import "json.lib.ftl" as json>
{
    "civilSites": <@json.value civilSites/>
}
