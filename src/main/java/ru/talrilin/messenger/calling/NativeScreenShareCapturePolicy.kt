/*
 * Chooses how Android screen capture is requested from the SDK level alone: at API 34
 * (UPSIDE_DOWN_CAKE) and above, a default-display-only capture through a display config; below it,
 * the legacy full-display capture intent. The mode string and the permission-API string both come
 * from shouldRequestDefaultDisplayOnly, so they always agree.
 */
package ru.talrilin.messenger.calling

import android.os.Build

internal object NativeScreenShareCapturePolicy {
    const val PERMISSION_API_DEFAULT_DISPLAY_CONFIG = "default_display_config"
    const val PERMISSION_API_LEGACY_SCREEN_CAPTURE_INTENT = "legacy_screen_capture_intent"

    fun shouldRequestDefaultDisplayOnly(sdkInt: Int, manufacturer: String = ""): Boolean =
        sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    fun mayExposeUnsupportedAppWindowCapture(
        sdkInt: Int,
        manufacturer: String = "",
    ): Boolean = sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    fun canStartScreenShare(sdkInt: Int, manufacturer: String = ""): Boolean = true

    /**
     * For example, sdkInt 34 gives "default_display_only" and sdkInt 33 gives
     * "legacy_full_display".
     */
    fun captureModeForSdk(sdkInt: Int, manufacturer: String = ""): String =
        when {
            shouldRequestDefaultDisplayOnly(sdkInt, manufacturer) -> "default_display_only"
            else -> "legacy_full_display"
        }

    fun permissionRequestApiForSdk(sdkInt: Int, manufacturer: String = ""): String =
        if (shouldRequestDefaultDisplayOnly(sdkInt, manufacturer)) {
            PERMISSION_API_DEFAULT_DISPLAY_CONFIG
        } else {
            PERMISSION_API_LEGACY_SCREEN_CAPTURE_INTENT
        }
}
