${result}
