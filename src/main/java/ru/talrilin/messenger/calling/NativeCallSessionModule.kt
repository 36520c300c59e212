/*
 * Exposes the native call engine to React Native JavaScript. Most bridge methods either answer at
 * once from NativeCallSessionManager, NativeCallRuntimeStore or
 * ActiveCallForegroundServiceController, or launch a coroutine on the main-thread scope that
 * awaits the manager and then settles the promise. Session state, audio-device changes and debug
 * URLs travel the other way as device events, and each event is dropped while no React instance is
 * active. Screen sharing takes two steps: a media-projection permission request parks the promise
 * in a single pending slot, and the activity-result listener later enables sharing with the grant
 * or records a denial. Everything registered in init is undone in invalidate, which also rejects a
 * parked promise and cancels the scope.
 */
package ru.talrilin.messenger.calling

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

private const val NATIVE_CALL_SESSION_MODULE_TAG = "NativeCallSessionModule"
private const val SCREEN_SHARE_PERMISSION_REQUEST_CODE = 46031

/**
 * Created by the React bridge. Its constructor immediately registers audio callbacks, a
 * session-state listener, a debug URL registration and an activity-result listener, and invalidate
 * must remove them again.
 */
class NativeCallSessionModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Holds the call and the JS promise across the system screen-capture permission dialog. The
     * callId is stored already trimmed.
     */
    private data class PendingScreenShareStart(
        val callId: String,
        val promise: Promise,
    )

    /**
     * SupervisorJob keeps one failing call operation from cancelling the others.
     * Dispatchers.Main.immediate runs each launched block on the main thread, without an extra
     * dispatch when the caller is already there. invalidate cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Single slot, so at most one screen-share permission request is in flight. It is set just
     * before the capture intent is launched. It is cleared when the matching activity result
     * arrives, when the launch throws, or when the module is invalidated.
     */
    private var pendingScreenShareStart: PendingScreenShareStart? = null
    /**
     * Receives results for every activity the React context reports, so it filters by request code
     * before touching the pending slot.
     */
    private val screenShareActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQUEST_MEDIA_PROJECTION) {
                return
            }
            // A matching result that arrives with no pending request is ignored. This happens, for
            // example, after invalidate has already rejected and cleared the slot.
            val pending = pendingScreenShareStart ?: return
            // The slot is cleared before the suspend work starts, so a new permission request is
            // not refused as busy while the previous result is still being applied.
            pendingScreenShareStart = null
            scope.launch {
                runScreenShareActivityResult(resultCode, data, pending)
            }
        }
    }

    /**
     * Kept in a field so that the same function instance is passed to addListener in init and to
     * removeListener in invalidate.
     */
    private val listener: (NativeCallSessionState?) -> Unit = { state ->
        emitState(state)
    }
    private val routeAudioManager =
        reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Device callbacks registered with this handler are delivered on the main thread.
     * clearReactAudioRoute also posts its work here.
     */
    private val routeHandler = Handler(Looper.getMainLooper())
    /**
     * Any audio device being plugged in or removed makes the module push a fresh route snapshot to
     * JS. The device arrays themselves are not inspected.
     */
    private val routeDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            emitAudioRoute()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            emitAudioRoute()
        }
    }
    /**
     * Communication-device change notifications exist only from Android 12 (S). Below that the
     * field is null, and route events then come only from device add/remove.
     */
    private val communicationDeviceListener: AudioManager.OnCommunicationDeviceChangedListener? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioManager.OnCommunicationDeviceChangedListener { emitAudioRoute() }
        } else {
            null
        }

    init {
        // Registered on every API level, unlike the communication-device listener below.
        routeAudioManager.registerAudioDeviceCallback(routeDeviceCallback, routeHandler)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The listener is delivered on the main executor, matching the thread used for the
            // device callback.
            communicationDeviceListener?.let { listener ->
                routeAudioManager.addOnCommunicationDeviceChangedListener(
                    reactContext.mainExecutor,
                    listener,
                )
            }
        }
        // The manager is initialised with the application context before this module subscribes to
        // its state changes.
        NativeCallSessionManager.initialize(reactContext.applicationContext)
        NativeCallSessionManager.addListener(listener)
        // Registers this instance with the debug URL store. That lets incoming debug URLs reach
        // emitDebugUrl, and invalidate unregisters it.
        NativeDebugUrlStore.registerModule(this)
        reactContext.addActivityEventListener(screenShareActivityEventListener)
    }

    /**
     * Sends the manager's current audio route snapshot as a CallAudioRouteChanged event. When no
     * React instance is active, the change is silently skipped rather than queued.
     */
    private fun emitAudioRoute() {
        if (!reactContext.hasActiveReactInstance()) return
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("CallAudioRouteChanged", Arguments.makeNativeMap(NativeCallSessionManager.getAudioRouteInfo()))
    }

    override fun getName(): String = MODULE_NAME

    /**
     * Tells JS whether route events also fire on communication-device changes. The value is true
     * exactly on the API levels where communicationDeviceListener is non-null.
     */
    override fun getConstants(): Map<String, Any> =
        mapOf("audioRouteEventsSupported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S))

    /**
     * Teardown mirrors init: each callback, listener and registration added there is removed here.
     */
    override fun invalidate() {
        routeAudioManager.unregisterAudioDeviceCallback(routeDeviceCallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceListener?.let(routeAudioManager::removeOnCommunicationDeviceChangedListener)
        }
        NativeCallSessionManager.removeListener(listener)
        NativeDebugUrlStore.unregisterModule(this)
        reactContext.removeActivityEventListener(screenShareActivityEventListener)
        // A screen-share request still waiting on the system dialog is rejected here, so the JS
        // caller is not left awaiting a result that this module will no longer receive.
        pendingScreenShareStart?.promise?.reject(
            "ERR_NATIVE_CALL_SCREEN_SHARE_CANCELLED",
            "Native call module was invalidated.",
        )
        pendingScreenShareStart = null
        // Cancels coroutines still running in the scope. This happens before super.invalidate.
        scope.cancel()
        super.invalidate()
    }

    @ReactMethod
    fun syncSession(session: ReadableMap?, promise: Promise) {
        // Stores the JS auth session for native use. The method resolves true on success, and any
        // exception becomes an ERR_NATIVE_CALL_SYNC_SESSION rejection.
        promise.runCatching {
            val accessToken = session?.getString("accessToken")?.trim().orEmpty()
            val refreshToken = session?.getString("refreshToken")?.trim().orEmpty()
            // A missing key or an explicit null user both yield null, so the user id below becomes
            // empty.
            val user = if (session?.hasKey("user") == true && !session.isNull("user")) session.getMap("user") else null
            val userId = user?.getString("id")?.trim().orEmpty()
            // If any of the three values is blank after trimming, the stored session is cleared
            // instead of saved. For example, an accessToken of three spaces trims to "" and causes
            // a clear even when the other two fields are set.
            if (accessToken.isEmpty() || refreshToken.isEmpty() || userId.isEmpty()) {
                NativeCallRuntimeStore.syncSession(reactContext.applicationContext, null)
            } else {
                // Reaching this branch means the tokens came from a non-null session, so this
                // check does not fail here. It narrows session to non-null for the toHashMap call.
                checkNotNull(session) { "Native auth session is missing" }
                NativeCallRuntimeStore.syncSession(
                    reactContext.applicationContext,
                    NativeStoredSession(accessToken, refreshToken, userId),
                )
                // Besides the typed session, the whole JS map is stored as JSON, including keys
                // the typed form drops. getSessionJson reads this copy back.
                NativeCallRuntimeStore.syncSessionJson(
                    reactContext.applicationContext,
                    JSONObject(session.toHashMap()).toString(),
                )
            }
            true
        }.onSuccess(promise::resolve)
            .onFailure { promise.reject("ERR_NATIVE_CALL_SYNC_SESSION", it) }
    }

    @ReactMethod
    fun getSessionJson(promise: Promise) {
        promise.runCatching { NativeCallRuntimeStore.readSessionJson(reactContext.applicationContext) }
            .onSuccess(promise::resolve)
            .onFailure { promise.reject("ERR_NATIVE_CALL_GET_SESSION", it) }
    }

    @ReactMethod
    fun consumePendingDebugUrl(promise: Promise) {
        promise.runCatching {
            // Resolves null when the store has nothing pending; otherwise it resolves the url and
            // receivedAt map.
            debugUrlPayloadToMap(NativeDebugUrlStore.consume(reactContext.applicationContext))
        }.onSuccess(promise::resolve)
            .onFailure { promise.reject("ERR_NATIVE_CALL_DEBUG_URL", it) }
    }

    @ReactMethod
    fun syncDeviceIdentity(deviceId: String?, platform: String?, promise: Promise) {
        promise.runCatching {
            val normalizedDeviceId = deviceId?.trim().orEmpty()
            // A blank device id clears the stored identity.
            if (normalizedDeviceId.isEmpty()) {
                NativeCallRuntimeStore.syncDeviceIdentity(reactContext.applicationContext, null)
            } else {
                NativeCallRuntimeStore.syncDeviceIdentity(
                    reactContext.applicationContext,
                    NativeDeviceIdentity(
                        deviceId = normalizedDeviceId,
                        platform = platform?.trim().orEmpty().ifEmpty { "android" },
                    ),
                )
            }
            true
        }
            .onSuccess(promise::resolve)
            .onFailure { promise.reject("ERR_NATIVE_CALL_SYNC_DEVICE", it) }
    }

    @ReactMethod
    fun syncApiBaseUrl(apiBaseUrl: String?, promise: Promise) {
        promise.runCatching {
            NativeCallRuntimeStore.syncApiBaseUrl(reactContext.applicationContext, apiBaseUrl)
            true
        }.onSuccess(promise::resolve)
            .onFailure { promise.reject("ERR_NATIVE_CALL_SYNC_CONFIG", it) }
    }

    @ReactMethod
    fun startOrAttachCall(callId: String, promise: Promise) {
        // While the background runtime owns call media, this method rejects synchronously and
        // launches nothing. answerCall applies the same guard.
        if (BackgroundCallHost.enabled(reactContext.applicationContext)) {
            promise.reject("ERR_CALL_RUNTIME_OWNER", "Call media is owned by the background runtime")
            return
        }
        // The promise resolves with the session snapshot read after the manager returns, not with
        // the manager's return value.
        scope.launch {
            startOrAttachCallAndResolve(callId, promise)
        }
    }

    @ReactMethod
    fun answerCall(callId: String, videoEnabled: Boolean, promise: Promise) {
        if (BackgroundCallHost.enabled(reactContext.applicationContext)) {
            promise.reject("ERR_CALL_RUNTIME_OWNER", "Call media is owned by the background runtime")
            return
        }
        scope.launch {
            answerCallAndResolve(callId, videoEnabled, promise)
        }
    }

    @ReactMethod
    fun leaveCall(callId: String, promise: Promise) {
        scope.launch {
            leaveCallAndResolve(callId, promise)
        }
    }

    @ReactMethod
    fun setMicrophoneMuted(callId: String, muted: Boolean, promise: Promise) {
        scope.launch {
            runSetMicrophoneMuted(callId, muted, promise)
        }
    }

    @ReactMethod
    fun setCameraEnabled(callId: String, enabled: Boolean, promise: Promise) {
        scope.launch {
            runSetCameraEnabled(callId, enabled, promise)
        }
    }

    @ReactMethod
    fun setScreenShareEnabled(callId: String, enabled: Boolean, promise: Promise) {
        // Turning sharing off needs no projection grant, so it goes straight to the manager.
        if (!enabled) {
            scope.launch {
                setScreenShareEnabledAndResolve(callId, false, promise)
            }
            return
        }
        // An unsupported device is not an error for the caller. The promise resolves the
        // screen-share state, which carries the reason.
        if (!NativeScreenShareCapturePolicy.canStartScreenShare(Build.VERSION.SDK_INT, Build.MANUFACTURER)) {
            // This runs on the bridge thread rather than in the scope, and it only reads the
            // current state.
            resolveScreenShareState(callId, promise)
            return
        }
        // The promise is settled later by the activity result, or by one of the unavailable or
        // launch-failure paths.
        requestScreenSharePermission(callId, promise)
    }

    @ReactMethod
    fun getScreenShareState(callId: String, promise: Promise) {
        promise.runCatching {
            screenShareStateToMap(
                NativeCallSessionManager.getScreenShareState(callId),
            )
        }
            .onSuccess(promise::resolve)
            .onFailure { promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_STATE", it) }
    }

    @ReactMethod
    fun selectAudioOutput(callId: String, route: String, promise: Promise) {
        scope.launch {
            runSelectAudioOutput(callId, route, promise)
        }
    }

    @ReactMethod
    fun selectAudioDevice(callId: String, route: String, promise: Promise) {
        scope.launch {
            runSelectAudioDevice(callId, route, promise)
        }
    }

    @ReactMethod
    fun clearReactAudioRoute(promise: Promise) {
        // Runs on the main-thread handler. Below Android 12 there is no communication device to
        // clear, and the promise still resolves true.
        routeHandler.post {
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    routeAudioManager.clearCommunicationDevice()
                }
            }.onSuccess {
                promise.resolve(true)
            }.onFailure {
                promise.reject("ERR_CLEAR_AUDIO_ROUTE", it)
            }
        }
    }

    @ReactMethod
    fun getAudioRouteInfo(promise: Promise) {
        // Reads the route snapshot synchronously, unlike selectAudioOutput and selectAudioDevice,
        // which go through the manager in the scope.
        promise.runCatching { Arguments.makeNativeMap(NativeCallSessionManager.getAudioRouteInfo()) }
            .onSuccess(promise::resolve)
            .onFailure { promise.reject("ERR_NATIVE_CALL_AUDIO_ROUTE_INFO", it) }
    }

    @ReactMethod
    fun startActiveCallService(callId: String, ownerToken: String, metadata: ReadableMap?, promise: Promise) {
        // Acquisition runs in the scope. A blank call id is answered with a rejected result map,
        // not a promise rejection.
        scope.launch {
            startActiveCallServiceAndResolve(callId, promise, ownerToken, metadata)
        }
    }

    /**
     * generation arrives as a JS number, which the bridge passes as a Double. It is truncated with
     * toInt, so 3.0 becomes 3.
     */
    @ReactMethod
    fun updateActiveCallService(callId: String, ownerToken: String, generation: Double, metadata: ReadableMap?, promise: Promise) {
        // Outcomes decided by the controller come back in the result map (ok, state, errorCode).
        // Only thrown exceptions reject the promise.
        promise.runCatching {
            activeCallServiceResultToMap(ActiveCallForegroundServiceController.update(
                context = reactContext.applicationContext,
                callId = callId,
                ownerToken = ownerToken,
                generation = generation.toInt(),
                metadata = activeCallServiceMetadata(metadata),
            ))
        }.onSuccess(promise::resolve).onFailure { promise.reject("ERR_NATIVE_CALL_SERVICE_UPDATE", it) }
    }

    /**
     * Releases by owner token and generation. terminateActiveCallService, below, needs only the
     * call id.
     */
    @ReactMethod
    fun stopActiveCallService(callId: String, ownerToken: String, generation: Double, promise: Promise) {
        promise.runCatching {
            activeCallServiceResultToMap(ActiveCallForegroundServiceController.release(
                context = reactContext.applicationContext,
                callId = callId,
                ownerToken = ownerToken,
                generation = generation.toInt(),
            ))
        }.onSuccess(promise::resolve).onFailure { promise.reject("ERR_NATIVE_CALL_SERVICE_STOP", it) }
    }

    @ReactMethod
    fun terminateActiveCallService(callId: String, promise: Promise) {
        promise.runCatching {
            activeCallServiceResultToMap(ActiveCallForegroundServiceController.terminate(
                context = reactContext.applicationContext,
                callId = callId,
            ))
        }.onSuccess(promise::resolve).onFailure { promise.reject("ERR_NATIVE_CALL_SERVICE_TERMINATE", it) }
    }

    @ReactMethod
    fun getCallReadiness(promise: Promise) {
        promise.runCatching { callReadinessToMap() }
            .onSuccess(promise::resolve)
            .onFailure { promise.reject("ERR_NATIVE_CALL_READINESS", it) }
    }

    @ReactMethod
    fun openCallReadinessSettings(kind: String, promise: Promise) {
        promise.runCatching {
            // "full_screen_intent" maps to a per-app settings page only on Android 14
            // (UPSIDE_DOWN_CAKE) and later. On older versions the intent is null, and the method
            // resolves false without opening anything. Any unknown kind falls back to the app
            // details page.
            val intent = when (kind.trim()) {
                "full_screen_intent" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).setData(
                        Uri.parse("package:${reactContext.packageName}"),
                    )
                } else null
                "battery" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${reactContext.packageName}"))
            } ?: return@runCatching false
            // The activity is started from the application context, not an Activity, so NEW_TASK
            // is needed for startActivity to be allowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.applicationContext.startActivity(intent)
            true
        }.onSuccess(promise::resolve).onFailure {
            promise.reject("ERR_NATIVE_CALL_READINESS_SETTINGS", it)
        }
    }

    @ReactMethod
    fun flipCamera(promise: Promise) {
        scope.launch {
            flipCameraAndResolve(promise)
        }
    }

    @ReactMethod
    fun getActiveCallSession(promise: Promise) {
        // Resolves null when the manager has no current session.
        promise.resolve(stateToMap(NativeCallSessionManager.currentState()))
    }

    /**
     * No-op subscription hooks called by the JS event emitter. Events are emitted whether or not
     * anything has subscribed.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Int) = Unit

    /**
     * Called through the listener field for every manager state change. A null state is sent as a
     * null payload, telling JS that there is no active session.
     */
    private fun emitState(state: NativeCallSessionState?) {
        if (!reactContext.hasActiveReactInstance()) {
            return
        }

        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_NAME, stateToMap(state))
    }

    /**
     * Public so the debug URL store can push payloads to the module registered with it. It is
     * dropped when no React instance is active.
     */
    fun emitDebugUrl(payload: NativeDebugUrlPayload) {
        if (!reactContext.hasActiveReactInstance()) {
            return
        }

        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(DEBUG_EVENT_NAME, debugUrlPayloadToMap(payload))
    }

    private fun debugUrlPayloadToMap(payload: NativeDebugUrlPayload?): WritableMap? {
        if (payload == null) {
            return null
        }

        return Arguments.createMap().apply {
            putString("url", payload.url)
            // Bridge maps have no long type, so the millisecond timestamp is sent as a Double.
            putDouble("receivedAt", payload.receivedAtMs.toDouble())
        }
    }

    /**
     * Flattens the session state into the map shape JS expects. The list of audio outputs becomes
     * a string array, and screen-share publishing is nested as its own map. A null state gives a
     * null map.
     */
    private fun stateToMap(state: NativeCallSessionState?): WritableMap? {
        if (state == null) {
            return null
        }

        return Arguments.createMap().apply {
            putString("callId", state.callId)
            putString("kind", state.kind)
            putString("title", state.title)
            putString("status", state.status)
            putString("phase", state.phase)
            putString("nativeCallState", state.nativeCallState)
            putInt("participantCount", state.participantCount)
            putBoolean("microphoneMuted", state.microphoneMuted)
            putBoolean("cameraEnabled", state.cameraEnabled)
            putString("currentDeviceState", state.currentDeviceState)
            putString("error", state.error)
            putBoolean("joined", state.joined)
            putString("selectedAudioOutput", state.selectedAudioOutput)
            putArray("availableAudioOutputs", Arguments.createArray().also { array ->
                state.availableAudioOutputs.forEach(array::pushString)
            })
            putBoolean("isForegroundServiceActive", state.isForegroundServiceActive)
            putBoolean("isDeviceLocked", state.isDeviceLocked)
            putBoolean("isAppBackgrounded", state.isAppBackgrounded)
            putString("audioFocusState", state.audioFocusState)
            putBoolean("backgroundAudioCapable", state.backgroundAudioCapable)
            putString("processMediaContinuity", state.processMediaContinuity)
            putString("qualityNotice", state.qualityNotice)
            putBoolean("videoPausedForAudio", state.videoPausedForAudio)
            putString("pendingMediaAction", state.pendingMediaAction)
            putString("foregroundServiceError", state.foregroundServiceError)
            putString("audioRouteError", state.audioRouteError)
            putMap("screenSharePublishing", screenShareStateToMap(state.screenSharePublishing))
        }
    }

    /**
     * Used for the results of selectAudioDevice and selectAudioOutput. Both device and output
     * lists are sent, and changedAt is a Double because bridge maps have no long type.
     */
    private fun audioDeviceRouteInfoToMap(info: NativeCallAudioDeviceRouteInfo): WritableMap {
        return Arguments.createMap().apply {
            putString("requestedAudioDevice", info.requestedAudioDevice)
            putString("selectedAudioDevice", info.selectedAudioDevice)
            putString("currentAudioOutput", info.currentAudioOutput)
            putString("currentAudioInput", info.currentAudioInput)
            putArray("availableAudioDevices", Arguments.createArray().also { array ->
                info.availableAudioDevices.forEach(array::pushString)
            })
            putArray("availableAudioOutputs", Arguments.createArray().also { array ->
                info.availableAudioOutputs.forEach(array::pushString)
            })
            putString("audioDeviceError", info.audioDeviceError)
            putString("audioRouteError", info.audioRouteError)
            putDouble("changedAt", info.changedAt.toDouble())
        }
    }

    /**
     * Capability fields are grouped into a nested capability map, while publishing progress and
     * failure fields stay at the top level.
     */
    private fun screenShareStateToMap(state: NativeCallScreenSharePublishingState): WritableMap =
        Arguments.createMap().apply {
            putString("callId", state.callId)
            putBoolean("desiredEnabled", state.desiredEnabled)
            putBoolean("publicationPresent", state.publicationPresent)
            putBoolean("pending", state.pending)
            putString("status", state.status)
            putString("error", state.error)
            putString("failureReason", state.failureReason)
            putMap(
                "capability",
                Arguments.createMap().apply {
                    putBoolean("supported", state.supported)
                    putBoolean("canStart", state.canStart)
                    putString("reason", state.reason)
                },
            )
            putDouble("updatedAt", state.updatedAtMs.toDouble())
        }

    private fun requestScreenSharePermission(callId: String, promise: Promise) {
        // Trimmed once here, so the pending slot, the manager calls and the log all use the same
        // id.
        val normalizedCallId = callId.trim()
        // This repeats the capability check from setScreenShareEnabled. If the check fails, the
        // current state is resolved instead of opening a dialog.
        if (!NativeScreenShareCapturePolicy.canStartScreenShare(Build.VERSION.SDK_INT, Build.MANUFACTURER)) {
            scope.launch {
                screenSharePermissionState(normalizedCallId, promise)
            }
            return
        }
        // A second request while the dialog is open is rejected outright, leaving the first
        // request's promise in the slot untouched.
        if (pendingScreenShareStart != null) {
            promise.reject(
                "ERR_NATIVE_CALL_SCREEN_SHARE_BUSY",
                "Another screen-share permission request is already active.",
            )
            return
        }
        // startActivityForResult needs a foreground activity. With none, or without a projection
        // service, the request ends as unavailable and resolves that screen-share state.
        val activity = reactContext.currentActivity
        val projectionManager = reactContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
            as? MediaProjectionManager
        if (activity == null || projectionManager == null) {
            scope.launch {
                screenSharePermissionUnavailable(normalizedCallId, promise)
            }
            return
        }

        // The slot is filled before startActivityForResult, so a result delivered right after the
        // launch finds its pending request.
        pendingScreenShareStart = PendingScreenShareStart(normalizedCallId, promise)
        try {
            val sdkInt = Build.VERSION.SDK_INT
            val manufacturer = Build.MANUFACTURER
            val captureMode = NativeScreenShareCapturePolicy.captureModeForSdk(sdkInt, manufacturer)
            val permissionApi = NativeScreenShareCapturePolicy.permissionRequestApiForSdk(sdkInt, manufacturer)
            Log.i(
                MODULE_NAME,
                "screen-share permission intent callId=$normalizedCallId " +
                    "captureMode=$captureMode permissionApi=$permissionApi " +
                    "sdk=${Build.VERSION.SDK_INT} manufacturer=${Build.MANUFACTURER}",
            )
            // The "default_display_config" permission API builds the intent with a config for the
            // default display. Any other value uses the plain capture intent.
            val intent = if (permissionApi == "default_display_config") {
                projectionManager.createScreenCaptureIntent(
                    MediaProjectionConfig.createConfigForDefaultDisplay(),
                )
            } else {
                projectionManager.createScreenCaptureIntent()
            }
            // The permission request is recorded with its capture mode and API before the dialog
            // is launched.
            NativeCallSessionManager.recordScreenSharePermissionRequest(
                callId = normalizedCallId,
                captureMode = captureMode,
                permissionApi = permissionApi,
            )
            activity.startActivityForResult(intent, REQUEST_MEDIA_PROJECTION)
        } catch (error: Throwable) {
            // Clear the pending slot so the next request is not refused as busy. The failure is
            // reported through session state, and the promise resolves that state instead of
            // rejecting.
            pendingScreenShareStart = null
            scope.launch {
                screenSharePermissionLaunchFailed(normalizedCallId, promise)
            }
        }
    }


    /**
     * Builds the readiness report. Each check is reduced to a string or boolean, and the results
     * are split into blockers, which stop activeCallReady, and degradations, which stop
     * incomingCallReady.
     */
    private fun callReadinessToMap(): WritableMap {
        val context = reactContext.applicationContext
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationsPermission = when {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Below
            // that it is reported as not_required and never counts as a degradation.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "not_required"
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED -> "granted"
            else -> "denied"
        }
        val microphone = if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            "granted"
        } else {
            "denied"
        }
        val manageOwnCalls = if (ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_OWN_CALLS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            "granted"
        } else {
            "denied"
        }
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val channelImportance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The call channel is ensured first, so the importance read below comes from an
            // existing channel. If the lookup still returns null, the code treats it as default
            // importance.
            CallNotificationManager.ensureCallChannel(context)
            val importance = manager.getNotificationChannel(CallNotificationManager.CHANNEL_ID)
                ?.importance ?: NotificationManager.IMPORTANCE_DEFAULT
            // HIGH and MAX both map to "high". Any other value maps to "default". Only "high"
            // avoids the call_channel_importance degradation.
            when (importance) {
                NotificationManager.IMPORTANCE_NONE -> "none"
                NotificationManager.IMPORTANCE_MIN -> "min"
                NotificationManager.IMPORTANCE_LOW -> "low"
                NotificationManager.IMPORTANCE_HIGH,
                NotificationManager.IMPORTANCE_MAX -> "high"
                else -> "default"
            }
        } else {
            "high"
        }
        // The full-screen intent permission can be checked only from Android 14. Earlier versions
        // report not_required.
        val fullScreen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (manager.canUseFullScreenIntent()) "granted" else "denied"
        } else {
            "not_required"
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val batteryState = when {
            // Without a PowerManager the battery state is "unknown". It is reported but does not
            // affect readiness.
            powerManager == null -> "unknown"
            powerManager.isIgnoringBatteryOptimizations(context.packageName) -> "ignored"
            else -> "optimized"
        }
        val blockers = mutableListOf<String>()
        if (microphone != "granted") blockers += "microphone_permission"
        if (!NativeCallForegroundEligibility.canStartMicrophoneForegroundService()) {
            blockers += "foreground_eligibility"
        }
        // An active call needs a visible ongoing notification: app- or channel-level
        // suppression blocks it, while a denied POST_NOTIFICATIONS permission only
        // degrades incoming calls.
        if (!notificationsEnabled || channelImportance == "none") {
            blockers += "ongoing_notification"
        }
        // Example: on API 33 with the microphone granted, foreground eligibility met,
        // notifications enabled and the call channel set to LOW, blockers stays empty, so
        // activeCallReady is true. degradations gets call_channel_importance, so incomingCallReady
        // is false.
        val degradations = mutableListOf<String>()
        if (notificationsPermission == "denied") degradations += "post_notifications"
        if (fullScreen == "denied") degradations += "full_screen_intent"
        if (manageOwnCalls != "granted") degradations += "manage_own_calls"
        if (channelImportance != "high") degradations += "call_channel_importance"
        return Arguments.createMap().apply {
            putString("platform", "android")
            putInt("apiLevel", Build.VERSION.SDK_INT)
            putString("manufacturer", Build.MANUFACTURER)
            putString("model", Build.MODEL)
            putBoolean("activeCallReady", blockers.isEmpty())
            // Incoming readiness also requires app-level notifications, even though a disabled app
            // is already an active-call blocker.
            putBoolean("incomingCallReady", degradations.isEmpty() && notificationsEnabled)
            putString("microphonePermission", microphone)
            putString("postNotificationsPermission", notificationsPermission)
            putBoolean("notificationsEnabled", notificationsEnabled)
            putString("callChannelImportance", channelImportance)
            putString("fullScreenIntent", fullScreen)
            // telecomAvailable is always true. phoneAccountRegistered only mirrors whether
            // MANAGE_OWN_CALLS is granted.
            putBoolean("telecomAvailable", true)
            putBoolean("phoneAccountRegistered", manageOwnCalls == "granted")
            putString("manageOwnCallsPermission", manageOwnCalls)
            // Both foreground fields carry the same value, taken from the eligibility blocker.
            putBoolean("foregroundServiceCapable", !blockers.contains("foreground_eligibility"))
            putBoolean("foregroundEligible", !blockers.contains("foreground_eligibility"))
            putString("foregroundEligibilitySource", NativeCallForegroundEligibility.eligibilitySource())
            putString("batteryOptimizationState", batteryState)
            putArray("blockers", Arguments.createArray().also { array -> blockers.forEach(array::pushString) })
            putArray("degradations", Arguments.createArray().also { array -> degradations.forEach(array::pushString) })
        }
    }

    /**
     * Turns optional JS metadata into the notification content for the foreground service.
     * Missing, null or whitespace strings fall back to defaults.
     */
    private fun activeCallServiceMetadata(metadata: ReadableMap?): ActiveCallServiceMetadata {
        fun value(key: String) = metadata?.stringOrBlank(key).orEmpty()
        // The state defaults to "joining", and the state then picks the fallback body text. For
        // example, metadata with only state "reconnecting" gets the fixed fallback title and the
        // reconnecting body.
        val state = value("state").ifEmpty { "joining" }
        val title = value("title").ifEmpty { "Звонок" }
        val fallbackBody = when (state) {
            "reconnecting" -> "Восстанавливаем соединение…"
            "joining" -> "Подключаем звонок…"
            "ending" -> "Завершаем звонок…"
            else -> "Звонок продолжается"
        }
        return ActiveCallServiceMetadata(
            title = title,
            body = value("body").ifEmpty { fallbackBody },
            state = state,
            microphoneMuted = metadata?.hasKey("microphoneMuted") == true &&
                !metadata.isNull("microphoneMuted") &&
                metadata.getBoolean("microphoneMuted"),
            cameraEnabled = metadata?.hasKey("cameraEnabled") == true &&
                !metadata.isNull("cameraEnabled") &&
                metadata.getBoolean("cameraEnabled"),
        )
    }

    private fun activeCallServiceResultToMap(result: ActiveCallServiceResult): WritableMap =
        Arguments.createMap().apply {
            putBoolean("ok", result.ok)
            putString("state", result.state)
            putString("callId", result.callId)
            putInt("generation", result.generation)
            // Error fields are added only when non-blank, so JS sees a missing key rather than an
            // empty string.
            if (result.errorCode.isNotBlank()) putString("errorCode", result.errorCode)
            if (result.errorMessage.isNotBlank()) putString("errorMessage", result.errorMessage)
        }

    /**
     * Gives "" for a missing key, an explicit null or an all-whitespace value. Otherwise it gives
     * the trimmed string.
     */
    private fun ReadableMap.stringOrBlank(key: String): String {
        if (!hasKey(key) || isNull(key)) {
            return ""
        }
        return getString(key)?.trim().orEmpty()
    }

    /**
     * On success, resolves the session snapshot read after the manager call. Any exception becomes
     * ERR_NATIVE_CALL_START.
     */
    private suspend fun startOrAttachCallAndResolve(callId: String, promise: Promise) {
        runCatching { NativeCallSessionManager.startOrAttachCall(callId) }
            .onSuccess { promise.resolve(stateToMap(NativeCallSessionManager.currentState())) }
            .onFailure { promise.reject("ERR_NATIVE_CALL_START", it) }
    }

    private suspend fun answerCallAndResolve(
        callId: String,
        videoEnabled: Boolean,
        promise: Promise,
    ) {
        // Like start, the answer path resolves with the state read after the call rather than with
        // the manager's result.
        runCatching {
            NativeCallSessionManager.answerCall(callId, videoEnabled)
        }
            .onSuccess { promise.resolve(stateToMap(NativeCallSessionManager.currentState())) }
            .onFailure { promise.reject("ERR_NATIVE_CALL_ANSWER", it) }
    }

    private suspend fun leaveCallAndResolve(callId: String, promise: Promise) {
        // Leave, mute, camera and flip resolve plain true on success. Each uses its own error
        // code.
        runCatching {
            NativeCallSessionManager.leaveCall(callId)
        }
            .onSuccess { promise.resolve(true) }
            .onFailure { promise.reject("ERR_NATIVE_CALL_LEAVE", it) }
    }

    private suspend fun runSetMicrophoneMuted(
        callId: String,
        muted: Boolean,
        promise: Promise,
    ) {
        runCatching {
            NativeCallSessionManager.setMicrophoneMuted(callId, muted)
        }.onSuccess {
            promise.resolve(true)
        }.onFailure {
            promise.reject("ERR_NATIVE_CALL_MIC", it)
        }
    }

    private suspend fun runSetCameraEnabled(
        callId: String,
        enabled: Boolean,
        promise: Promise,
    ) {
        runCatching {
            NativeCallSessionManager.setCameraEnabled(callId, enabled)
        }.onSuccess {
            promise.resolve(true)
        }.onFailure {
            promise.reject("ERR_NATIVE_CALL_CAMERA", it)
        }
    }

    private suspend fun flipCameraAndResolve(promise: Promise) {
        runCatching {
            NativeCallSessionManager.flipCamera()
        }
            .onSuccess { promise.resolve(true) }
            .onFailure { promise.reject("ERR_NATIVE_CALL_FLIP", it) }
    }

    private suspend fun setScreenShareEnabledAndResolve(callId: String, enabled: Boolean, promise: Promise) {
        // Resolves the screen-share state the manager returns for the requested on/off value.
        runCatching { NativeCallSessionManager.setScreenShareEnabled(callId, enabled) }
            .onSuccess { promise.resolve(screenShareStateToMap(it)) }
            .onFailure { promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE", it) }
    }

    // Only reports the current screen share state; nothing is enabled here.
    private fun resolveScreenShareState(
        callId: String,
        promise: Promise,
    ) {
        // Runs synchronously on the caller's thread, with no coroutine, because
        // getScreenShareState is not suspended on here.
        runCatching {
            NativeCallSessionManager.getScreenShareState(callId)
        }.onSuccess {
            promise.resolve(screenShareStateToMap(it))
        }.onFailure {
            promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_UNSUPPORTED", it)
        }
    }

    /**
     * Resolves the current state when the capability check in requestScreenSharePermission fails.
     */
    private suspend fun screenSharePermissionState(
        normalizedCallId: String,
        promise: Promise,
    ) {
        runCatching {
            NativeCallSessionManager.getScreenShareState(normalizedCallId)
        }
            .onSuccess { promise.resolve(screenShareStateToMap(it)) }
            .onFailure { promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_PERMISSION", it) }
    }

    /**
     * Used when there is no foreground activity or no projection service. The manager records the
     * request as unavailable and returns the state that is resolved.
     */
    private suspend fun screenSharePermissionUnavailable(
        normalizedCallId: String,
        promise: Promise,
    ) {
        runCatching {
            NativeCallSessionManager.setScreenSharePermissionRequestUnavailable(normalizedCallId)
        }
            .onSuccess { promise.resolve(screenShareStateToMap(it)) }
            .onFailure { promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_PERMISSION", it) }
    }

    /**
     * Used when launching the capture intent throws. It records the same unavailable state as the
     * no-activity case.
     */
    private suspend fun screenSharePermissionLaunchFailed(
        normalizedCallId: String,
        promise: Promise,
    ) {
        runCatching {
            NativeCallSessionManager.setScreenSharePermissionRequestUnavailable(normalizedCallId)
        }
            .onSuccess { promise.resolve(screenShareStateToMap(it)) }
            .onFailure { promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_PERMISSION", it) }
    }

    /**
     * Settles the parked promise from the dialog outcome. Both outcomes resolve a screen-share
     * state, and the promise is rejected only when the manager throws.
     */
    private suspend fun runScreenShareActivityResult(
        resultCode: Int,
        data: Intent?,
        pending: PendingScreenShareStart,
    ) {
        // The projection grant is usable only with RESULT_OK and result data. A cancel, or OK
        // without data, is recorded as a permission denial.
        if (resultCode == Activity.RESULT_OK && data != null) {
            runCatching {
                NativeCallSessionManager.setScreenShareEnabled(
                    pending.callId,
                    true,
                    data,
                )
            }.onSuccess {
                pending.promise.resolve(screenShareStateToMap(it))
            }.onFailure {
                pending.promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE", it)
            }
        } else {
            runCatching {
                NativeCallSessionManager.setScreenSharePermissionDenied(pending.callId)
            }.onSuccess {
                pending.promise.resolve(screenShareStateToMap(it))
            }.onFailure {
                pending.promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_PERMISSION", it)
            }
        }
    }

    /**
     * route is nullable here, and a null becomes "" before it reaches the manager. The resolved
     * value is the route info the manager returns.
     */
    private suspend fun runSelectAudioDevice(
        callId: String,
        route: String?,
        promise: Promise,
    ) {
        runCatching {
            NativeCallSessionManager.selectAudioDevice(callId, route.orEmpty())
        }.onSuccess {
            promise.resolve(audioDeviceRouteInfoToMap(it))
        }.onFailure {
            promise.reject("ERR_NATIVE_CALL_AUDIO_DEVICE", it)
        }
    }

    /**
     * Same shape as runSelectAudioDevice, but it selects an output route and rejects with
     * ERR_NATIVE_CALL_AUDIO_ROUTE.
     */
    private suspend fun runSelectAudioOutput(
        callId: String,
        route: String?,
        promise: Promise,
    ) {
        runCatching {
            NativeCallSessionManager.selectAudioOutput(callId, route.orEmpty())
        }.onSuccess {
            promise.resolve(audioDeviceRouteInfoToMap(it))
        }.onFailure {
            promise.reject("ERR_NATIVE_CALL_AUDIO_ROUTE", it)
        }
    }

    private suspend fun startActiveCallServiceAndResolve(
        callId: String,
        promise: Promise,
        ownerToken: String?,
        metadata: ReadableMap?
    ) {
        val safeCallId = callId.trim()
        // A blank id never reaches the controller. JS gets ok=false, state "rejected", generation
        // 0 and errorCode "not_active".
        if (safeCallId.isEmpty()) {
            promise.resolve(
                activeCallServiceResultToMap(
                    ActiveCallServiceResult(
                        ok = false,
                        state = "rejected",
                        callId = "",
                        generation = 0,
                        errorCode = "not_active",
                        errorMessage = "Call id is required"
                    )
                )
            )
            return
        }

        runCatching {
            ActiveCallForegroundServiceController.acquire(
                context = reactContext.applicationContext,
                callId = safeCallId,
                ownerToken = ownerToken.orEmpty(),
                metadata = activeCallServiceMetadata(metadata)
            )
        }
            .onSuccess { promise.resolve(activeCallServiceResultToMap(it)) }
            .onFailure { promise.reject("ERR_NATIVE_CALL_SERVICE_START", it) }
    }

    /**
     * MODULE_NAME is the name JS uses to look up this module and is also the log tag. EVENT_NAME
     * carries session state and DEBUG_EVENT_NAME carries debug URLs.
     */
    companion object {
        const val MODULE_NAME = "NativeCallSessionModule"
        private const val EVENT_NAME = "NativeCallSessionState"
        const val DEBUG_EVENT_NAME = "NativeCallDebugUrl"
        /**
         * Both the intent launch and onActivityResult use this code, so only projection results
         * reach the pending slot.
         */
        private const val REQUEST_MEDIA_PROJECTION = 46031
    }

}
