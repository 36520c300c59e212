/*
 * Records diagnostics for one call on a LiveKit room and ships them as JSON batches. Room events,
 * WebRTC stats polled every two seconds and a reliability config refreshed every minute all feed
 * event(), which stamps items and appends them to a queue under a shared lock. A sender started in
 * init takes up to 20 items every half second and hands them to NativeCallDiagnosticDelivery, or
 * posts them directly. finish() queues a final event and stops the producer jobs; the sender keeps
 * draining and cancels the scope once the queue is empty.
 */
package ru.talrilin.messenger.calling

import android.content.Context
import android.os.SystemClock
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import livekit.org.webrtc.RTCStatsCollectorCallback
import org.json.JSONArray
import org.json.JSONObject

internal class NativeCallDiagnostics(
    context: Context,
    private val room: Room,
    private val callId: String,
    initial: NativeCallReliabilityConfig?,
    private val onQualityChanged: () -> Unit = {},
) {
    // at is the enqueue time on the elapsed-realtime clock, used by the sender to drop items older
    // than two minutes.
    private data class Queued(val at: Long, val event: JSONObject)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val api = NativeCallApi(context.applicationContext, 5_000)
    private val appContext = context.applicationContext
    // When this is null, event() records nothing and refreshConfig returns without a request.
    private val owner = api.requestScope()
    private val sessionId = UUID.randomUUID().toString()
    private val started = SystemClock.elapsedRealtime()
    private val lock = Any()
    private val queue = mutableListOf<Queued>()

    @Volatile
    private var ended = false
    // Incremented before the overflow check, so a media_sample rejected by a full queue still uses
    // up a number.
    private var sequence = 0
    // Limits incident snapshots to one per 30 seconds.
    private var lastIncidentAt: Long? = null

    @Volatile
    var config: NativeCallReliabilityConfig? = initial
        private set

    @Volatile
    var samples: List<Map<String, Any?>> = emptyList()
        private set

    @Volatile
    private var sampledAt = 0L
    private var reconnectAt: Long? = null

    val quality = NativeCallQuality(room)
    private val statistics = CallRTCStatistics()
    private val observed = mutableSetOf<String>()

    // Strips each identity at its first colon, skips ":desktop-mini" entries and keeps
    // 36-character hex-and-hyphen ids, so "id:phone" and "id:tablet" count once; returns null
    // rather than 0.
    private fun participantCount(): Int? = (room.remoteParticipants.values.map { it.identity?.value.orEmpty() } + room.localParticipant.identity?.value.orEmpty())
        .filterNot { it.endsWith(":desktop-mini") }
        .map { it.substringBefore(':') }
        .filter { it.matches(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F-]{27}$")) }
        .distinct()
        .size
        .takeIf { it > 0 }

    // Undispatched start runs the collector in the constructing thread up to its first suspension,
    // so the subscription exists before init queues attempt_started.
    private val eventsJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        room.events.events.collect { roomEvent ->
            when (roomEvent) {
                is RoomEvent.Connected -> first("media_connected")
                is RoomEvent.Reconnecting -> {
                    reconnectAt = SystemClock.elapsedRealtime(); event("media_reconnecting")
                }

                is RoomEvent.Reconnected -> {
                    // The duration is clamped to 0..24 h, and the field is left out when no
                    // Reconnecting event was seen.
                    event("reconnected", reconnectAt?.let { mapOf("reconnect_ms" to (SystemClock.elapsedRealtime() - it).coerceIn(0, 86_400_000)) }.orEmpty())
                    reconnectAt = null; refreshConfig()
                }

                is RoomEvent.Disconnected -> event("disconnected", mapOf("reason" to "unknown"))
                is RoomEvent.FailedToConnect -> event("connect_failed", mapOf("reason" to "media"))
                else -> Unit
            }
        }
    }

    private val sampleJob = scope.launch {
        val audio = ArrayList<Map<String, Any?>>()
        var lastAggregate = SystemClock.elapsedRealtime()
        var unavailable = false
        while (isActive && !ended) {
            try {
                val raw = buildMap {
                    readStats(true)?.let { put("publisher", it) }
                    readStats(false)?.let { put("subscriber", it) }
                }
                // Samples come from both peer connections in one map; a side that times out is
                // simply absent.
                samples = statistics.sample(raw); sampledAt = SystemClock.elapsedRealtime(); updateQuality()
                // Through first(), each of audio_received and audio_published is queued at most
                // once per call.
                samples.filter { it["media"] == "audio" && (CallRTCStatistics.number(it["packets_delta"]) ?: 0.0) > 0.0 }.forEach {
                    first(if (it["direction"] == "receive") "audio_received" else "audio_published")
                }
                // Reports unavailability only on the change from available to unavailable, not on
                // every empty poll.
                if (raw.isEmpty() && !unavailable) event("stats_unavailable"); unavailable = raw.isEmpty()
                // Samples are buffered for aggregation only while a config exists; losing the
                // config discards the buffer.
                if (config != null) audio += samples else audio.clear()
                // Every 10 s or more, the buffered samples are collapsed into media_sample events
                // and the window restarts.
                if (SystemClock.elapsedRealtime() - lastAggregate >= 10_000L) {
                    CallRTCStatistics.aggregate(audio).forEach { event("media_sample", it) }; audio.clear(); lastAggregate = SystemClock.elapsedRealtime()
                }
            } catch (_: Exception) {
                samples = emptyList(); if (!unavailable) event("stats_unavailable"); unavailable = true
            }
            delay(2_000L)
        }
    }

    private val configJob = scope.launch {
        while (isActive && !ended) {
            delay(60_000L); refreshConfig()
        }
    }

    init {
        NativeCallDiagnosticDelivery.resume(appContext)
        event("attempt_started")
        scope.launch {
            while (isActive) {
                delay(500L)
                val batch = synchronized(lock) {
                    // Expired items are pruned before each batch, so stale diagnostics are never
                    // sent.
                    queue.removeAll { SystemClock.elapsedRealtime() - it.at >= 120_000L }
                    queue.take(20)
                }
                if (batch.isEmpty()) {
                    // Stop once the queue has drained after the call ended.
                    if (ended) {
                        // Cancelling the scope also ends this sender loop.
                        scope.cancel(); return@launch
                    }
                    continue
                }
                val retry = try {
                    val payload = JSONObject()
                        .put("version", 2)
                        .put("engine", "android-native")
                        .put("platform", "android")
                        .put("call_id", callId)
                        .put("diagnostic_session_id", sessionId)
                        .put("call_kind", "direct")
                        .put("events", JSONArray(batch.map { it.event }))
                    // Falls back to a direct POST when the delivery store does not accept the
                    // payload; with no owner the batch is dropped as sent.
                    owner?.let { if (!NativeCallDiagnosticDelivery.enqueue(appContext, it, payload)) api.postCallDiagnostics(it, payload) }
                    false
                } catch (_: NativeCallScopeChangedException) {
                    // A scope change discards unsent events and shuts everything down.
                    synchronized(lock) { queue.clear() }
                    finish()
                    scope.cancel()
                    return@launch
                } catch (error: NativeCallHttpException) {
                    // Only 429 and 5xx responses keep the batch; other HTTP errors drop it.
                    error.status == 429 || error.status >= 500
                } catch (_: Exception) {
                    true
                }
                // Queued is a data class, so removal matches by value; items pruned or evicted
                // meanwhile are just absent.
                if (!retry) synchronized(lock) { queue.removeAll(batch.toSet()) }
                // Added to the loop's 500 ms delay, this gives a 5 s backoff.
                if (retry) delay(5_000 - 500)
            }
        }
    }

    fun event(type: String, fields: Map<String, Any?> = emptyMap()): Unit = synchronized(lock) {
        if (ended || config == null) return@synchronized
        if (owner == null) return@synchronized
        if (SystemClock.elapsedRealtime() - started > 86_400_000L) return@synchronized
        val now = SystemClock.elapsedRealtime()
        // A connect failure or disconnect attaches up to eight incident_sample events, each queued
        // through this method under the same reentrant lock.
        if (config?.fieldDiagnostics == true && type in setOf("connect_failed", "disconnected") && (lastIncidentAt == null || now - lastIncidentAt!! >= 30_000L)) {
            lastIncidentAt = now
            // Samples older than 30 s, or never taken, are not attached.
            if (now - sampledAt in 0..30_000) samples.take(8).forEach { event("incident_sample", it + mapOf("sample_age_ms" to (now - sampledAt))) }
        }
        val item = JSONObject()
            .put("event_type", type)
            .put("sequence", ++sequence)
            .put("elapsed_ms", (SystemClock.elapsedRealtime() - started).coerceIn(0, 86_400_000))
            .put("policy_mode", config!!.mode)
        participantCount()?.let { item.put("participant_count", it) }
        fields.forEach { (key, value) ->
            if (value != null) item.put(key, if (key in setOf("packets_delta", "stream_count", "subscription_count")) (value as Number).toLong() else value)
        }
        // When the queue holds 100 items, the oldest media_sample is evicted first. With none
        // present, a new media_sample is refused, and any other event evicts the oldest item.
        if (queue.size >= 100) {
            val sampleIndex = queue.indexOfFirst { it.event.optString("event_type") == "media_sample" }
            when {
                sampleIndex >= 0 -> queue.removeAt(sampleIndex)
                type == "media_sample" -> return@synchronized
                else -> queue.removeAt(0)
            }
        }
        queue += Queued(SystemClock.elapsedRealtime(), item)
    }

    private fun first(type: String) = synchronized(lock) { if (observed.add(type)) event(type) }

    private suspend fun refreshConfig() {
        try {
            val next = api.readCallConfig(owner ?: return).reliability
            if (!ended && next != config) {
                // Re-evaluates quality with no samples under the new mode.
                config = next; updateQuality(emptyList())
            }
        } catch (_: NativeCallScopeChangedException) {
            finish(); scope.cancel()
        } catch (_: Exception) {
        }
    }

    private fun updateQuality(current: List<Map<String, Any?>> = samples) {
        if (ended) return
        // update() returning true means a level changed, which is both logged and passed to the
        // callback.
        if (quality.update(config?.mode ?: "off", current, SystemClock.elapsedRealtime())) {
            event("policy_changed", mapOf("uplink_level" to quality.state.uplink, "downlink_level" to quality.state.downlink)); onQualityChanged()
        }
    }

    // Yields null after 1.5 s with no report. Each stats entry is its members plus type and a
    // millisecond timestamp.
    private suspend fun readStats(publisher: Boolean) = withTimeoutOrNull(1_500L) {
        suspendCancellableCoroutine<Map<String, Map<String, Any>>> { continuation ->
            val callback = RTCStatsCollectorCallback { report ->
                if (continuation.isActive) continuation.resume(
                    report.statsMap.mapValues { (_, stats) ->
                        stats.members.toMap() + mapOf("type" to stats.type, "timestamp" to stats.timestampUs / 1000)
                    },
                )
            }
            if (publisher) room.getPublisherRTCStats(callback) else room.getSubscriberRTCStats(callback)
        }
    }

    fun finish() {
        synchronized(lock) {
            // ended is set only after the final event, so it passes event()'s guard, and repeated
            // calls return early.
            if (ended) return; event("ended", mapOf("reason" to "client_leave")); ended = true
        }
        // The sender job is left running so it can flush the remaining queue.
        quality.finish(); eventsJob.cancel(); sampleJob.cancel(); configJob.cancel()
    }
}
