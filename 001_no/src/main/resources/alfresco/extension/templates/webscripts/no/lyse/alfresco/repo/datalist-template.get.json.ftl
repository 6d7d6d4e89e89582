<#import "json.lib.ftl" as json>
{
    "template": <#if template??>{
        "ftlPath": <@json.value template.ftlPath/>,
        "filename": <@json.value template.filename/>,
        "defaultFilename": <@json.value template.defaultFilename/>,
        "isDefaultTemplate": ${template.isDefaultTemplate?c}
    }<#else>null</#if>
}
