/*
 * Carries an HTTP status code and a response body string.
 */
package ru.talrilin.messenger.relay

internal data class RelayGatewayResponse(val status: Int, val body: String)
