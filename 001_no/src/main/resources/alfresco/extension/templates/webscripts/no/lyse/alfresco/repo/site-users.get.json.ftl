{
    "data": ${data}
}
