{
    "success": true
}
