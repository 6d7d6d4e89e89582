{
    "data": ${data!"[]"}
}
