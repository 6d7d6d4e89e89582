<#import "json.lib.ftl" as json>
{
    "categories": [<#list (categories![]) as item>
        {"label": <@json.value item.label/>, "value": <@json.value item.value/>}<#sep>,</#sep></#list>
    ]
}
