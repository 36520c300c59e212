/*
 * Supplies a record's gateway session and swaps an expected session for a replacement, returning
 * whether the swap happened.
 */
package ru.talrilin.messenger.relay

import org.json.JSONObject

internal interface RelayGatewayAuthority {
    fun session(record: JSONObject): RelayGatewaySession?
    fun replace(
        record: JSONObject,
        expected: RelayGatewaySession,
        replacement: RelayGatewaySession,
    ): Boolean
}
