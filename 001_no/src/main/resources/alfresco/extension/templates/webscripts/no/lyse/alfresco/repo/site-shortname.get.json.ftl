{
    "shortName": "${shortName?json_string}",
    "title": "${(title!"")?json_string}",
    "preset": "${(preset!"")?json_string}"
}
