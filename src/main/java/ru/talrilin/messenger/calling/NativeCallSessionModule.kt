package ru.talrilin.messenger.calling

private const val NATIVE_CALL_SESSION_MODULE_TAG = "NativeCallSessionModule"
/**
 * Identifies the screen-share permission result when it comes back to the activity.
 */
private const val SCREEN_SHARE_PERMISSION_REQUEST_CODE = 46031
