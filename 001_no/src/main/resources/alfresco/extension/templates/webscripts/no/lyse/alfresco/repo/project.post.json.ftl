{
    "shortName": "${shortName?json_string}",
    "title": "${(title!"")?json_string}",
    "description": "${(description!"")?json_string}",
    "sitePreset": "${(sitePreset!"")?json_string}",
    "visibility": "${visibility?json_string}",
    "node": "${node?json_string}"
}
