/*
 * Holds the policy mode and the level of each direction, and turns them into a user notice.
 */
package ru.talrilin.messenger.calling

data class CallQualityState(
    val mode: String = "off",
    val uplink: String = "normal",
    val downlink: String = "normal",
) {
    fun notice(): String {
        // Only enforce mode shows text; audio_only in either direction takes priority over a
        // milder reduction.
        if (mode != "enforce") return ""
        if (uplink == "audio_only" || downlink == "audio_only") {
            return "Слабая сеть: видео и показ экрана временно приостановлены для сохранения звука."
        }
        return if (uplink != "normal" || downlink != "normal") {
            "Качество видео временно снижено для сохранения звука."
        } else {
            ""
        }
    }
}
