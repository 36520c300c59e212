/*
 * Runs a single gateway request and suspends until a response arrives.
 */
package ru.talrilin.messenger.relay

internal interface RelayGatewayTransport {
    suspend fun execute(
        origin: String,
        path: String,
        access: String?,
        body: String?,
        method: String
    ): RelayGatewayResponse
}
