package ru.talrilin.messenger.calling

/**
 * HTTP status code and raw body text. Visible only inside this file.
 */
private data class NativeHttpResponse(
    val code: Int,
    val body: String,
)
