<#import "json.lib.ftl" as json>
{
    "success": <@json.value success/>
}
