package ru.talrilin.messenger.calling

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps sanitized call diagnostic batches as one JSON array string reached through read and write,
 * with an in-memory copy after the first load. Every public method is synchronized, so the cached
 * list and the fresh set change together.
 */
class NativeCallDiagnosticJournal(
  private val read: () -> String?,
  private val write: (String) -> Unit,
  private val now: () -> Long = { System.currentTimeMillis() },
) {
  // This stays null until load first runs. After that the same list is changed in place and
  // written back whole.
  private var entries: MutableList<JSONObject>? = null
  // Holds the keys of batches added through this instance. pending uses it to tell new batches
  // from replayed ones.
  private val fresh = linkedSetOf<String>()

  // A batch's identity is its session id plus its first event's sequence, for example "abc:7". Two
  // batches with the same session and first sequence count as one even when their later events
  // differ.
  private fun key(batch: JSONObject): String {
    val session = batch.optString("diagnostic_session_id")
    val sequence = batch.optJSONArray("events")?.optJSONObject(0)?.optInt("sequence")
    return "$session:$sequence"
  }

  // Builds a new batch holding only whitelisted fields. It returns null if the header values don't
  // match exactly, if either id is not a UUID, or if no event survives.
  private fun sanitize(batch: JSONObject?): JSONObject? {
    if (batch == null ||
      batch.optInt("version") != 2 ||
      batch.optString("engine") != "android-native" || batch.optString("platform") != "android" ||
      batch.optString("call_kind") != "direct"
    ) {
      return null
    }
    val uuid = Regex("""^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$""")
    if (!uuid.matches(batch.optString("call_id")) || !uuid.matches(batch.optString("diagnostic_session_id"))) {
      return null
    }
    val allowed = mapOf(
      "event_type" to listOf("attempt_started", "media_connected", "media_reconnecting", "reconnected", "disconnected", "connect_failed", "audio_received", "audio_published", "stats_unavailable", "media_sample", "policy_changed", "ended", "incident_sample"),
      "reason" to listOf("unknown", "media", "client_leave"),
      "direction" to listOf("send", "receive"),
      "media" to listOf("audio", "video"),
      "transport" to listOf("unknown", "udp", "tcp", "turn-udp", "turn-tcp", "turn-tls"),
      "policy_mode" to listOf("off", "observe", "enforce"),
      "uplink_level" to listOf("normal", "reduced", "minimal", "audio_only"),
      "downlink_level" to listOf("normal", "reduced", "minimal", "audio_only")
    )
    val numbers = listOf("sample_age_ms", "sequence", "elapsed_ms", "packets_delta", "stream_count", "participant_count", "reconnect_ms", "subscription_count", "rtt_ms", "loss_percent", "bitrate_bps", "available_bitrate_bps", "jitter_ms", "jitter_buffer_ms", "jitter_buffer_target_ms", "jitter_buffer_minimum_ms", "jitter_buffer_max_ms", "concealment_percent", "acceleration_samples", "deceleration_samples", "freeze_ms")
    val events = batch.optJSONArray("events") ?: return null
    val safeEvents = JSONArray()
    // Only the first 20 events are read. An invalid event is skipped and does not reject the
    // batch.
    for (index in 0 until minOf(events.length(), 20)) {
      val event = events.optJSONObject(index)
      val eventType = allowed.getValue("event_type").contains(event?.optString("event_type"))
      // An event needs a known type, a sequence from 1 to 100000, and an elapsed_ms from 0 up to
      // one day in milliseconds.
      if (event == null || !eventType || event.optInt("sequence") !in 1..100000 || !event.has("elapsed_ms") || event.optLong("elapsed_ms", -1) !in 0..86_400_000L) continue
      val safe = JSONObject()
      // A string field is copied only when its value is one of the listed choices. Any other value
      // drops that field, not the event.
      for ((field, choices) in allowed) if (choices.contains(event.optString(field))) safe.put(field, event.getString(field))
      for (field in numbers) {
        // The cast keeps only real JSON numbers, so numeric strings are dropped.
        val value = event.opt(field) as? Number ?: continue
        // A value that is not finite, is negative, or is above one billion is dropped.
        if (value.toDouble().isFinite() && value.toDouble() in 0.0..1_000_000_000.0) safe.put(field, value)
      }
      for (field in listOf("bandwidth_limited", "cpu_limited")) {
        val value = event.opt(field) as? Boolean ?: continue
        safe.put(field, value)
      }
      safeEvents.put(safe)
    }
    if (safeEvents.length() == 0) return null
    val safeBatch = JSONObject().put("version", 2).put("engine", "android-native").put("platform", "android").put("call_kind", "direct").put("events", safeEvents)
    for (field in listOf("call_id", "diagnostic_session_id")) safeBatch.put(field, batch.getString(field))
    return safeBatch
  }

  // Storage that can't be read, is longer than 256000 characters, or is malformed counts as empty.
  // At most 200 entries are read, and each needs a valid batch, an "at" and an owner of 1 to 1024
  // characters.
  private fun load(): MutableList<JSONObject> {
    entries?.let { return it }
    val raw = runCatching(read).getOrNull()
    val rawEntries = if (raw == null || raw.length > 256_000) JSONArray() else runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
    val sanitizedEntries = mutableListOf<JSONObject>()
    for (index in 0 until minOf(rawEntries.length(), 200)) {
      val entry = rawEntries.optJSONObject(index)
      val safe = entry?.optJSONObject("batch")?.let(::sanitize) ?: continue
      if (!entry.has("at") || entry.optString("owner").length !in 1..1024) continue
      sanitizedEntries += JSONObject().put("owner", entry.getString("owner")).put("at", entry.getLong("at")).put("batch", safe)
    }
    entries = sanitizedEntries
    prune(sanitizedEntries)
    return sanitizedEntries
  }

  private fun prune(items: MutableList<JSONObject>) {
    // Drops entries stamped in the future or 24 hours old or more. With now 100000000 and at
    // 10000000, age is 90000000, so that entry goes.
    items.removeAll { val age = now() - it.optLong("at", -1); age < 0 || age >= 86_400_000L || it.optJSONObject("batch") == null }
    // Over 200 events: drop media samples first, then the oldest entries.
    while (items.sumOf { it.optJSONObject("batch")?.optJSONArray("events")?.length() ?: 0 } > 200) {
      // Cuts the total down to 200 events by removing one media_sample at a time from the earliest
      // entry that has one. Only when no sample is left are whole entries removed from the front.
      val withSample = items.firstOrNull { entry ->
        val events = entry.getJSONObject("batch").getJSONArray("events")
        (0 until events.length()).any { events.getJSONObject(it).optString("event_type") == "media_sample" }
      }
      if (withSample == null) {
        items.removeAt(0)
        continue
      }
      val events = withSample.getJSONObject("batch").getJSONArray("events")
      val index = (0 until events.length()).first { events.getJSONObject(it).optString("event_type") == "media_sample" }
      events.remove(index)
      if (events.length() == 0) items.remove(withSample)
    }
    // Keeps fresh limited to the keys of entries that still exist.
    fresh.retainAll(items.map { key(it.getJSONObject("batch")) }.toSet())
  }

  // The owner is the JSON text of origin, user and device, compared as an exact string.
  private fun ownerKey(owner: NativeCallRequestScope): String =
    JSONArray(listOf(owner.origin, owner.userId, owner.deviceId)).toString()

  @Synchronized
  fun add(owner: NativeCallRequestScope, batch: JSONObject): Boolean {
    return runCatching {
      // A batch that sanitize rejects counts as handled: add returns true and storage is not
      // touched.
      val safeBatch = sanitize(batch) ?: return@runCatching true
      val items = load()
      // Storage keeps a single owner's entries, so adding for a different owner discards all
      // others.
      items.removeAll { it.optString("owner") != ownerKey(owner) }
      prune(items)
      // A duplicate key is ignored, which keeps the first copy's timestamp.
      if (items.none { key(it.getJSONObject("batch")) == key(safeBatch) }) {
        items += JSONObject().put("owner", ownerKey(owner)).put("at", now()).put("batch", safeBatch)
        fresh += key(safeBatch)
      }
      prune(items)
      write(JSONArray(items).toString())
      // Any exception thrown inside this block makes add return false.
      true
    }.getOrDefault(false)
  }

  @Synchronized
  fun pending(owner: NativeCallRequestScope): List<JSONObject> {
    val items = load()
    items.removeAll { it.optString("owner") != ownerKey(owner) }
    prune(items)
    // A failed write is ignored, so pending still returns entries.
    runCatching { write(JSONArray(items).toString()) }
    // Returns copies of the first ten entries, so adding "replayed" never changes stored batches.
    return items.take(10).map { entry ->
      JSONObject(entry.getJSONObject("batch").toString()).also {
        // Batches not captured by this instance, or older than two minutes, are marked as replayed.
        if (key(it) !in fresh || now() - entry.optLong("at") >= 120_000) {
          it.put("replayed", true)
        }
      }
    }
  }

  @Synchronized
  fun acknowledge(batch: JSONObject) {
    val items = load()
    // Removes every entry with a matching key, whatever its owner.
    items.removeAll { key(it.getJSONObject("batch")) == key(batch) }
    fresh -= key(batch)
    write(JSONArray(items).toString())
  }
}

/**
 * Swallows NativeCallHttpException for 4xx statuses other than 401, 408, 425 and 429. Every other
 * status, and every other exception, reaches the caller.
 */
inline fun postDurableCallDiagnostic(send: () -> Unit) {
  try {
    send()
  } catch (error: NativeCallHttpException) {
    if (error.status !in 400..499 || error.status in listOf(401, 408, 425, 429)) throw error
  }
}
