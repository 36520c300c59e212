/*
 * Runs call recovery as a retry loop: each round asks the reconnect policy for a plan, waits a
 * jittered delay, then calls recover, looping only while it returns RETRY.
 */
package ru.talrilin.messenger.calling

import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.random.Random
import kotlinx.coroutines.delay

// Spreads the base delay over 80%..120%; a non-finite random value falls back to the midpoint.
internal fun callRecoveryDelay(
    base: Long,
    random: Double,
): Long {
    val safeRandom = if (abs(random).isFinite()) random.coerceIn(0.0, 1.0) else 0.5
    // A negative base becomes 0; for example, base 1000 with random 0.25 gives 1000 × 0.9 = 900
    // ms.
    return (base.coerceAtLeast(0L) * (0.8 + safeRandom * 0.4)).roundToLong()
}

internal suspend fun runNativeCallRecovery(
    attemptsStarted: Int,
    random: () -> Double = { Random.nextDouble() },
    wait: suspend (Long) -> Unit = { delay(it) },
    recover: suspend (Int) -> CallRecoveryOutcome,
): CallRecoveryOutcome {
    var attempts = attemptsStarted
    while (true) {
        val plan = NativeCallExecutionPolicy.reconnectPlan(attempts, true)
        if (plan.status == "exhausted") return CallRecoveryOutcome.EXHAUSTED
        // The attempt number comes from the plan rather than a local increment, and recover
        // receives it.
        attempts = plan.attempt
        wait(callRecoveryDelay(plan.delayMs, random()))
        val outcome = recover(attempts)
        if (outcome != CallRecoveryOutcome.RETRY) return outcome
    }
}
