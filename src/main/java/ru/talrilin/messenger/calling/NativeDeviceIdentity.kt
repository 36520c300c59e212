/*
 * Pairs a device identifier with its platform name.
 */
package ru.talrilin.messenger.calling

data class NativeDeviceIdentity(
    val deviceId: String,
    val platform: String,
)
