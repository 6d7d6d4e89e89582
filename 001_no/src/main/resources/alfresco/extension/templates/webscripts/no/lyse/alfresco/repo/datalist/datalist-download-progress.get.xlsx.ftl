{
    "success": ${success?c},
    "excel": <#if excel??>"${excel?json_string}"<#else>null</#if>
}
