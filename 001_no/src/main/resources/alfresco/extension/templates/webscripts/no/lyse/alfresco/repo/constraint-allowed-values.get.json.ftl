<#import "json.lib.ftl" as json>
{
    "allowedValues": <@json.value allowedValues/>
}
