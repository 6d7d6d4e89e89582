<#import "json.lib.ftl" as json>
{
    "groups": [<#list (groups![]) as item>
        {"label": <@json.value item.label/>, "value": <@json.value item.value/>}<#sep>,</#sep></#list>
    ]
}
