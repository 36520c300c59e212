/*
 * Turns repeated WebRTC stats snapshots into quality samples and merges those samples. The input
 * is keyed by participant id and then by report id. Each call to sample stores every audio or
 * video inbound-rtp or outbound-rtp report, with its linked remote report, in previous. It then
 * works out counter deltas against the snapshot from the prior call, so a stream yields output
 * only from its second call on the same instance. Streams are grouped by direction, media and the
 * transport taken from the selected candidate pair, and group totals become rates and percentages
 * at the end. The companion aggregate then merges lists of such samples into one row per group,
 * using per-field sum, max, min or average rules and caps.
 */
package ru.talrilin.messenger.calling

internal class CallRTCStatistics {
    /**
     * Baseline for one stream's next deltas: its report and remote report as seen at timestamp at.
     */
    private data class Previous(
        val at: Double,
        val values: Map<String, Any?>,
        val remote: Map<String, Any?>?,
    )

    // Accumulates per-stream deltas for one direction/media/transport bucket; a "Known" flag
    // is cleared as soon as any contributing stream lacks the data for that metric.
    private data class Group(
        val values: MutableMap<String, Any?>,
        var bitrate: Double = 0.0,
        var bitrateKnown: Boolean = true,
        var lost: Double = 0.0,
        var lossWeight: Double = 0.0,
        var lossKnown: Boolean = true,
        var emitted: Double = 0.0,
        var delay: Double = 0.0,
        var target: Double = 0.0,
        var minimum: Double = 0.0,
        var delayKnown: Boolean = true,
        var targetKnown: Boolean = true,
        var minimumKnown: Boolean = true,
        var received: Double = 0.0,
        var concealed: Double = 0.0,
        var concealmentKnown: Boolean = true,
    )

    /**
     * Keyed by participant:reportId:ssrc, the same key that sample builds for each stream.
     */
    private val previous = mutableMapOf<String, Previous>()

