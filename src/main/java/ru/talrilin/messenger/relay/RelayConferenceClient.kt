package ru.talrilin.messenger.relay

import org.json.JSONObject
import ru.talrilin.messenger.relay.RelayCallClient.Companion.stale
import ru.talrilin.messenger.relay.RelayCallClient.Companion.valid

/**
 * Runs one operation of a stored conference invitation on its owner's gateway: "get", "join",
 * "dismiss", "leave" and "participant". The input is the request body; join, dismiss and leave add
 * the stored invitation generation and session.
 */
internal class RelayConferenceClient(
    private val read: (cleanup: Boolean) -> JSONObject?,
    private val gateway: (cleanup: Boolean) -> RelayGatewayClient,
    private val beginAnswer: () -> Boolean,
    private val awaitingInput: (reason: String) -> Boolean,
    private val joined: () -> Boolean,
    private val remove: () -> Unit,
) {
    suspend fun request(operation: String, input: JSONObject): JSONObject {
        val cleanup = operation == "leave"
        val scope = read(cleanup) ?: throw stale()
        val record = scope.getJSONObject("record")
        val gateway = gateway(cleanup)
        val conference = "/v1/conferences/" + scope.getString("callId")
        val session = "/v1/conference-sessions/" + scope.getString("sessionId")
        val body = { input.put("invitation_generation", scope.getLong("generation"))
            .put("session_id", scope.getString("sessionId")).toString() }
        return when (operation) {
            "get" -> {
                val raw = gateway.request(record, conference)
                valid { RelayConferencePolicy.response(scope, raw) }
            }
            "join" -> {
                if (!beginAnswer()) throw stale()
                val raw = try {
                    gateway.request(record, "$conference/join", "POST", body())
                } catch (failure: RelayGatewayFailure) {
                    // The gateway asks for a password or the host's approval by status; the scope
                    // then waits for that input and the app is opened to collect it.
                    val reason = INPUT[failure.status] ?: throw failure
                    if (!awaitingInput(reason)) throw stale()
                    throw RelayConferenceInputRequired(reason)
                }
                val result = valid {
                    RelayConferencePolicy.response(scope, raw).also {
                        RelayCallPolicy.requireJoined(scope, it.getJSONObject("call"))
                    }
                }
                if (!joined()) throw stale()
                result
            }
            "dismiss", "leave" -> {
                val raw = gateway.request(record, "$session/$operation", "POST", body())
                valid { RelayConferencePolicy.acknowledge(scope, raw, if (operation == "dismiss") "dismissed" else "left") }
                remove()
                raw
            }
            "participant" -> gateway.request(record, "$session/participant", "PUT", input.toString())
            else -> throw IllegalArgumentException("Unsupported relay conference operation")
        }
    }

    private companion object {
        // 403: a password is needed or was wrong; 202: the join waits for the host's approval.
        val INPUT = mapOf(403 to "password", 202 to "approval")
    }
}
