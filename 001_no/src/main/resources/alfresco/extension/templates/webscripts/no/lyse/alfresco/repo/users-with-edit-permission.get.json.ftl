<#import "json.lib.ftl" as json>
{
    "users": <@json.value users/>
}