    fun sample(reports: Map<String, Map<String, Map<String, Any?>>>): List<Map<String, Any?>> {
        val activeKeys = mutableSetOf<String>()
        val groups = linkedMapOf<String, Group>()

        reports.forEach { (participantId, stats) ->
            val rtpReports = stats.filterValues { value ->
                value["kind"] ?: value["mediaType"] in listOf("audio", "video") &&
                    value["type"] in listOf("inbound-rtp", "outbound-rtp")
            }
            rtpReports.forEach { (id, report) ->
                val direction = if (report["type"] == "outbound-rtp") "send" else "receive"
                val media = report["kind"] ?: report["mediaType"]
                // Including the ssrc means a report id that shows up with a new ssrc starts
                // without a baseline.
                val sampleId = "$participantId:$id:${report["ssrc"]}"
                activeKeys.add(sampleId)
                // A report with no usable timestamp is skipped and its stored snapshot is not
                // replaced. Its key is already in activeKeys, so that older snapshot also survives
                // the cleanup at the end.
                val timestamp = number(report["timestamp"]) ?: return@forEach
                val reference = previous[sampleId]
                val remote = stats[report["remoteId"]]
                // The snapshot is stored before the age check, so the first sighting of a stream
                // only sets a baseline and yields nothing.
                previous[sampleId] = Previous(
                    timestamp,
                    report.toMap(),
                    remote?.toMap(),
                )
                // Deltas need an earlier snapshot that is not older than 30 seconds
                if (reference == null || timestamp <= reference.at || timestamp - reference.at > 30_000) return@forEach

                val packetsKey = if (direction == "send") "packetsSent" else "packetsReceived"
                // A stream whose packet counter is missing or went down adds nothing to any group,
                // not even to stream_count.
                val packets = delta(report, reference.values, packetsKey) ?: return@forEach
                val transport = stats[report["transportId"]]
                val pair = stats[transport?.get("selectedCandidatePairId")]
                val path = stats[pair?.get("localCandidateId")]
                // Relay paths are named by relay protocol, and direct paths only by udp or tcp.
                // Any other value, or a missing transport, candidate pair or candidate, gives
                // "unknown".
                val transportName = when {
                    path?.get("candidateType") == "relay" -> when (path["relayProtocol"]) {
                        "udp" -> "turn-udp"
                        "tcp" -> "turn-tcp"
                        "tls" -> "turn-tls"
                        else -> "unknown"
                    }
                    else -> (path?.get("protocol") as? String).takeIf { it in listOf("udp", "tcp") } ?: "unknown"
                }
                val key = "$direction:$media:$transportName"
                // Streams with the same direction, media and transport share one Group.
                // packets_delta and stream_count start at 0 so they appear in every output row.
                val group = groups.getOrPut(key) {
                    Group(linkedMapOf("direction" to direction, "media" to media, "transport" to transportName, "packets_delta" to 0.0, "stream_count" to 0.0))
                }
                val sample = group.values
                add(sample, "packets_delta", packets)
                add(sample, "stream_count", 1.0)

                val bytes = delta(report, reference.values, if (direction == "send") "bytesSent" else "bytesReceived")
                if (bytes == null) {
                    group.bitrateKnown = false
                } else {
                    // Bytes over milliseconds, times 8,000, gives bits per second; for example,
                    // 250,000 bytes over 2,000 ms gives 1,000,000 bps. Per-stream rates are summed
                    // into the group.
                    group.bitrate += bytes * 8_000 / (timestamp - reference.at)
                }
                number(pair?.get("currentRoundTripTime"))?.let {
                    // The pair's round-trip time is in seconds. The group keeps the largest value
                    // in ms.
                    sample["rtt_ms"] = maxOf(number(sample["rtt_ms"]) ?: 0.0, it * 1_000)
                }
                number(pair?.get(if (direction == "send") "availableOutgoingBitrate" else "availableIncomingBitrate"))?.let {
                    // Starting from Double.MAX_VALUE makes the first value win, and after that the
                    // group keeps the smallest available bitrate.
                    sample["available_bitrate_bps"] = minOf(number(sample["available_bitrate_bps"]) ?: Double.MAX_VALUE, it)
                }
                // Send streams take jitter from the remote report, because only the receiving side
                // measures it.
                number(if (direction == "receive") report["jitter"] else remote?.get("jitter"))?.let {
                    sample["jitter_ms"] = maxOf(number(sample["jitter_ms"]) ?: 0.0, it * 1_000)
                }
                if (direction == "receive") {
                    val lost = delta(report, reference.values, "packetsLost")
                    if (lost == null) {
                        group.lossKnown = false
                    } else {
                        group.lost += lost
                        // The weight is lost plus received packets. For example, 5 lost and 95
                        // received give 5 out of 100.
                        group.lossWeight += lost + packets
                    }
                } else {
                    val fraction = number(remote?.get("fractionLost"))
                    // Only count the remote report when it has been refreshed since the previous snapshot
                    val fresh = remote != null && reference.remote != null &&
                        (number(remote["timestamp"]) ?: 0.0) > (number(reference.remote["timestamp"]) ?: 0.0)
                    if (fraction == null || !fresh) {
                        group.lossKnown = false
                    } else {
                        // The loss fraction is capped at 1 and scaled to this interval's packets.
                        // For example, 0.02 of 500 sent adds 10 lost against a weight of 500.
                        group.lost += minOf(1.0, fraction) * packets
                        group.lossWeight += packets
                    }
                }
                if (direction == "receive" && media == "audio") {
                    val emitted = delta(report, reference.values, "jitterBufferEmittedCount")
                    val delay = delta(report, reference.values, "jitterBufferDelay")
                    val target = delta(report, reference.values, "jitterBufferTargetDelay")
                    val minimum = delta(report, reference.values, "jitterBufferMinimumDelay")
                    // emitted is added even when other counters are missing. Output still depends
                    // on the Known flags, which clear when emitted or the paired counter is
                    // absent.
                    group.emitted += emitted ?: 0.0
                    if (emitted != null && delay != null) group.delay += delay else group.delayKnown = false
                    if (emitted != null && target != null) group.target += target else group.targetKnown = false
                    if (emitted != null && minimum != null) group.minimum += minimum else group.minimumKnown = false
                    if (emitted != null && emitted > 0 && delay != null) {
                        // Average delay per emitted sample for this stream, and the group keeps
                        // the worst. For example, a delay of 60 s over 1,000 emitted gives 60 ms.
                        sample["jitter_buffer_max_ms"] = maxOf(number(sample["jitter_buffer_max_ms"]) ?: 0.0, delay * 1_000 / emitted)
                    }
                    val total = delta(report, reference.values, "totalSamplesReceived")
                    val concealed = delta(report, reference.values, "concealedSamples")
                    val silent = delta(report, reference.values, "silentConcealedSamples")
                    if (total != null && concealed != null && silent != null) {
                        group.received += total
                        // Silent concealment is excluded. For example, 960 concealed minus 480
                        // silent out of 48,000 received counts 480, which is 1%.
                        group.concealed += maxOf(0.0, concealed - silent)
                    } else {
                        group.concealmentKnown = false
                    }
                    delta(report, reference.values, "removedSamplesForAcceleration")?.let { add(sample, "acceleration_samples", it) }
                    delta(report, reference.values, "insertedSamplesForDeceleration")?.let { add(sample, "deceleration_samples", it) }
                }
                // The freeze duration counter is in seconds and is stored in ms.
                delta(report, reference.values, "totalFreezesDuration")?.let { add(sample, "freeze_ms", it * 1_000) }
                (report["qualityLimitationReason"] as? String)?.let { reason ->
                    sample["bandwidth_limited"] = sample["bandwidth_limited"] == true || reason == "bandwidth"
                    sample["cpu_limited"] = sample["cpu_limited"] == true || reason == "cpu"
                }
            }
        }

        /**
         * Baselines of streams not reported in this call are dropped, so a stream that comes back
         * needs a new first sighting.
         */
        previous.keys.retainAll(activeKeys)
        return groups.values.map { group ->
            val sample = group.values
            if (group.bitrateKnown) {
                sample["bitrate_bps"] = group.bitrate
            }
            if (group.lossKnown && group.lossWeight > 0) {
                // Loss is left out when any stream lacked loss data or nothing was counted, which
                // avoids dividing by zero.
                sample["loss_percent"] = 100 * group.lost / group.lossWeight
            }
            if (group.delayKnown && group.emitted > 0) {
                sample["jitter_buffer_ms"] = group.delay * 1_000 / group.emitted
            }
            // The per-stream maximum is dropped when any stream lacked the data, so it does not
            // appear without the average.
            if (!group.delayKnown) {
                sample.remove("jitter_buffer_max_ms")
            }
            if (group.targetKnown && group.emitted > 0) {
                sample["jitter_buffer_target_ms"] = group.target * 1_000 / group.emitted
            }
            if (group.minimumKnown && group.emitted > 0) {
                sample["jitter_buffer_minimum_ms"] = group.minimum * 1_000 / group.emitted
            }
            if (group.concealmentKnown && group.received > 0) {
                sample["concealment_percent"] = minOf(100.0, 100 * group.concealed / group.received)
            }
            sample.toMap()
        }
    }

