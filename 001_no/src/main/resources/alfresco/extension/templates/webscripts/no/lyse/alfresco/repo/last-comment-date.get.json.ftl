<#import "json.lib.ftl" as json>
{
    "lastComment": <@json.value lastComment/>
}
