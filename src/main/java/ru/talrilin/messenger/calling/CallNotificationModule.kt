/*
 * Bridges the JavaScript side of the messenger to native call handling: incoming-call
 * notifications, outgoing ringback, background calls, telecom connections and the related system
 * settings screens. On construction the instance registers itself with IncomingCallCoordinator and
 * BackgroundCallHost, which then send events to JavaScript through emitCallAction,
 * emitIncomingCallPush and emitBackgroundCallState. invalidate removes both registrations and
 * resets CallRingback. Most bridge methods pass their arguments to these helpers and resolve the
 * promise with true or with the helper's result, and many reject with a method-specific error code
 * if anything throws. Some calls are run on the UI queue thread or on a main-thread coroutine
 * instead of the bridge thread.
 */
package ru.talrilin.messenger.calling

import android.app.NotificationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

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
import kotlinx.coroutines.launch

import org.json.JSONException

import ru.talrilin.messenger.relay.RelayCallRuntime

class CallNotificationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * The application context, not the React context, is passed to every helper, so those helpers
   * never hold an Activity.
   */
  private val appContext = reactContext.applicationContext
  private val logTag = "TalrilinCallNotifModule"

  init {
    // The coordinator and host keep a reference to this instance until invalidate unregisters it.
    IncomingCallCoordinator.registerModule(this)
    BackgroundCallHost.register(this)
  }

  @ReactMethod
  fun setOutgoingRingback(
    callId: String,
    generation: Double,
    enabled: Boolean,
    promise: Promise,
  ) {
    // JavaScript numbers arrive as Double, so generation is passed on unconverted. The promise
    // resolves true without checking any result from CallRingback.
    CallRingback.request(appContext, callId, generation, enabled)
    promise.resolve(true)
  }

  @ReactMethod
  fun setRingbackAudioReady(callId: String, active: Boolean, promise: Promise) {
    CallRingback.audioReady(appContext, callId, active)
    promise.resolve(true)
  }

  override fun getName() = "CallNotificationModule"

  /**
   * Checks both manufacturer and brand, ignoring case. A device reporting brand "POCO" matches
   * even if its manufacturer string differs.
   */
  private fun hasXiaomiCallSettings(): Boolean =
    listOf(Build.MANUFACTURER, Build.BRAND).any { value ->
      value.equals("xiaomi", ignoreCase = true) ||
        value.equals("redmi", ignoreCase = true) ||
        value.equals("poco", ignoreCase = true)
    }

  /**
   * On non-matching devices the vendor constant is the empty string. For a live value, use
   * getBackgroundCallState.
   */
  override fun getConstants(): Map<String, Any> =
    mapOf(
      "backgroundCallsEnabled" to BackgroundCallHost.enabled(appContext),
      "callLockScreenSettingsVendor" to if (hasXiaomiCallSettings()) "xiaomi" else "",
    )

  @ReactMethod
  fun getBackgroundCallState(promise: Promise) {
    promise.resolve(BackgroundCallHost.state(appContext))
  }

  @ReactMethod
  fun finishBackgroundSessionRefresh(success: Boolean, promise: Promise) {
    // The promise resolves only after finishSessionRefresh has run on the UI queue thread.
    reactApplicationContext.runOnUiQueueThread {
      BackgroundCallHost.finishSessionRefresh(success)
      promise.resolve(true)
    }
  }

  @ReactMethod
  @Throws(JSONException::class)
  fun getPendingBackgroundCallActions(promise: Promise) {
    // Flattens each pending JSON object into a bridge map. Only Boolean, Number and String values
    // are copied, so nested objects, arrays and JSON nulls are dropped without notice. Numbers
    // become doubles, so integers above 2^53 lose precision.
    val pending = BackgroundCallHost.pending(appContext)
    val result = Arguments.createArray()
    for (index in 0 until pending.length()) {
      val item = pending.getJSONObject(index)
      val map = Arguments.createMap()
      val keys = item.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        when (val value = item.get(key)) {
          is Boolean -> map.putBoolean(key, value)
          is Number -> map.putDouble(key, value.toDouble())
          is String -> map.putString(key, value)
        }
      }
      result.pushMap(map)
    }
    promise.resolve(result)
  }

  @ReactMethod
  @Throws(JSONException::class)
  fun acknowledgeBackgroundCallAction(id: String, promise: Promise) {
    BackgroundCallHost.acknowledge(appContext, id)
    promise.resolve(true)
  }

  @ReactMethod
  fun prepareBackgroundCall(
    id: String,
    kind: String,
    title: String,
    identity: ReadableMap,
    promise: Promise,
  ) {
    // Each call creates its own coroutine scope on Dispatchers.Main.immediate. If the bridge call
    // is already on the main thread, the body runs at once. The scope is not tied to this module's
    // lifetime. A throw from any of the three steps rejects with background_call_prepare.
    CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
      try {
        // The identity is stored before prepare and ensureOutgoingCall run, so both can see it.
        // Absent strings become empty strings. The generation is truncated toward zero, so 3.7
        // becomes 3.
        BackgroundCallHost.setIdentity(
          CallActionPayload(
            action = "prepare",
            callId = id,
            source = "app_runtime",
            recipientUserId = identity.getString("recipientUserId") ?: "",
            invitationGeneration = identity.getDouble("invitationGeneration").toLong(),
            conferenceId = identity.getString("conferenceId") ?: "",
            sessionId = identity.getString("sessionId") ?: "",
          ),
        )
        BackgroundCallHost.prepare(appContext, id, kind, title)
        TelecomCallRegistry.ensureOutgoingCall(appContext, id, kind, title)
        promise.resolve(true)
      } catch (error: Throwable) {
        promise.reject("background_call_prepare", error)
      }
    }
  }

  @ReactMethod
  fun acceptBackgroundCall(id: String, promise: Promise) {
    reactApplicationContext.runOnUiQueueThread {
      // If the relay runtime permits this call, the telecom connection is marked active; otherwise
      // the relay state for the id is cleared. The promise resolves true in both cases.
      if (RelayCallRuntime.allowed(appContext, id)) {
        TelecomCallRegistry.markActive(appContext, id)
      } else {
        RelayCallRuntime.clear(appContext, id)
      }
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun reportBackgroundCallState(state: ReadableMap, promise: Promise) {
    reactApplicationContext.runOnUiQueueThread {
      // A systemCallId key takes precedence over callId. If the chosen value is null, orEmpty
      // makes it the empty string.
      val systemCallId =
        if (state.hasKey("systemCallId")) state.getString("systemCallId")
        else state.getString("callId")
      BackgroundCallHost.report(
        appContext,
        systemCallId.orEmpty(),
        state.getString("phase").orEmpty(),
        state.getBoolean("audioReady"),
        state.getBoolean("microphoneMuted"),
        state.getBoolean("cameraPublished"),
      )
    }
    // Resolves straight away, before the queued report has run on the UI queue thread.
    promise.resolve(true)
  }

  @ReactMethod
  fun selectBackgroundCallRoute(id: String, route: String, promise: Promise) {
    reactApplicationContext.runOnUiQueueThread {
      // A null connection for an unknown id, or any route result other than true, resolves false.
      // Only a thrown exception rejects.
      runCatching {
        TelecomCallRegistry.connectionFor(id)?.selectRoute(route)
      }.onSuccess {
        promise.resolve(it == true)
      }.onFailure {
        promise.reject("call_audio_route", it)
      }
    }
  }

  fun emitBackgroundCallState(state: WritableMap) {
    // Events are dropped, not queued, when no React instance is active.
    if (!reactApplicationContext.hasActiveReactInstance()) return
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("BackgroundCallAudioState", state)
  }

  override fun invalidate() {
    // The ringback is reset before the module unregisters, and both happen before the base class
    // invalidates.
    CallRingback.reset()
    IncomingCallCoordinator.unregisterModule(this)
    BackgroundCallHost.unregister(this)
    super.invalidate()
  }

  /**
   * Returns "" for a key that is absent or explicitly null, so the callers below never deal with
   * nulls.
   */
  private fun resolveIncomingInvitationString(
    resolution: ReadableMap,
    key: String,
  ): String =
    if (resolution.hasKey(key) && !resolution.isNull(key)) {
      resolution.getString(key).orEmpty()
    } else {
      ""
    }

  @ReactMethod
  fun resolveIncomingInvitation(resolution: ReadableMap, promise: Promise) {
    // The resolution map uses snake_case keys, unlike the camelCase keys used in the other
    // methods.
    val conferenceId = resolveIncomingInvitationString(resolution, "conference_session_id")
    val callId = resolveIncomingInvitationString(resolution, "call_id")
    // A missing recipient defaults to the current user, so that case always passes the check
    // below.
    var recipientUserId = resolveIncomingInvitationString(resolution, "recipient_user_id")
    if (recipientUserId.isEmpty()) {
      recipientUserId = IncomingInvitationStore.currentUserId(appContext)
    }
    val currentUserId = IncomingInvitationStore.currentUserId(appContext)
    // The call is refused only when a current user is known and differs from the recipient. In
    // that case the promise resolves false and the store is never touched. With no current user,
    // any recipient is accepted.
    if (currentUserId.isNotEmpty() && recipientUserId != currentUserId) {
      promise.resolve(false)
      return
    }
    // The generation is floored at 1: a value of 0 or -4 becomes 1, and 2.9 becomes 2. A missing
    // key also yields 1.
    val generation =
      if (resolution.hasKey("invitation_generation")) {
        resolution.getDouble("invitation_generation").toLong().coerceAtLeast(1)
      } else 1L
    val preserveLocalCall =
      resolution.hasKey("preserve_local_call") && resolution.getBoolean("preserve_local_call")
    // A conference id takes priority over the call id. For example, conference "c1" with call "x"
    // uses key "c1"; an empty conference with call "x" uses "x".
    val key = conferenceId.ifEmpty { callId }
    if (key.isNotEmpty()) {
      // IncomingInvitationStore.resolve decides whether the trailing block runs. That block either
      // dismisses the conference notification or resolves the telecom call with the given reason.
      // The second case is skipped when preserve_local_call is true.
      IncomingInvitationStore.resolve(
        appContext,
        recipientUserId,
        key,
        generation,
        conferenceId.isNotEmpty(),
      ) {
        if (conferenceId.isNotEmpty()) {
          ConferenceNotificationManager.dismiss(appContext, conferenceId)
        } else if (!preserveLocalCall) {
          TelecomCallRegistry.resolveIncoming(
            appContext,
            callId,
            resolveIncomingInvitationString(resolution, "reason"),
          )
        }
      }
    }
    // Resolves true even when both ids were empty and nothing was resolved.
    promise.resolve(true)
  }

  @ReactMethod
  fun presentCallNotification(options: ReadableMap, promise: Promise) {
    try {
      // A null descriptor means required options were missing, and the promise is rejected with a
      // message rather than an exception.
      val descriptor = CallNotificationDescriptor.fromReadableMap(options)
      if (descriptor == null) {
        promise.reject("ERR_CALL_NOTIFICATION", "Call notification descriptor is incomplete")
        return
      }

      promise.resolve(IncomingCallCoordinator.present(appContext, descriptor))
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION", error)
    }
  }

  @ReactMethod
  fun dismissCallNotification(identifier: String, promise: Promise) {
    try {
      promise.resolve(IncomingCallCoordinator.dismiss(appContext, identifier))
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION_DISMISS", error)
    }
  }

  @ReactMethod
  fun clearCall(callId: String, promise: Promise) {
    // The ringback is ended first, using the id exactly as passed. The steps after it use the
    // trimmed id.
    CallRingback.end(callId)
    try {
      val cid = callId.trim()
      Log.d(logTag, "clearCall callId=$cid")
      // The background host is ended only when background calls are enabled. The coordinator is
      // cleared in every case that reaches it.
      if (BackgroundCallHost.enabled(appContext)) {
        BackgroundCallHost.end(appContext, cid)
      }
      IncomingCallCoordinator.clearForCall(appContext, cid)
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION_CLEAR_CALL", error)
    }
  }

  /** Drops the incoming-call ring UI for the given call. */
  @ReactMethod
  fun clearIncomingCallPresentation(callId: String, promise: Promise) {
    try {
      val cid = callId.trim()
      Log.d(logTag, "clearIncomingCallPresentation callId=$cid")
      IncomingCallCoordinator.clearIncomingPresentation(appContext, cid)
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION_CLEAR_INCOMING", error)
    }
  }

  @ReactMethod
  fun consumeInitialCallAction(promise: Promise) {
    try {
      // Resolves null when the coordinator has no initial action.
      promise.resolve(IncomingCallCoordinator.consumeInitialAction()?.toWritableMap())
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION_ACTION", error)
    }
  }

  @ReactMethod
  fun consumeInitialIncomingCallPayload(promise: Promise) {
    try {
      promise.resolve(IncomingCallCoordinator.consumeInitialIncomingPush()?.toWritableMap())
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION_PUSH", error)
    }
  }

  @ReactMethod
  fun consumePendingAnsweredCallId(promise: Promise) {
    try {
      promise.resolve(CallResumeStore.consumePendingAnsweredCall(appContext))
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION_PENDING_ANSWERED_CALL", error)
    }
  }

  @ReactMethod
  fun hasIncomingTelecomCall(callId: String, promise: Promise) {
    try {
      promise.resolve(TelecomCallRegistry.hasIncomingTelecomCall(callId.trim()))
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION_TELECOM_STATE", error)
    }
  }

  @ReactMethod
  fun canUseFullScreenIntent(promise: Promise) {
    try {
      // Below Android 14 the app needs no separate grant for full-screen intents, so the answer is
      // true. A missing NotificationManager yields false.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve(true)
        return
      }

      val manager = appContext.getSystemService(NotificationManager::class.java)
      promise.resolve(manager?.canUseFullScreenIntent() ?: false)
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION_FSI_STATE", error)
    }
  }

  @ReactMethod
  fun openFullScreenIntentSettings(promise: Promise) {
    try {
      // The full-screen intent settings screen exists only from Android 14, so older versions
      // resolve false without launching anything.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve(false)
        return
      }

      val intent =
        android.content.Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
          data = Uri.parse("package:${appContext.packageName}")
          addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }

      appContext.startActivity(intent)
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_NOTIFICATION_FSI_SETTINGS", error)
    }
  }

  @ReactMethod
  fun openCallLockScreenSettings(promise: Promise) {
    // Devices that are not Xiaomi, Redmi or Poco resolve false without trying any intent.
    if (!hasXiaomiCallSettings()) {
      promise.resolve(false)
      return
    }

    try {
      val intent =
        android.content.Intent("miui.intent.action.APP_PERM_EDITOR").apply {
          setPackage("com.miui.securitycenter")
          putExtra("extra_pkgname", appContext.packageName)
          addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }

      // If the vendor permission editor is absent or refuses the launch, the generic app details
      // screen opens instead. If that fallback also fails, the outer catch rejects the promise.
      try {
        appContext.startActivity(intent)
      } catch (_: android.content.ActivityNotFoundException) {
        openAppDetailsSettings()
      } catch (_: SecurityException) {
        openAppDetailsSettings()
      }

      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("ERR_CALL_LOCK_SCREEN_SETTINGS", error)
    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
   * context, not from an Activity.
   */
  private fun openAppDetailsSettings() {
    val intent =
      android.content.Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${appContext.packageName}")
        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
      }

    appContext.startActivity(intent)
  }

  /**
   * These empty methods exist for NativeEventEmitter on the JavaScript side. Emitting events does
   * not depend on any listener count.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  fun emitCallAction(action: CallActionPayload) {
    if (!reactApplicationContext.hasActiveReactInstance()) {
      return
    }

    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("CallNotificationAction", action.toWritableMap())
  }

  fun emitIncomingCallPush(payload: IncomingCallPushPayload) {
    if (!reactApplicationContext.hasActiveReactInstance()) {
      return
    }

    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("IncomingCallPush", payload.toWritableMap())
  }

  /**
   * videoEnabled is written only when it is non-null, so JavaScript sees the key missing rather
   * than null. The Long generation is sent as a double.
   */
  private fun CallActionPayload.toWritableMap() =
    Arguments.createMap().apply {
      putString("action", action)
      putString("callId", callId)
      putString("source", source)
      putDouble("receivedAtMs", receivedAtMs)
      putString("actionId", actionId)
      putString("recipientUserId", recipientUserId)
      putDouble("invitationGeneration", invitationGeneration.toDouble())
      putString("conferenceId", conferenceId)
      putString("sessionId", sessionId)
      videoEnabled?.let { putBoolean("videoEnabled", it) }
    }
}