    companion object {
        /**
         * Accepts only finite, non-negative numbers. Other types, NaN, infinity and negatives
         * become null, so callers treat them as missing.
         */
        fun number(value: Any?): Double? = (value as? Number)
            ?.toDouble()
            ?.takeIf { it.isFinite() && it >= 0 }

        private fun delta(current: Map<String, Any?>, previous: Map<String, Any?>, field: String): Double? {
            val value = number(current[field]) ?: return null
            val reference = number(previous[field]) ?: return null
            // Null when either side is missing or the counter went down, as after a counter reset.
            return (value - reference).takeIf { it >= 0 }
        }

        private fun add(output: MutableMap<String, Any?>, field: String, value: Double) {
            // A missing or invalid existing value counts as 0.
            output[field] = (number(output[field]) ?: 0.0) + value
        }

        /**
         * Groups samples by the same direction:media:transport key that sample uses. Only fields
         * present as valid numbers in at least one sample appear in the result.
         */
        fun aggregate(samples: List<Map<String, Any?>>): List<Map<String, Any?>> {
            return samples.groupBy { "${it["direction"]}:${it["media"]}:${it["transport"]}" }.values.map { group ->
                linkedMapOf<String, Any?>(
                    "direction" to group.first()["direction"],
                    "media" to group.first()["media"],
                    "transport" to group.first()["transport"],
                ).apply {
                    // Counts and durations are summed, and worst-case values take the maximum. Any
                    // field in neither set is averaged, except available_bitrate_bps, which takes
                    // the minimum.
                    val sum = setOf("packets_delta", "acceleration_samples", "deceleration_samples", "freeze_ms")
                    val max = setOf("rtt_ms", "jitter_ms", "stream_count", "jitter_buffer_max_ms")
                    // Each merged value is capped at its limit. For example, packets_delta sums of
                    // 6,000,000 and 5,000,000 give 10,000,000.
                    mapOf(
                        "packets_delta" to 10_000_000.0,
                        "acceleration_samples" to 10_000_000.0,
                        "deceleration_samples" to 10_000_000.0,
                        "freeze_ms" to 60_000.0,
                        "rtt_ms" to 60_000.0,
                        "jitter_ms" to 60_000.0,
                        "stream_count" to 10_000.0,
                        "bitrate_bps" to 1_000_000_000.0,
                        "available_bitrate_bps" to 1_000_000_000.0,
                        "loss_percent" to 100.0,
                        "concealment_percent" to 100.0,
                        "jitter_buffer_ms" to 60_000.0,
                        "jitter_buffer_target_ms" to 60_000.0,
                        "jitter_buffer_minimum_ms" to 60_000.0,
                        "jitter_buffer_max_ms" to 60_000.0,
                    ).forEach { (field, limit) ->
                        val values = group.mapNotNull { number(it[field]) }
                        if (values.isNotEmpty()) {
                            this[field] = minOf(
                                limit,
                                if (field in sum) values.sum()
                                else if (field in max) values.maxOrNull()!!
                                else if (field == "available_bitrate_bps") values.minOrNull()!!
                                else values.average(),
                            )
                        }
                    }
                    // A flag is written only if some sample holds a Boolean for it, and it is true
                    // when any sample has it true.
                    listOf("bandwidth_limited", "cpu_limited").forEach { field ->
                        if (group.any { it[field] is Boolean }) this[field] = group.any { it[field] == true }
                    }
                }.toMap()
            }
        }
    }
}
