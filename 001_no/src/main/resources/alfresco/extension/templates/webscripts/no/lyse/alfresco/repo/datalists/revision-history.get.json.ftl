<#import "../json.lib.ftl" as json>
{
    "revisions": <@json.value revisions/>
}
