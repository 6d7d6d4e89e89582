<#import "json.lib.ftl" as json>
{
    "siteRoles": <@json.value siteRoles/>
}
