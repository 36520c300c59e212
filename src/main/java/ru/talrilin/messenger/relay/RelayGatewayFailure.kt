/*
 * An IOException flagging retryability, a missing session and any HTTP status.
 */
package ru.talrilin.messenger.relay

import java.io.IOException

internal class RelayGatewayFailure(
    val retryable: Boolean,
    val staleAuthority: Boolean = false,
    val status: Int? = null,
) : IOException("Selected gateway unavailable")
