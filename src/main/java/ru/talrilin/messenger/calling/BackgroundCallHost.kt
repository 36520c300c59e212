/*
 * Tracks at most one background call at a time, keeping all per-call state in plain fields that
 * are driven from the main thread. Incoming call actions pass through `dispatch`, which checks
 * them, fills in missing identity fields, appends them to a capped JSON queue in shared
 * preferences for JavaScript to read and acknowledge, and then starts React. Answer and join
 * actions first run `setIdentity` and `prepare`, which acquire the foreground service and arm a
 * 45-second startup watchdog. `report` cancels that watchdog once the call is active with audio
 * ready, and `end` resets the call fields. `refreshSession` runs a headless JS task and waits for
 * `finishSessionRefresh` to complete it.
 */
package ru.talrilin.messenger.calling

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.talrilin.messenger.relay.RelayCallRuntime
import ru.talrilin.messenger.relay.RelayCallStore

internal object BackgroundCallHost {
  /**
   * `Main.immediate` keeps launched work on the main thread, the same thread `handler` posts to.
   * `SupervisorJob` stops one failed launch from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val handler = Handler(Looper.getMainLooper())

  /**
   * If the call is still in the "joining" state this long after `prepare`, the watchdog dispatches
   * a hangup.
   */
  private const val STARTUP_WATCHDOG_MS = 45_000L
  private var module: CallNotificationModule? = null
  private var focusAvailable = false
  /**
   * An empty string means no call is active. Every per-call getter compares its argument against
   * this value, so calls for other ids read defaults.
   */
  private var activeId = ""
  private var activeIdentity: CallActionPayload? = null
  private var metadata = ActiveCallServiceMetadata()
  /**
   * Returned by `acquire` and passed back to `update` along with the owner string.
   */
  private var serviceGeneration = 0
  private var audioStartedAtMs = 0L

  fun audioStartedAt(id: String): Long = if (activeId == id) audioStartedAtMs else 0L

  fun isMuted(id: String): Boolean = activeId == id && metadata.microphoneMuted

  private var audioReady = false

  fun isAudioReady(id: String): Boolean = activeId == id && audioReady

  private var startupTimeout: Runnable? = null
  private var sessionRefresh: CompletableDeferred<Boolean>? = null

