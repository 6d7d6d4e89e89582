{
    "querylists": [<#list querylists as q>
        {
            "queryListName": "${(q.queryListName!"")?json_string}",
            "queryListLinkNodeRef": "${q.queryListLinkNodeRef?string?json_string}",
            "queryListTitle": "${(q.queryListTitle!"")?json_string}",
            "queryListDescription": "${(q.queryListDescription!"")?json_string}",
            "itemType": "${(q.itemType!"")?json_string}",
            "queryType": "${(q.queryType!"")?json_string}"
        }<#sep>,</#sep></#list>
    ]
}
