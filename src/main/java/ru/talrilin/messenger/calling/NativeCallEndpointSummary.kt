package ru.talrilin.messenger.calling

/**
 * Read-only snapshot of a LiveKit call endpoint.
 */
data class NativeCallEndpointSummary(
    val livekitIdentity: String,
    val title: String,
    val deviceId: String,
    val platform: String,
    val state: String,
    val isCurrentDevice: Boolean,
    val microphoneMuted: Boolean,
    val videoEnabled: Boolean,
    val cameraMuted: Boolean,
)
