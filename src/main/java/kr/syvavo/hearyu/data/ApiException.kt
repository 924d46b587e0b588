package kr.syvavo.hearyu.data

/** An API error carrying the server's error `code`. */
class ApiException(val code: String) : Exception(code)
