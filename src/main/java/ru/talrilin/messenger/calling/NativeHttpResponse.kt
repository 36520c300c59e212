package ru.talrilin.messenger.calling

/**
 * HTTP status code and raw body text.
 */
internal data class NativeHttpResponse(
    val code: Int,
    val body: String,
)
