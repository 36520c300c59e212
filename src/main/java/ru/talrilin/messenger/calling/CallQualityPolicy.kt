/*
 * Steps uplink and downlink quality independently along the ladder from normal to audio_only,
 * using batches of statistics samples. Each update keeps or resets a timing window per direction,
 * derives health flags from that direction's samples, records when each condition began, and
 * changes the level once a condition has lasted long enough. Windows and state persist between
 * calls, so timestamps must increase.
 */
package ru.talrilin.messenger.calling

class CallQualityPolicy {
    /**
     * Each nullable timestamp marks when its condition began and is cleared once the condition
     * lapses; senderAudio keeps the last complete sent-audio report for loss borrowing.
     */
    private data class Window(
        var bad: Long? = null,
        var severe: Long? = null,
        var good: Long? = null,
        var probe: Long? = null,
        var at: Long? = null,
        var senderAudio: List<Map<String, Any?>>? = null,
        var senderAudioAt: Long? = null,
        var probeUntil: Long? = null,
    )

    private val levels = listOf("normal", "reduced", "minimal", "audio_only")

    private var state = CallQualityState()
    private var windows = mutableMapOf(
        "send" to Window(),
        "receive" to Window(),
    )

    fun update(mode: String, samples: List<Map<String, Any?>>, at: Long): CallQualityState {
        /**
         * A mode change discards all timers; any mode other than off starts both directions at
         * reduced rather than normal.
         */
        if (mode != state.mode) {
            windows = mutableMapOf("send" to Window(), "receive" to Window())
            state = if (mode == "off") {
                CallQualityState()
            } else {
                CallQualityState(mode = mode, uplink = "reduced", downlink = "reduced")
            }
        }
        if (mode == "off") return state

        for (direction in listOf("send", "receive")) {
            // Out-of-order or stale timestamps start a fresh window.
            val window = windows.getValue(direction).let {
                // A timestamp not after the previous one, or more than 5,000 later, replaces the
                // window so no condition carries across the gap.
                if (it.at != null && (at <= it.at!! || at - it.at!! > 5_000)) {
                    val replacement = Window()
                    windows[direction] = replacement
                    replacement
                } else {
                    it
                }
            }
            window.at = at

            val directionSamples = samples.filter {
                it["direction"] == direction && (it["media"] == "audio" || number(it, "packets_delta")?.let { n -> n > 0 } == true)
            }
            // Sent audio without loss figures borrows them from the last complete report of the same stream.
            val audioSamples = directionSamples
                .filter { it["media"] == "audio" }
                .let { current ->
                    if (direction != "send" || current.isEmpty()) {
                        current
                    } else if (current.all {
                            // Only a batch where every sent-audio sample has a loss figure and
                            // positive packets is saved as the borrowing source.
                            number(it, "loss_percent") != null && (number(it, "packets_delta") ?: 0.0) > 0.0
                        }) {
                        current.also {
                            window.senderAudio = it
                            window.senderAudioAt = at
                        }
                    } else if (window.senderAudioAt?.let { at - it <= 6_000 } != true) {
                        current
                    } else {
                        current.map { sample ->
                            if (number(sample, "loss_percent") != null || (number(sample, "packets_delta") ?: 0.0) <= 0.0) {
                                sample
                            } else {
                                // A sample takes the loss of the saved sample with the same
                                // transport and stream_count; with no match the key is added with
                                // a null value.
                                sample + ("loss_percent" to window.senderAudio
                                    ?.firstOrNull { previous ->
                                        previous["transport"] == sample["transport"] &&
                                            previous["stream_count"] == sample["stream_count"]
                                    }
                                    ?.get("loss_percent"))
                            }
                        }
                    }
                }
            // Missing loss counts as 100, so a sample without loss data is never calm; concealment
            // is only checked for received audio.
            val calmAudio = audioSamples.isNotEmpty() && audioSamples.all {
                (number(it, "packets_delta") ?: 0.0) > 0.0 &&
                    (number(it, "loss_percent") ?: 100.0) < 2.0 &&
                    (direction == "send" || (number(it, "concealment_percent") ?: 100.0) < 1.0)
            }
            val lossEvidence = audioSamples.any {
                (number(it, "loss_percent") ?: -1.0) >= 5.0 ||
                    (number(it, "concealment_percent") ?: -1.0) >= 3.0
            }
            val lowBudget = directionSamples.any {
                (number(it, "available_bitrate_bps") ?: Double.MAX_VALUE) < 128_000.0
            }
            val cpuStress = directionSamples.any { it["cpu_limited"] == true }
            val constrained = lossEvidence || lowBudget || cpuStress ||
                directionSamples.any { it["bandwidth_limited"] == true }
            // Low budget alone is severe only without calm audio and once any probe hold-off has
            // passed; a null probeUntil compares against 0.
            val severe = audioSamples.any {
                (number(it, "loss_percent") ?: -1.0) >= 15.0 ||
                    (number(it, "concealment_percent") ?: -1.0) >= 10.0
            } || (!calmAudio && at >= (window.probeUntil ?: 0L) && lowBudget)
            val strongRecovery = calmAudio && directionSamples.all {
                it["bandwidth_limited"] != true &&
                    it["cpu_limited"] != true &&
                    (number(it, "available_bitrate_bps") ?: Double.MAX_VALUE) >= 256_000.0
            }

            if (constrained) window.bad = window.bad ?: at else window.bad = null
            if (severe) window.severe = window.severe ?: at else window.severe = null
            if (strongRecovery && !constrained && !severe) window.good = window.good ?: at else window.good = null
            if (calmAudio && !lossEvidence && !cpuStress) window.probe = window.probe ?: at else window.probe = null

            val current = if (direction == "send") state.uplink else state.downlink
            val probeDue = window.probe?.let { at - it >= 30_000 } == true
            // Checks run in order: a 30,000 probe outranks 4,000 of severe, 6,000 of constraint
            // and 15,000 of strong recovery.
            val next = when {
                probeDue -> levels[(levels.indexOf(current) - 1).coerceAtLeast(0)]
                window.severe?.let { at - it >= 4_000 } == true -> "audio_only"
                window.bad?.let { at - it >= 6_000 } == true ->
                    levels[maxOf(levels.indexOf(current), (levels.indexOf(current) + 1).coerceAtMost(if (lossEvidence) 3 else 2))]
                window.good?.let { at - it >= 15_000 } == true ->
                    levels[(levels.indexOf(current) - 1).coerceAtLeast(0)]
                else -> current
            }
            if (next != current) {
                state = if (direction == "send") state.copy(uplink = next) else state.copy(downlink = next)
                // A change restarts every timer, so the next step needs fresh evidence; after a
                // probe step, low budget alone cannot trigger severe for 15,000.
                windows[direction] = Window(at = at, probeUntil = if (probeDue) at + 15_000 else null)
            }
        }
        return state
    }

    private fun number(sample: Map<String, Any?>, key: String) =
        CallRTCStatistics.number(sample[key])
}
