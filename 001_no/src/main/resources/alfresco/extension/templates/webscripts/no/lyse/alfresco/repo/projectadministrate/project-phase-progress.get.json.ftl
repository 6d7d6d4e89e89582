{
    "progress": "${progress?json_string}",
    "complete": ${complete?c},
    "text": "${text?json_string}"
}
