<#import "json.lib.ftl" as json>
{
    "templates": [<#list (templates![]) as t>
        {"ftlPath": <@json.value t.ftlPath/>, "filename": <@json.value t.filename/>}<#sep>,</#sep></#list>
    ]
}
