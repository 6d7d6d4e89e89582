<#import "json.lib.ftl" as json>
{
    "result": <@json.value result/>
}
