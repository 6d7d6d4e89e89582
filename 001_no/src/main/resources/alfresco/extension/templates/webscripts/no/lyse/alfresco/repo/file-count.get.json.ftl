<#import "json.lib.ftl" as json>
{
    "fileCount": <@json.value fileCount/>
}
