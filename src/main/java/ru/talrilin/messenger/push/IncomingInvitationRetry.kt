/*
 * Decides how long an incoming invitation stays checkable and retries validation until then:
 * deadline derives the cutoff, validate runs attempts within the remaining time, and transient
 * picks which failures get another try.
 */
package ru.talrilin.messenger.push

import java.io.IOException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import ru.talrilin.messenger.calling.NativeCallHttpException

internal object IncomingInvitationRetry {
    const val MAX_DURATION_MS = 20_000L
    private val delays = longArrayOf(500, 1_000, 2_000, 3_000, 4_000)

    fun deadline(data: Map<String, String?>, sentTime: Long, now: Long): Long {
        // Prefer a valid server timestamp, then the message send time, then the current time.
        val timestamp = data["server_timestamp_ms"]
            ?.toDoubleOrNull()
            ?.takeIf { abs(it) <= Double.MAX_VALUE && it > 0 }
            ?.toLong()
            ?: sentTime.takeIf { it > 0 }
            ?: now
        // With no explicit deadline, a timestamp of 1000 and now of 5000 give 46000, which the
        // next line caps at 25000.
        val base = data["invitation_deadline_ms"]?.toLongOrNull() ?: (minOf(timestamp, now) + 45_000)
        return minOf(base, now + MAX_DURATION_MS)
    }

    /**
     * Only timeouts, rate limits, server errors and non-TLS I/O failures are retried.
     */
    fun transient(error: Exception) = when (error) {
        is NativeCallHttpException -> error.status == 408 || error.status == 429 || error.status in 500..599
        is SSLException -> false
        is IOException -> true
        else -> false
    }

    suspend fun validate(
        deadlineMs: Long,
        eligible: () -> Boolean,
        attempt: suspend () -> Boolean,
        onFailure: (Exception, Int) -> Unit = { _, _ -> },
        now: () -> Long = { System.currentTimeMillis() },
        pause: suspend (Long) -> Unit = { delay(it) }
    ): Boolean {
        val remaining = deadlineMs - now()
        if (remaining <= 0) return false
        return withTimeoutOrNull(remaining) {
            // One initial attempt plus one retry after each delay.
            repeat(delays.size + 1) { index ->
                if (now() >= deadlineMs || !eligible()) return@withTimeoutOrNull false
                val error = try {
                    // A false result is final and not retried; a true one counts only if the
                    // deadline has not passed and eligibility still holds.
                    return@withTimeoutOrNull attempt() && now() < deadlineMs && eligible()
                } catch (error: Exception) {
                    // Rethrowing lets the surrounding timeout and caller cancellation end the loop
                    // instead of being treated as a retryable failure.
                    if (error is CancellationException) throw error
                    error
                }
                onFailure(error, index + 1)
                // Stops after the sixth attempt or when the next pause would reach the deadline.
                if (!transient(error) || index == delays.size || deadlineMs - now() <= delays[index]) {
                    return@withTimeoutOrNull false
                }
                pause(delays[index])
            }
            false
        } ?: false
    }
}
