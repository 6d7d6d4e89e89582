<#import "json.lib.ftl" as json>
{
    "commentCount": <@json.value commentCount/>
}
