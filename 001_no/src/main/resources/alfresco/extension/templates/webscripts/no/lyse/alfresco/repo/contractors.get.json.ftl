<#import "json.lib.ftl" as json>
{
    "contractors": [<#list (contractors![]) as item>
        {"label": <@json.value item.label/>, "value": <@json.value item.value/>}<#sep>,</#sep></#list>
    ]
}
