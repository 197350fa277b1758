package com.ralderel.rutapan

/**
 * An error answer of the server: the HTTP status and the server's message.
 */
class ApiException(val status: Int, override val message: String) : Exception(message)
