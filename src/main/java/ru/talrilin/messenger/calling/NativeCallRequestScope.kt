/*
 * Holds the user, device and origin that identify one call request.
 */
package ru.talrilin.messenger.calling

data class NativeCallRequestScope(
    val userId: String,
    val deviceId: String,
    val origin: String,
)
