<#import "../json.lib.ftl" as json>
{
    "helpFolder": <@json.value helpFolder/>,
    "helpSubFolders": <@json.value helpSubFolders/>,
    "helpSubFoldersLinks": <@json.value helpSubFoldersLinks/>
}