  /**
   * Needs API 26 or later and the manifest meta-data flag set to true. Any failure while looking
   * up the flag counts as disabled.
   */
  fun enabled(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && runCatching {
      context.packageManager
        .getApplicationInfo(context.packageName, android.content.pm.PackageManager.GET_META_DATA)
        .metaData
        ?.getBoolean("ru.talrilin.BACKGROUND_CALLS", false) == true
    }.getOrDefault(false)

  fun register(value: CallNotificationModule) { module = value }
  fun unregister(value: CallNotificationModule) { if (module === value) module = null }

  private fun prefs(context: Context) =
    context.getSharedPreferences("talrilin.background.calls", Context.MODE_PRIVATE)

  /**
   * A missing or corrupt stored value gives an empty array instead of throwing.
   */
  @Synchronized
  fun pending(context: Context): JSONArray =
    runCatching { JSONArray(prefs(context).getString("actions", "[]")) }.getOrElse { JSONArray() }

  /**
   * Rewrites the queue without any entry whose `actionId` matches, so duplicates are all removed.
   * An unknown id just rewrites the same list.
   */
  @Synchronized
  @Throws(JSONException::class)
  fun acknowledge(context: Context, actionId: String) {
    val next = JSONArray()
    val old = pending(context)
    for (i in 0 until old.length()) {
      val item = old.getJSONObject(i)
      if (item.optString("actionId") != actionId) next.put(item)
    }
    prefs(context).edit().putString("actions", next.toString()).apply()
  }

  fun dispatch(context: Context, incoming: CallActionPayload) {
    // The account check runs first. A call that is not allowed is torn down and nothing is queued
    // for it.
    if (!RelayCallRuntime.allowed(context, incoming.callId)) {
      end(context, incoming.callId)
      return
    }
    // The retained identity is reused only for follow-up actions on the same call. Answer and join
    // never inherit fields from the earlier identity.
    val hadCompatibleActiveIdentity =
      activeIdentity?.callId == incoming.callId &&
        incoming.action !in setOf("answer_call", "join_conference")
    val retained = if (hadCompatibleActiveIdentity) activeIdentity else null
    val recipient = incoming.recipientUserId.ifBlank {
      retained?.recipientUserId ?: IncomingInvitationStore.currentUserId(context)
    }
    // The generation falls back in order: a positive incoming value, then the retained one, then
    // the stored one. For example, incoming 0 with nothing retained uses the store lookup.
    val generation = incoming.invitationGeneration.takeIf { it > 0L }
      ?: retained?.invitationGeneration
      ?: IncomingInvitationStore.generation(context, incoming.callId)
    val completed = incoming.copy(
      recipientUserId = recipient,
      invitationGeneration = generation,
      conferenceId = incoming.conferenceId.ifBlank { null } ?: retained?.conferenceId.orEmpty(),
      sessionId = incoming.sessionId.ifBlank { retained?.sessionId.orEmpty() },
    )
    // The action is dropped silently when the recipient is unknown or is not the user currently
    // signed in.
    if (
      completed.recipientUserId.isBlank() ||
      completed.recipientUserId != IncomingInvitationStore.currentUserId(context)
    ) return
    // The latest generation is looked up by `sessionId` when one is present and by `callId`
    // otherwise. The boolean argument says which kind of key is being used.
    val latest = IncomingInvitationStore.generation(
      context,
      if (completed.sessionId.isBlank()) completed.callId else completed.sessionId,
      completed.sessionId.isNotBlank(),
    )
    // Stale invitations are dropped: generation 3 against a latest of 5 is ignored. A generation
    // of 0 passes this check.
    if (completed.invitationGeneration > 0 && completed.invitationGeneration < latest) return
    // Answer and join actions older than 45 s by wall clock are ignored. For example, one received
    // 50,000 ms ago is dropped.
    if (
      completed.action in setOf("answer_call", "join_conference") &&
      System.currentTimeMillis() - completed.receivedAtMs > 45_000
    ) return
    synchronized(this) {
      val old = pending(context)
      val next = JSONArray()
      // Keeps only the newest 63 old entries, so the queue holds at most 64 after the append. With
      // 70 old entries, copying starts at index 7.
      for (i in maxOf(0, old.length() - 63) until old.length()) next.put(old.getJSONObject(i))
      next.put(JSONObject().apply {
        put("action", completed.action)
        put("callId", completed.callId)
        put("actionId", completed.actionId)
        put("source", completed.source)
        put("receivedAtMs", completed.receivedAtMs)
        put("recipientUserId", completed.recipientUserId)
        put("invitationGeneration", completed.invitationGeneration)
        put("conferenceId", completed.conferenceId)
        put("sessionId", completed.sessionId)
        completed.videoEnabled?.let { put("videoEnabled", it) }
      })
      prefs(context).edit().putString("actions", next.toString()).apply()
    }
    // Terminating actions end the native side at once, before JavaScript reads them. `end` does
    // nothing when this call is not the active one.
    if (completed.action in setOf(
        "hangup_call",
        "leave_conference",
        "decline_call",
        "dismiss_conference",
      )
    ) end(context, completed.callId)
    // `runCatching` swallows a failure in `setIdentity` or `prepare`, so React still starts and
    // the action is still published.
    scope.launch {
      if (completed.action == "answer_call" || completed.action == "join_conference") {
        NativeCallForegroundEligibility.markEligibleUserAction(completed.source)
        runCatching {
          setIdentity(completed)
          prepare(
            context,
            completed.callId,
            if (completed.videoEnabled == true) "video" else "audio",
            "Звонок",
          )
        }
      }
      (context.applicationContext as ReactApplication).reactHost?.start()
      CallActionStore.publish(completed)
    }
  }

  fun setIdentity(identity: CallActionPayload) {
    if (activeId.isNotEmpty() && activeId != identity.callId) error("another_call_active")
    activeIdentity = identity
  }

  suspend fun prepare(context: Context, id: String, kind: String, title: String) {
    if (!RelayCallRuntime.allowed(context, id)) error("call_account_changed")
    if (activeId.isNotEmpty() && activeId != id) error("another_call_active")
    // Returning here makes a repeated `prepare` for the running call a no-op.
    if (activeId == id && ActiveCallForegroundServiceController.isForegroundForCall(id)) return
    activeId = id
    metadata = ActiveCallServiceMetadata(title, "Подключаем звонок…", "joining")
    val owner = "background:$id"
    val started = ActiveCallForegroundServiceController.acquire(context, id, owner, metadata)
    if (!started.ok) {
      // Clearing the id after a failed acquire lets a later attempt, for this or another call,
      // start over.
      activeId = ""
      error(started.errorCode.ifBlank { "foreground_service_failed" })
    }
    serviceGeneration = started.generation
    // Replaces any earlier watchdog, so at most one is pending at a time.
    startupTimeout?.let(handler::removeCallbacks)
    startupTimeout = Runnable {
      // The watchdog acts only if the same call is still active and still joining. Routing the
      // hangup through `dispatch` also queues it for JavaScript.
      if (activeId == id && metadata.state == "joining") {
        dispatch(context, CallActionPayload("hangup_call", id, "android_runtime_timeout"))
      }
    }
    handler.postDelayed(startupTimeout!!, STARTUP_WATCHDOG_MS)
    emitState(context)
  }

  fun report(context: Context, id: String, phase: String, ready: Boolean, muted: Boolean, camera: Boolean) {
    // Reports for any call other than the active one are ignored.
    if (activeId != id) return
    if (!RelayCallRuntime.allowed(context, id)) {
      end(context, id)
      return
    }
    audioReady = ready
    // The start time is recorded once per call, on the first ready report. It uses
    // `elapsedRealtime`, so wall-clock changes do not shift it; `end` resets it to 0.
    if (ready && audioStartedAtMs == 0L) {
      audioStartedAtMs = SystemClock.elapsedRealtime()
    }
    TelecomIncomingCallActivity.updateRuntimeState(id, muted, ready)
    // The state becomes "active" only when the phase is "active" and audio is ready. For example,
    // phase "active" with `ready` false still shows the joining text and state.
    metadata = metadata.copy(
      body = if (phase == "active" && ready) "Звонок продолжается" else "Подключаем звонок…",
      state = if (phase == "active" && ready) "active" else "joining",
      microphoneMuted = muted,
      cameraEnabled = camera,
    )
    if (phase == "active" && ready) startupTimeout?.let(handler::removeCallbacks)
    ActiveCallForegroundServiceController.update(
      context,
      id,
      "background:$id",
      serviceGeneration,
      metadata,
    )
    emitState(context)
  }

  fun end(context: Context, id: String) {
    if (activeId != id) return
    startupTimeout?.let(handler::removeCallbacks)
    startupTimeout = null
    activeId = ""
    activeIdentity = null
    audioReady = false
    audioStartedAtMs = 0L
    ActiveCallForegroundServiceController.terminate(context, id)
    TelecomCallRegistry.clearCall(
      context,
      id,
      android.telecom.DisconnectCause.LOCAL,
    )
    emitState(context)
  }

  /**
   * Concurrent callers share the pending gate and each waits up to 10 s on it. Only the first
   * caller starts the task and runs the cleanup.
   */
  suspend fun refreshSession(context: Context): Boolean = withContext(Dispatchers.Main.immediate) {
    sessionRefresh?.let { return@withContext withTimeout(10_000) { it.await() } }
    val gate = CompletableDeferred<Boolean>()
    sessionRefresh = gate
    val power = context.getSystemService(PowerManager::class.java)
    val wake = power?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Talrilin:CallSessionRefresh")
    var task: HeadlessJsTaskContext? = null
    var taskId: Int? = null
    try {
      // Startup and the wait together are limited to 10 s. Running over throws
      // `TimeoutCancellationException` to the caller.
      withTimeout(10_000) {
        // The wake lock is limited to the same 10 s, so it cannot stay held if the release below
        // is never reached.
        wake?.acquire(10_000)
        val host = checkNotNull((context.applicationContext as ReactApplication).reactHost)
        val manager = host.start()
        // Wait until React publishes an active instance, failing fast if its startup reported an error.
        while (host.currentReactContext?.hasActiveReactInstance() != true) {
          manager.getError()?.let { throw it }
          delay(25)
        }
        task = HeadlessJsTaskContext.getInstance(checkNotNull(host.currentReactContext))
        taskId = task!!.startTask(
          HeadlessJsTaskConfig("TalrilinRefreshCallSession", Arguments.createMap(), 10_000, true),
        )
        Log.d("TalrilinCallRefresh", "headless refresh started")
        // The gate is already set at this point, so the emitted state reports
        // `sessionRefreshRequired` as true.
        emitState(context)
        // Suspends until `finishSessionRefresh` completes the gate.
        val result = gate.await()
        Log.d("TalrilinCallRefresh", "headless refresh completed success=$result")
        result
      }
    } finally {
      // Runs on success, timeout or error. It finishes the task if it is still running, releases a
      // held wake lock, and clears the gate only if no newer one has replaced it.
      taskId?.let { started -> if (task?.isTaskRunning(started) == true) task?.finishTask(started) }
      wake?.takeIf { it.isHeld }?.release()
      if (sessionRefresh === gate) sessionRefresh = null
    }
  }
  /**
   * Does nothing when no refresh is pending.
   */
  fun finishSessionRefresh(success: Boolean) { sessionRefresh?.complete(success); sessionRefresh = null }

  fun serviceStopped(context: Context, id: String) {
    // A service stop for the active call becomes a hangup through `dispatch`, so JavaScript is
    // told and the call state is reset.
    if (id.isNotBlank() && activeId == id) dispatch(context, CallActionPayload("hangup_call", id, "android_service_stopped"))
  }
  fun focus(context: Context, available: Boolean) { focusAvailable = available; emitState(context) }

  fun emitState(context: Context) { module?.emitBackgroundCallState(state(context)) }
  fun state(context: Context): WritableMap = Arguments.createMap().apply {
    putBoolean("sessionRefreshRequired", sessionRefresh != null)
    // `audioActive` needs audio focus, an active call, and the foreground service running for that
    // call.
    putBoolean(
      "audioActive",
      focusAvailable &&
        activeId.isNotEmpty() &&
        ActiveCallForegroundServiceController.isForegroundForCall(activeId),
    )
    val keyguard = context.getSystemService(KeyguardManager::class.java)
    putBoolean(
      "cameraAllowed",
      keyguard?.isKeyguardLocked != true && NativeCallForegroundEligibility.canAddCameraForegroundServiceType(),
    )
    putString("callId", activeId)
    // Relay calls also expose the gateway call id taken from the runtime metadata.
    if (RelayCallStore.isRelay(activeId)) {
      RelayCallRuntime.metadata(context, activeId)?.let {
        putString("gatewayCallId", it.getString("callId"))
      }
    }
    // The audio route and device fields are added only when a telecom connection exists for the
    // active id.
    TelecomCallRegistry.connectionFor(activeId)?.let { connection ->
      putString("currentAudioOutput", connection.currentRoute)
      putString("currentAudioDeviceId", connection.currentDeviceId)
      putString("currentAudioOutputName", connection.currentDeviceName)
      putArray("devices", Arguments.makeNativeArray(connection.availableDevices()))
      putArray("availableAudioOutputs", Arguments.fromList(connection.availableRoutes()))
    }
  }
}
