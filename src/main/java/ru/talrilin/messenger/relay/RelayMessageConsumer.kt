/*
 * Sorts relay records by payload kind, then runs the injected currency check, suspending count
 * lookup and finish callback, returning DONE, RETRY or UNSUPPORTED. Companion helpers build a
 * fixed notice map and run a claim-then-present step.
 */
package ru.talrilin.messenger.relay

import org.json.JSONObject

class RelayMessageConsumer(
    private val current: (JSONObject) -> Boolean,
    private val lookup: suspend (JSONObject) -> Int,
    private val finish: (JSONObject, Int?) -> Boolean,
) {
    companion object {
        fun message(record: JSONObject, count: Int): Map<String, String>? {
            val payload = record.getJSONObject("payload")
            // A zero or negative count, or a badge record, gives null, so no notice is built.
            return if (count > 0 && payload.getString("relay_kind") == "message") {
                mapOf(
                    "push_event_id" to "relay:${payload.getString("relay_event_id")}",
                    "title" to "Искра",
                    "body" to "У вас новое сообщение",
                    "url" to "talrilin://open",
                )
            } else {
                null
            }
        }
        fun finish(current: () -> Boolean, claim: () -> Boolean, present: () -> Unit): Boolean =
            if (current() && claim()) {
                // The record can go stale during claim, so present is skipped then, yet true still
                // reports the successful claim.
                if (current()) present()
                true
            } else {
                false
            }
    }

    enum class Outcome { DONE, RETRY, UNSUPPORTED }
    suspend fun consume(record: JSONObject): Outcome {
        val kind = record.getJSONObject("payload").getString("relay_kind")
        if (kind !in setOf("message", "badge")) return Outcome.UNSUPPORTED
        if (!current(record)) return Outcome.DONE
        // The record may stop being current while the lookup suspends, so it is checked again afterwards.
        val count = try {
            lookup(record)
        } catch (error: RelayGatewayFailure) {
            // Retry only if the failure allows it and the record is still current; otherwise
            // finish gets a null count, closing the record anyway.
            if (error.retryable && current(record)) return Outcome.RETRY
            finish(record, null)
            return Outcome.DONE
        }
        if (current(record)) finish(record, count)
        return Outcome.DONE
    }
}
