/*
 * Unit tests for CallQualityPolicy and CallRTCStatistics that need no Android runtime. The audio
 * helper builds one audio sample map in the shape the statistics produce, and levels feeds samples
 * through update in enforce mode and returns the uplink and downlink levels as a pair. Each test
 * drives a single policy instance with increasing millisecond timestamps, so the order of calls
 * matters: the policy keeps timers and last-seen figures between updates. The statistics test
 * relies on order in the same way, because each sample is a delta against the previous report.
 */
package ru.talrilin.messenger.calling

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The call-quality rules the diagnostics run on every stats poll: WebRTC counters become per-interval samples,
 * and the policy moves each direction between normal, reduced, minimal and audio_only on sustained evidence.
 */
class CallQualityTest {
  /**
   * Fixes packets_delta at 50, stream_count at 1 and transport at udp. A null loss, available
   * bitrate or concealment leaves its key out of the map instead of storing null, which the
   * borrowing check below depends on. Concealment is added only for the receive direction.
   */
  private fun audio(direction: String, loss: Double?, available: Double? = null, concealment: Double? = 0.0): Map<String, Any?> =
      linkedMapOf<String, Any?>("direction" to direction, "media" to "audio", "transport" to "udp", "packets_delta" to 50.0, "stream_count" to 1.0)
          .apply {
            loss?.let { put("loss_percent", it) }
            available?.let { put("available_bitrate_bps", it) }
            if (direction == "receive") concealment?.let { put("concealment_percent", it) }
          }

  /**
   * Always uses enforce mode, and returns uplink first so it compares directly against pairs such
   * as "reduced" to "audio_only".
   */
  private fun CallQualityPolicy.levels(at: Long, vararg samples: Map<String, Any?>) =
      update("enforce", samples.toList(), at).let { it.uplink to it.downlink }

  @Test
  fun enforcingStartsReducedAndSustainedSevereLossFallsBackToAudio() {
    val policy = CallQualityPolicy()
    val start = policy.update("enforce", emptyList(), 0)
    assertEquals("reduced" to "reduced", start.uplink to start.downlink)
    assertEquals("Качество видео временно снижено для сохранения звука.", start.notice())
    // A receive sample with 20% loss only moves the downlink, so the uplink stays reduced
    // throughout.
    val lossy = audio("receive", loss = 20.0)
    assertEquals("reduced" to "reduced", policy.levels(1_000, lossy))
    assertEquals("reduced" to "reduced", policy.levels(3_000, lossy))
    // The first severe sample was at 1000, so the downlink falls to audio_only after 4000 ms of
    // severe loss; 3000 ms, at the 3000 call, was not enough.
    assertEquals("reduced" to "audio_only", policy.levels(5_000, lossy))
    assertEquals("Слабая сеть: видео и показ экрана временно приостановлены для сохранения звука.", policy.update("enforce", listOf(lossy), 6_000).notice())
    // Turning the policy off forgets every level.
    assertEquals(CallQualityState(), policy.update("off", listOf(lossy), 7_000))
    // In observe mode the notice is empty even though uplink is audio_only, so the notice depends
    // on the mode as well as the levels.
    assertEquals("", CallQualityState("observe", "audio_only", "normal").notice())
  }

  @Test
  fun calmAudioStepsUpAfterFifteenSecondsOrProbesUpAfterThirty() {
    val policy = CallQualityPolicy()
    policy.update("enforce", emptyList(), 0)
    // Receiving has a wide budget, so it recovers; sending is calm but its budget only allows a probe.
    val receive = audio("receive", loss = 0.0, available = 500_000.0)
    val send = audio("send", loss = 0.0, available = 200_000.0)
    // The samples come every 4 s, under the 5 s gap that restarts timers, and 12 s of calm (1000
    // to 13000) still leaves both directions reduced.
    for (at in listOf(1_000L, 5_000L, 9_000L, 13_000L)) assertEquals("reduced" to "reduced", policy.levels(at, receive, send))
    // 16000 is 15 s after the first calm sample at 1000, and the receive side with 500000 bps
    // available steps up to normal.
    assertEquals("reduced" to "normal", policy.levels(16_000, receive, send))
    for (at in listOf(20_000L, 24_000L, 28_000L)) assertEquals("reduced" to "normal", policy.levels(at, receive, send))
    // The send side with 200000 bps reaches normal only at 31000, 30 s after the first calm
    // sample.
    assertEquals("normal" to "normal", policy.levels(31_000, receive, send))
  }

