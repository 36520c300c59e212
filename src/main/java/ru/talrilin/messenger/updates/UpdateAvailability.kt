/*
 * Lists the states of an update flow, each paired with a fixed lowercase wireName string.
 */
package ru.talrilin.messenger.updates

internal enum class UpdateAvailability(val wireName: String) {
    IDLE("idle"),
    CHECKING("checking"),
    AVAILABLE("available"),
    IN_PROGRESS("in_progress"),
    DOWNLOADED("downloaded"),
    UNAVAILABLE("unavailable"),
    ERROR("error"),
}
