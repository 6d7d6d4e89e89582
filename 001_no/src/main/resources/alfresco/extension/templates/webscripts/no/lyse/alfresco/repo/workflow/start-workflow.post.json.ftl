{
    "data": {
        "workflows": ${workflows!"[]"}
    }
}
