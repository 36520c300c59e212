package ru.talrilin.messenger.calling

/**
 * Result of one recovery attempt, or of the whole recovery loop: RETRY asks for another attempt,
 * EXHAUSTED means the attempts ran out.
 */
internal enum class CallRecoveryOutcome {
    RETRY,
    RECOVERED,
    TERMINAL,
    EXHAUSTED,
}
