/*
 * Pairs an access token with its refresh token for gateway requests.
 */
package ru.talrilin.messenger.relay

internal data class RelayGatewaySession(val access: String, val refresh: String)
