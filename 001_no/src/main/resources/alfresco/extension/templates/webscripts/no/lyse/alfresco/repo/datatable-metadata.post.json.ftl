<#import "json.lib.ftl" as json>
<#macro labelValues list=[]>[<#list list![] as item>{"label": <@json.value item.label/>, "value": <@json.value item.value/>}<#sep>, </#sep></#list>]</#macro>
{
    "data": [<#list data as item>
        {
            "workflowTasks": [<#list item.workflowTasks as task>{"id": <@json.value task.id/>, "workflowId": <@json.value task.workflowId/>, "properties": <@json.value task.properties/>}<#sep>, </#sep></#list>],
            "responsibles": <@labelValues item.responsibles/>,
            "shareResponsibles": <@labelValues item.shareResponsibles/>,
            "permissions": <@json.value item.permissions/>
        }<#sep>,</#sep></#list>
    ]
}
