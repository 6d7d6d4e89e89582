{
    "nodeRef": "${nodeRef?json_string}",
    "workflowId": "${(workflowId!"")?json_string}"
}
