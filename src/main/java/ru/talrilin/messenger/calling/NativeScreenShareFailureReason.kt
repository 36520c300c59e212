/*
 * Machine-readable failure codes that NativeScreenShareManager attaches to failed screen-share
 * states alongside a human-readable error message.
 */
package ru.talrilin.messenger.calling

internal object NativeScreenShareFailureReason {
    /** Пустая строка означает отсутствие ошибки. */
    const val NONE = ""

    /**
     * Reported for a blank call id as well as for a missing room.
     */
    const val NO_ACTIVE_ROOM = "no_active_room"
    const val PERMISSION_DENIED = "permission_denied"
    const val PERMISSION_REQUEST_UNAVAILABLE = "permission_request_unavailable"
    const val PROJECTION_CANCELLED = "projection_cancelled"
    const val PROJECTION_PERMISSION_MISSING = "projection_permission_missing"
    const val NATIVE_EXECUTOR_NOT_READY = "native_executor_not_ready"
    const val PUBLISH_FAILED = "publish_failed"
    const val STOP_FAILED = "stop_failed"
}
