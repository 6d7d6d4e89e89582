<#import "json.lib.ftl" as json>
{
    "projectShortName": <@json.value projectShortName/>,
    "projectName": <@json.value projectName/>,
    "projectDescription": <@json.value projectDescription/>,
    "projectId": <@json.value projectId/>,
    "projectNumber": <@json.value projectNumber/>,
    "projectProgramName": <@json.value projectProgramName/>,
    "projectLevelValue": <@json.value projectLevelValue/>,
    "projectLevelLabel": <@json.value projectLevelLabel/>,
    "projectTypeValue": <@json.value projectTypeValue/>,
    "projectTypeLabel": <@json.value projectTypeLabel/>,
    "projectStatusValue": <@json.value projectStatusValue/>,
    "projectStatusLabel": <@json.value projectStatusLabel/>,
    "projectStartDate": <@json.value projectStartDate/>,
    "projectEndDate": <@json.value projectEndDate/>,
    "projectCaseNumbers": <@json.value projectCaseNumbers/>,
    "projectManagerName": <@json.value projectManagerName/>,
    "projectManagerUserName": <@json.value projectManagerUserName/>,
    "projectManagerNodeRef": <@json.value projectManagerNodeRef/>,
    "breadCrumbs": <@json.value breadCrumbs/>,
    "children": <@json.value children/>
}
