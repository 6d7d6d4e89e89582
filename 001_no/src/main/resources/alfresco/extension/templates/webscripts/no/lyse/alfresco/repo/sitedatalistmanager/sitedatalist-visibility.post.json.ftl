{
    "messageKey": "${messageKey?json_string}"
}
