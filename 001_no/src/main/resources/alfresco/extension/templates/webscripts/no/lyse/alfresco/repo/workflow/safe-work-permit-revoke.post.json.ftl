{
    "success": ${success!"[]"},
    "failed": ${failed!"[]"}
}
