<#import "json.lib.ftl" as json>
<#macro person p>{"userName": <@json.value p.userName/>, "firstName": <@json.value p.firstName/>, "lastName": <@json.value p.lastName/>, "fullName": <@json.value p.fullName/>, "email": <@json.value p.email/>}</#macro>
{
    "records": [<#list (records![]) as r>
        {
            "id": <@json.value r.id/>,
            "contract": <@json.value r.contract/>,
            "title1": <@json.value r.title1/>,
            "type": <@json.value r.type/>,
            "area": <@json.value r.area/>,
            "title4": <@json.value r.title4/>,
            "dueDate": <@json.value r.dueDate/>,
            "reviewDueDate": <@json.value r.reviewDueDate/>,
            "docno": <@json.value r.docno/>,
            "revno": <@json.value r.revno/>,
            "revisionDate": <@json.value r.revisionDate/>,
            "status": <@json.value r.status/>,
            "nodeRef": <@json.value r.nodeRef/>,
            "finalDoc": <@json.value r.finalDoc/>,
            "companyReviewers": [<#list (r.companyReviewers![]) as p><@person p/><#sep>, </#sep></#list>],
            "reviewResponsible": <#if r.reviewResponsible??><@person r.reviewResponsible/><#else>null</#if>,
            "interfaceReviewers": [<#list (r.interfaceReviewers![]) as item>{"label": <@json.value item.label/>, "value": <@json.value item.value/>}<#sep>, </#sep></#list>],
            "workflowTasks": [<#list (r.workflowTasks![]) as t>{"id": <@json.value t.id/>, "name": <@json.value t.name/>, "description": <@json.value t.description/>, "isPooled": <@json.value t.isPooled/>, "workflowId": <@json.value t.workflowId/>}<#sep>, </#sep></#list>]
        }<#sep>,</#sep></#list>
    ]
}
