/*
 * Incoming invitation state with a generation number and an optional caller avatar URL.
 */
package ru.talrilin.messenger.calling

data class NativeIncomingInvitation(
    val state: String,
    val generation: Long,
    val callerAvatarUrl: String = "",
)
