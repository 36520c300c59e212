package ru.talrilin.messenger.relay

import org.json.JSONObject

/**
 * Runs one operation of a stored audio or video relay call on its owner's gateway: "get", "config",
 * "answer", "decline", "leave" and "participant". The input is the request body; answer and decline
 * add the stored invitation generation.
 */
internal class RelayCallClient(
    private val read: (cleanup: Boolean) -> JSONObject?,
    private val gateway: (cleanup: Boolean) -> RelayGatewayClient,
    private val beginAnswer: () -> Boolean,
    private val joined: () -> Boolean,
    private val remove: () -> Unit,
) {
    suspend fun request(operation: String, input: JSONObject): JSONObject {
        val cleanup = operation == "leave"
        val scope = read(cleanup) ?: throw stale()
        val record = scope.getJSONObject("record")
        val gateway = gateway(cleanup)
        val path = "/v1/calls/" + scope.getString("callId")
        return when (operation) {
            "get" -> {
                val raw = gateway.request(record, path)
                JSONObject().put("call", valid { RelayCallPolicy.snapshot(record, raw) })
            }
            "config" -> gateway.request(record, "/v1/calls/config")
            "answer" -> {
                if (!beginAnswer()) throw stale()
                val raw = gateway.request(record, "$path/answer", "POST",
                    input.put("invitation_generation", scope.getLong("generation")).toString())
                // Only a reply that shows this device joined to the stored invitation moves the
                // scope to joined.
                val call = valid { RelayCallPolicy.snapshot(record, raw).also { RelayCallPolicy.requireJoined(scope, it) } }
                if (!joined()) throw stale()
                JSONObject().put("call", call)
            }
            "decline", "leave" -> {
                val raw = gateway.request(record, if (operation == "leave") "$path/device/leave" else "$path/decline", "POST",
                    input.put("invitation_generation", scope.getLong("generation")).toString())
                remove()
                raw
            }
            "participant" -> gateway.request(record, "$path/device/participant", "PUT", input.toString())
            else -> throw IllegalArgumentException("Unsupported relay call operation")
        }
    }

    companion object {
        // A scope that is gone or no longer usable belongs to a login that no longer holds the call.
        fun stale() = RelayGatewayFailure(retryable = false, staleAuthority = true)

        // A reply the policy rejects is a permanent gateway failure, as in RelayCallRuntime.lookup.
        inline fun <T> valid(check: () -> T): T = try {
            check()
        } catch (e: Exception) {
            throw RelayGatewayFailure(false)
        }
    }
}
