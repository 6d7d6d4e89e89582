<#-- Prints a model value as JSON: maps, lists and sets, strings, numbers, booleans and dates (ISO 8601).
     A missing (null) value takes the parameter's default, this macro itself, and prints null. -->
<#macro value v=value>
<#if v?is_directive>null
<#elseif v?is_boolean>${v?c}
<#elseif v?is_number>${v?c}
<#elseif v?is_date_like>"${v?datetime?iso_utc_ms}"
<#elseif v?is_string>"${v?json_string}"
<#elseif v?is_hash_ex>{<#list v?keys as k>"${k?json_string}": <@value v[k]/><#sep>, </#list>}
<#elseif v?is_enumerable>[<#list v as item><@value item/><#sep>, </#list>]
<#else>"${v?string?json_string}"
</#if></#macro>
