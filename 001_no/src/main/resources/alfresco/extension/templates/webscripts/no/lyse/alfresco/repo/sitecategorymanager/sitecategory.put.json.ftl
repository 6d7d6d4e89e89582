{
    "nodeRef": "${nodeRef?string?json_string}",
    "name": "${(name!"")?json_string}",
    "messageKey": "${messageKey?json_string}"
}
