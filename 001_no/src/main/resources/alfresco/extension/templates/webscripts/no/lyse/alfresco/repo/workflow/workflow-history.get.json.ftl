{
    "workflows": ${workflows}
}
