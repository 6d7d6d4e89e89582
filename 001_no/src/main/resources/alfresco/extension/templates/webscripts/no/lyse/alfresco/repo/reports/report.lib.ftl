<#-- The report model as JSON. "results" holds the rows of the model's "result": for a map, one
     object per entry with the entry's key as "key" (the enum constant when the report sorted its
     rows) and the row's values; for a list, its maps. Values print as strings (null stays null).
     Then "csv_headings", "message_keys" and "sitetype" where the model has them. -->
<#macro text v=text><#if v?is_directive>null<#elseif v?is_string || v?is_number || v?is_boolean>"${v?string?json_string}"<#elseif v?is_hash_ex>{<@row v/>}<#else>"${v?string?json_string}"</#if></#macro>
<#macro row r><#list r as k, v>"${k?json_string}": <@text v/><#sep>, </#sep></#list></#macro>
<#macro render>
{
    "results": [<#if result?is_enumerable><#list result as r>
        {<@row r/>}<#sep>,</#sep></#list><#else><#list result as key, r>
        {"key": "${key?string?json_string}"<#if r?size gt 0>, </#if><@row r/>}<#sep>,</#sep></#list></#if>
    ]<#if csv_headings??>,
    "csv_headings": {<@row csv_headings/>}</#if><#if message_keys??>,
    "message_keys": {<@row message_keys/>}</#if><#if sitetype??>,
    "sitetype": "${sitetype?json_string}"</#if>
}
</#macro>