  @Test
  fun timersRestartAfterAGapAndSentAudioBorrowsItsLastLossFigure() {
    val gap = CallQualityPolicy()
    gap.update("enforce", emptyList(), 0)
    val lossy = audio("receive", loss = 20.0)
    // Starts the severe period at 1000; the next report at 7000 comes 6 s later.
    gap.levels(1_000, lossy)
    // More than five seconds without a report: the severe period starts again.
    assertEquals("reduced" to "reduced", gap.levels(7_000, lossy))
    // 10000 is 3 s after the restart at 7000, so the level holds; 11000 is 4 s after it, matching
    // the 1000 to 5000 span in the first test.
    assertEquals("reduced" to "reduced", gap.levels(10_000, lossy))
    assertEquals("reduced" to "audio_only", gap.levels(11_000, lossy))

    // Send reports that lack loss figures take them from the last complete report of the same stream.
    val borrow = CallQualityPolicy()
    borrow.update("enforce", emptyList(), 0)
    // One send sample with 20% loss at 1000 starts the uplink's severe timer.
    borrow.levels(1_000, audio("send", loss = 20.0))
    for (at in listOf(2_000L, 3_000L, 4_000L)) borrow.levels(at, audio("send", loss = null))
    // At 5000, 4 s after the lossy sample, the borrowed 20% puts the uplink at audio_only, while
    // the downlink has had no receive samples and stays reduced.
    assertEquals("audio_only" to "reduced", borrow.levels(5_000, audio("send", loss = null)))
  }

  @Test
  fun statisticsReportPerIntervalDeltasAndSkipResetCounters() {
    val statistics = CallRTCStatistics()
    // The stats entries are linked by id: inbound-rtp leads to the transport through transportId,
    // then to the candidate pair through selectedCandidatePairId, then to the local candidate
    // through localCandidateId. A relay candidate using tcp is what makes the transport turn-tcp.
    fun report(at: Double, received: Int, bytes: Int, lost: Int) = mapOf(
        "subscriber" to mapOf(
            "IN" to mapOf("type" to "inbound-rtp", "kind" to "audio", "ssrc" to 11, "timestamp" to at, "packetsReceived" to received,
                "bytesReceived" to bytes, "packetsLost" to lost, "jitter" to 0.01, "transportId" to "T"),
            "T" to mapOf("type" to "transport", "selectedCandidatePairId" to "P"),
            "P" to mapOf("type" to "candidate-pair", "currentRoundTripTime" to 0.05, "availableIncomingBitrate" to 300_000, "localCandidateId" to "L"),
            "L" to mapOf("type" to "local-candidate", "candidateType" to "relay", "relayProtocol" to "tcp"),
        ),
    )
    // The first report has no previous counters to subtract from, so it yields no sample.
    assertEquals(emptyList<Any>(), statistics.sample(report(1_000.0, 100, 10_000, 0)))
    // Over 1000 ms: 195 - 100 = 95 packets; (22500 - 10000) bytes × 8 = 100000 bps; 5 lost of 95 +
    // 5 = 5%; rtt 0.05 s = 50 ms; jitter 0.01 s = 10 ms; available bitrate comes from the
    // candidate pair.
    val sample = statistics.sample(report(2_000.0, 195, 22_500, 5)).single()
    assertEquals(listOf("receive", "audio", "turn-tcp"), listOf(sample["direction"], sample["media"], sample["transport"]))
    assertEquals(95.0, sample["packets_delta"])
    assertEquals(100_000.0, sample["bitrate_bps"])
    assertEquals(5.0, sample["loss_percent"])
    assertEquals(50.0, sample["rtt_ms"])
    assertEquals(10.0, sample["jitter_ms"])
    assertEquals(300_000.0, sample["available_bitrate_bps"])
    // A counter that went backwards gives no delta for that interval.
    assertEquals(emptyList<Any>(), statistics.sample(report(3_000.0, 10, 23_000, 5)))

    // Two send/audio/udp samples merge into one, so samples that share direction, media and
    // transport are combined.
    val merged = CallRTCStatistics.aggregate(listOf(
        mapOf("direction" to "send", "media" to "audio", "transport" to "udp", "packets_delta" to 10.0, "rtt_ms" to 90_000.0,
            "available_bitrate_bps" to 200_000.0, "loss_percent" to 1.0),
        mapOf("direction" to "send", "media" to "audio", "transport" to "udp", "packets_delta" to 20.0, "rtt_ms" to 40.0,
            "available_bitrate_bps" to 100_000.0, "loss_percent" to 3.0, "bandwidth_limited" to true),
    )).single()
    assertEquals(30.0, merged["packets_delta"])
    // Inputs of 90000 ms and 40 ms come out as 60000.
    assertEquals(60_000.0, merged["rtt_ms"])
    assertEquals(100_000.0, merged["available_bitrate_bps"])
    // Loss weighted by packets would be (10×1 + 20×3) / 30 ≈ 2.33. The result of 2.0 is the plain
    // mean of 1 and 3.
    assertEquals(2.0, merged["loss_percent"])
    assertEquals(true, merged["bandwidth_limited"])
    // Available bitrate takes the lower figure and bandwidth_limited is true if any input set it.
    // A flag that no input carries, such as cpu_limited, stays absent.
    assertEquals(false, merged.containsKey("cpu_limited"))
  }
}
