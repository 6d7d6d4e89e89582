{
    "nodeRef": "${nodeRef?json_string}",
    "items": ${items?c},
    "excel": "${excel?json_string}"
}
