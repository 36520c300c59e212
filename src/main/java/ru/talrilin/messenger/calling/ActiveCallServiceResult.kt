/*
 * Immutable outcome of one call service operation, with error details that default to empty.
 */
package ru.talrilin.messenger.calling

data class ActiveCallServiceResult(
    val ok: Boolean,
    val state: String,
    val callId: String,
    val generation: Int,
    val errorCode: String = "",
    val errorMessage: String = ""
)
