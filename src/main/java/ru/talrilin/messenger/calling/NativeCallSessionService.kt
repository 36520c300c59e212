/*
 * Runs an ongoing call as an Android foreground service, driven by start, update and stop intents
 * that the companion's helpers build, each carrying a call id and a positive generation number.
 * onStartCommand reads the extras and dispatches. Start promotes the service to foreground with a
 * call notification, reports the outcome to ActiveCallForegroundServiceController and may launch a
 * headless JS task. Update only refreshes the notification while the controller's snapshot still
 * matches, and stop tears the service down. Every teardown goes through
 * stopStartedServiceIfLatest, so a newer pending command keeps the service alive. Companion
 * volatile fields expose the current state to the rest of the process.
 */
package ru.talrilin.messenger.calling

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class NativeCallSessionService : HeadlessJsTaskService() {
  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    // Captured before any other work so that the delivery and promotion latencies in logs and
    // telemetry measure from the moment the intent arrived; elapsedRealtime is monotonic, so clock
    // changes cannot make the difference negative.
    val deliveredAt = SystemClock.elapsedRealtime()
    // A null intent yields an empty call id and generation 0, and its null action falls into the
    // else branch below.
    val callId = intent?.getStringExtra(EXTRA_CALL_ID)?.trim().orEmpty()
    val generation = intent?.getIntExtra(EXTRA_GENERATION, 0) ?: 0
    val metadata = metadataFromIntent(intent)
    val action = intent?.action
    Log.i(
      TAG,
      "stage=service_delivery action=${action.orEmpty()} call=${
        hashCallId(
          callId,
        )
      } generation=$generation startId=$startId",
    )
    // Recorded before dispatch, so its processState shows whether an earlier start on this
    // instance had already promoted.
    recordTelemetry("service_delivery", callId, generation, deliveredAt)

    return when (action) {
      ACTION_START -> handleStart(callId, generation, metadata, startId, deliveredAt)
      ACTION_UPDATE -> handleUpdate(callId, generation, metadata, startId)
      ACTION_STOP -> handleStop(callId, generation, startId)
      else -> {
        // An unknown or null action still goes through the scoped stop, so this start id does not
        // keep the service running; teardown happens only if no newer command has arrived.
        foregroundServiceError = "Unexpected foreground service action"
        stopStartedServiceIfLatest(callId, generation, startId, "unexpected_action")
        START_NOT_STICKY
      }
    }
  }

  override fun onDestroy() {
    // Only calls stopForeground if the service is still marked foreground; a scoped teardown has
    // already cleared the flag.
    if (foregroundServiceActive) {
      stopForeground(STOP_FOREGROUND_REMOVE)
    }
    if (BackgroundCallHost.enabled(this)) BackgroundCallHost.serviceStopped(this, serviceCallId)
    // The controller is told here only if promotion did not fail and a call is still bound.
    // failPromotion has already reported failures, and a scoped teardown has cleared serviceCallId
    // and serviceGeneration, so the controller never gets the same stop twice.
    if (!promotionFailed && serviceCallId.isNotBlank() && serviceGeneration > 0) {
      ActiveCallForegroundServiceController.serviceStopped(serviceCallId, serviceGeneration)
    }
    // The companion fields outlive this instance, so they are reset here, or readers would see a
    // stale active call.
    foregroundServiceActive = false
    activeCallId = ""
    activeState = "ended"
    super.onDestroy()
  }

  private fun handleStart(
    callId: String,
    generation: Int,
    metadata: ActiveCallServiceMetadata,
    startId: Int,
    deliveredAt: Long,
  ): Int {
    // Generation 0 is also the default when the extra is missing, so any value that is not
    // positive is treated as absent.
    if (callId.isEmpty() || generation <= 0) {
      return failPromotion(
        callId = callId,
        generation = generation,
        startId = startId,
        errorCode = "not_active",
        errorMessage = "Missing call id or generation",
      )
    }

    val audioGranted =
      ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.RECORD_AUDIO,
      ) == PackageManager.PERMISSION_GRANTED
    if (!audioGranted) {
      return failPromotion(
        callId = callId,
        generation = generation,
        startId = startId,
        errorCode = "record_audio_denied",
        errorMessage = "Microphone permission is not granted",
      )
    }
    if (!NativeCallForegroundEligibility.canStartMicrophoneForegroundService()) {
      return failPromotion(
        callId = callId,
        generation = generation,
        startId = startId,
        errorCode = "foreground_ineligible",
        errorMessage = "Foreground eligibility expired before service delivery",
      )
    }

    return try {
      // Must run before serviceCallId is updated: promoteToForeground compares it with callId to
      // decide whether to reset the notification start time. If it throws, none of the state below
      // is set.
      promoteToForeground(callId, metadata)

      serviceCallId = callId
      serviceGeneration = generation
      activeCallId = callId
      activeState = metadata.state.ifBlank { "active" }
      foregroundServiceActive = true
      foregroundServiceError = ""
      promotionFailed = false
      // The controller may have received a stop or newer metadata while this start was in flight;
      // its result decides whether to stop right away or to refresh the notification.
      val result = ActiveCallForegroundServiceController.promotionSucceeded(callId, generation)
      Log.i(
        TAG,
        "stage=promotion call=${hashCallId(callId)} generation=$generation latencyMs=${
          SystemClock.elapsedRealtime() - deliveredAt
        } shouldStop=${result.shouldStop}",
      )
      recordTelemetry("promotion", callId, generation, deliveredAt)

      if (result.shouldStop) {
        stopStartedServiceIfLatest(callId, generation, startId, "promotion_stop")
      } else if (result.metadata != metadata) {
        // Metadata changed while the service was starting; refresh the notification with the latest state.
        runCatching { promoteToForeground(callId, result.metadata) }
          .onSuccess { recordTelemetry("promotion_pending_update", callId, generation, deliveredAt) }
          .onFailure { error ->
            Log.w(
              TAG,
              "stage=promotion_pending_update_failed call=${hashCallId(callId)} generation=$generation",
              error,
            )
          }
      }
      // headlessCallId is never cleared in this class, so a repeated start for the same call on
      // the same instance does not launch a second headless task.
      if (!result.shouldStop && BackgroundCallHost.enabled(this) && headlessCallId != callId) {
        headlessCallId = callId
        // The task receives only the call id. Its timeout is 0 and the last argument allows it to
        // run while the app is in the foreground.
        startTask(HeadlessJsTaskConfig("TalrilinBackgroundCall", Arguments.createMap().apply { putString("callId", callId) }, 0, true))
      }

      START_NOT_STICKY
    } catch (error: Exception) {
      failPromotion(
        callId = callId,
        generation = generation,
        startId = startId,
        errorCode = classifyPromotionError(error),
        errorMessage = error.message.orEmpty(),
        error = error,
      )
    }
  }

  private fun handleUpdate(
    callId: String,
    generation: Int,
    metadata: ActiveCallServiceMetadata,
    startId: Int,
  ): Int {
    // An update is applied only if this instance is in the foreground and the controller is in
    // FOREGROUND for the same call id and generation. For example, a generation 2 update that
    // arrives after the controller has moved to generation 3 is logged and dropped without
    // stopping anything.
    val snapshot = ActiveCallForegroundServiceController.snapshot()
    if (!foregroundServiceActive ||
      snapshot.phase != ActiveCallServicePhase.FOREGROUND ||
      snapshot.callId != callId ||
      snapshot.generation != generation
    ) {
      Log.w(TAG, "stage=stale_update call=${hashCallId(callId)} generation=$generation")
      return START_NOT_STICKY
    }
    return try {
      promoteToForeground(callId, metadata)
      // A blank state keeps the previous activeState rather than overwriting it.
      activeState = metadata.state.ifBlank { activeState }
      Log.i(TAG, "stage=update call=${hashCallId(callId)} generation=$generation")
      recordTelemetry("update", callId, generation, SystemClock.elapsedRealtime())
      START_NOT_STICKY
    } catch (error: Exception) {
      failPromotion(
        callId = callId,
        generation = generation,
        startId = startId,
        errorCode = classifyPromotionError(error),
        errorMessage = error.message.orEmpty(),
        error = error,
      )
    }
  }

  private fun handleStop(
    callId: String,
    generation: Int,
    startId: Int,
  ): Int {
    val snapshot = ActiveCallForegroundServiceController.snapshot()
    // Stop proceeds if the controller holds no call, or if it holds exactly this id and
    // generation. For example, with the snapshot at call "a" generation 3, a stop for "a"
    // generation 2 is ignored as stale.
    if (snapshot.callId.isNotBlank() && (
        snapshot.callId != callId ||
          snapshot.generation != generation
      )
    ) {
      Log.i(TAG, "stage=stale_stop call=${hashCallId(callId)} generation=$generation")
      return START_NOT_STICKY
    }
    Log.i(TAG, "stage=stop call=${hashCallId(callId)} generation=$generation")
    recordTelemetry("stop", callId, generation, SystemClock.elapsedRealtime())
    stopStartedServiceIfLatest(callId, generation, startId, "stop")
    return START_NOT_STICKY
  }

  private fun failPromotion(
    callId: String,
    generation: Int,
    startId: Int,
    errorCode: String,
    errorMessage: String,
    error: Exception? = null,
  ): Int {
    // promotionFailed makes onDestroy skip its own controller report, because the failure is
    // reported to the controller just below.
    promotionFailed = true
    foregroundServiceError = errorMessage
    if (error == null) {
      Log.w(
        TAG,
        "stage=promotion_failed call=${hashCallId(callId)} generation=$generation errorCode=$errorCode message=$errorMessage",
      )
    } else {
      Log.e(TAG, "stage=promotion_failed call=${hashCallId(callId)} generation=$generation errorCode=$errorCode", error)
    }
    // The controller hears about the failure before the scoped stop, so any serviceStopped report
    // from that stop comes after promotionFailed.
    ActiveCallForegroundServiceController.promotionFailed(
      callId = callId,
      generation = generation,
      errorCode = errorCode,
      errorMessage = errorMessage,
    )
    stopStartedServiceIfLatest(callId, generation, startId, "promotion_failed")
    return START_NOT_STICKY
  }

  private fun stopStartedServiceIfLatest(callId: String, generation: Int, startId: Int, stage: String): Boolean {
    // stopSelfResult returns true only if startId is the most recent start. When it is false, a
    // newer command owns the service, so the policy keeps everything running and only the
    // superseded stage is logged.
    val stopped = stopSelfResult(startId)
    if (!ActiveCallServiceLifecyclePolicy.shouldTearDownAfterScopedStop(stopped)) {
      Log.i(
        TAG,
        "stage=${stage}_superseded call=${hashCallId(callId)} generation=$generation startId=$startId",
      )
      recordTelemetry("${stage}_superseded", callId, generation, SystemClock.elapsedRealtime())
      return false
    }
    // Removes the notification, resets the companion state, and tells the controller and the
    // background host, using the ids passed in. It then clears the binding so that onDestroy does
    // not report again.
    stopForeground(STOP_FOREGROUND_REMOVE)
    foregroundServiceActive = false
    activeCallId = ""
    activeState = "ended"
    pendingMediaAction = ""
    ActiveCallForegroundServiceController.serviceStopped(callId, generation)
    if (BackgroundCallHost.enabled(this)) BackgroundCallHost.serviceStopped(this, callId)
    serviceCallId = ""
    serviceGeneration = 0
    return true
  }

  private fun promoteToForeground(callId: String, metadata: ActiveCallServiceMetadata) {
    // A different call id restarts the notification timer. Non-active states leave it at 0 until
    // the call becomes active.
    if (serviceCallId != callId) notificationStartedAtMs = 0L
    if (metadata.state == "active" && notificationStartedAtMs == 0L) {
      val audioStartedAt = BackgroundCallHost.audioStartedAt(callId)
      // Back-dates the wall-clock start by how long audio has been running. For example,
      // audioStartedAt 10_000 with elapsedRealtime now 25_000 gives currentTimeMillis minus
      // 15_000. A non-positive audioStartedAt uses the current time, and coerceAtLeast stops a
      // future timestamp from pushing the start ahead of now.
      notificationStartedAtMs = System.currentTimeMillis() - if (audioStartedAt > 0) (SystemClock.elapsedRealtime() - audioStartedAt).coerceAtLeast(0L) else 0L
    }
    // A blank call id still yields a stable notification tag and id, "pending".
    val notificationCallId = callId.trim().ifEmpty { "pending" }
    val descriptor = CallNotificationDescriptor(
      "call:active:$notificationCallId",
      metadata.title.ifBlank { "Звонок" },
      metadata.body.ifBlank { "Звонок продолжается" },
      "call_active",
      true,
      false,
      notificationCallId,
      metadata.microphoneMuted,
      startedAtMs = notificationStartedAtMs,
    )
    // The channel is created before building, because the notification is posted on it.
    CallNotificationManager.ensureCallChannel(this)
    val notification = CallNotificationManager.buildNotification(this, descriptor, true)
    val microphoneServiceType = resolveMicrophoneForegroundServiceType()
    val foregroundServiceType = resolveForegroundServiceType(metadata.cameraEnabled)
    try {
      ServiceCompat.startForeground(
        this,
        descriptor.notificationId(),
        notification,
        foregroundServiceType,
      )
    } catch (error: Exception) {
      // If the requested type has no camera bit there is nothing to drop, so the error goes to the
      // caller. Otherwise the call is retried once with the microphone type alone, and a second
      // failure propagates.
      if (foregroundServiceType == microphoneServiceType) {
        throw error
      }
      // Retry without the camera type if the system rejected it.
      Log.w(TAG, "stage=camera_type_fallback call=${hashCallId(callId)}", error)
      ServiceCompat.startForeground(
        this,
        descriptor.notificationId(),
        notification,
        microphoneServiceType,
      )
    }
  }

  private fun resolveForegroundServiceType(cameraEnabled: Boolean): Int {
    val microphoneServiceType = resolveMicrophoneForegroundServiceType()
    // The camera bit is added only on Q and above, with the camera enabled in metadata, CAMERA
    // granted and eligibility confirmed. Example: all true gives MICROPHONE or CAMERA; otherwise
    // the value is MICROPHONE alone, or 0 before Q.
    val cameraGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      cameraEnabled &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
      PackageManager.PERMISSION_GRANTED &&
      NativeCallForegroundEligibility.canAddCameraForegroundServiceType()
    return microphoneServiceType or if (cameraGranted) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
  }

  private fun resolveMicrophoneForegroundServiceType(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    } else {
      0
    }

  private fun classifyPromotionError(error: Exception): String =
    ActiveCallServiceLifecyclePolicy.classifyStartupError(error)

  private fun recordTelemetry(stage: String, callId: String, generation: Int, startedAt: Long) {
    // Latency counts from startedAt. Update and stop pass the current time, so they record about
    // 0, while delivery and promotion measure from deliveredAt.
    ActiveCallServiceTelemetry.record(
      stage = stage,
      callId = callId,
      generation = generation,
      phase = if (foregroundServiceActive) "foreground" else "starting",
      ownerCount = ActiveCallForegroundServiceController.snapshot().owners.size,
      elapsedMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0),
      permissionState = if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) "granted" else "denied",
      eligibilitySource = NativeCallForegroundEligibility.eligibilitySource(),
    )
  }

  /**
   * Each text extra is trimmed and falls back to a default when missing or blank. The booleans
   * default to false, which matches a null intent.
   */
  private fun metadataFromIntent(intent: Intent?): ActiveCallServiceMetadata =
    ActiveCallServiceMetadata(
      title = intent?.getStringExtra(EXTRA_TITLE)?.trim().orEmpty().ifEmpty { "Звонок" },
      body = intent?.getStringExtra(EXTRA_BODY)?.trim().orEmpty().ifEmpty { "Звонок продолжается" },
      state = intent?.getStringExtra(EXTRA_STATE)?.trim().orEmpty().ifEmpty { "active" },
      microphoneMuted = intent?.getBooleanExtra(EXTRA_MICROPHONE_MUTED, false) ?: false,
      cameraEnabled = intent?.getBooleanExtra(EXTRA_CAMERA_ENABLED, false) ?: false,
    )

  companion object {
    private const val TAG = "NativeCallSessionService"
    const val ACTION_START = "ru.talrilin.messenger.calling.NATIVE_CALL_START"
    const val ACTION_UPDATE = "ru.talrilin.messenger.calling.NATIVE_CALL_UPDATE"
    const val ACTION_STOP = "ru.talrilin.messenger.calling.NATIVE_CALL_STOP"
    const val EXTRA_CALL_ID = "extra_call_id"
    const val EXTRA_GENERATION = "extra_generation"
    private const val EXTRA_TITLE = "extra_title"
    private const val EXTRA_BODY = "extra_body"
    private const val EXTRA_STATE = "extra_state"
    private const val EXTRA_MICROPHONE_MUTED = "extra_microphone_muted"
    private const val EXTRA_CAMERA_ENABLED = "extra_camera_enabled"
    // These process-wide fields are read from other threads, hence @Volatile. Only this class
    // writes them, and they persist across service instances until onDestroy or a scoped teardown
    // resets them.
    @Volatile
    var foregroundServiceActive: Boolean = false
      private set

    @Volatile
    var activeCallId: String = ""
      private set

    @Volatile
    var activeState: String = "ended"
      private set

    @Volatile
    var foregroundServiceError: String = ""
      private set

    // Written from outside through recordPendingAction and cleared only by a scoped teardown.
    @Volatile
    var pendingMediaAction: String = ""
      private set

    internal fun startIntent(context: Context, callId: String, generation: Int, metadata: ActiveCallServiceMetadata): Intent =
      commandIntent(context, ACTION_START, callId, generation, metadata)

    internal fun updateIntent(context: Context, callId: String, generation: Int, metadata: ActiveCallServiceMetadata): Intent =
      commandIntent(context, ACTION_UPDATE, callId, generation, metadata)

    // The stop intent carries fixed "ending" metadata; handleStop reads only the call id and
    // generation.
    internal fun stopIntent(context: Context, callId: String, generation: Int): Intent =
      commandIntent(context, ACTION_STOP, callId, generation, ActiveCallServiceMetadata(state = "ending"))

    private fun commandIntent(
      context: Context,
      actionName: String,
      callId: String,
      generation: Int,
      metadata: ActiveCallServiceMetadata,
    ): Intent = Intent(context, NativeCallSessionService::class.java).apply {
        action = actionName
        putExtra(EXTRA_CALL_ID, callId)
        putExtra(EXTRA_GENERATION, generation)
        putExtra(EXTRA_TITLE, metadata.title)
        putExtra(EXTRA_BODY, metadata.body)
        putExtra(EXTRA_STATE, metadata.state)
        putExtra(EXTRA_MICROPHONE_MUTED, metadata.microphoneMuted)
        putExtra(EXTRA_CAMERA_ENABLED, metadata.cameraEnabled)
      }

    fun recordPendingAction(action: String) {
      pendingMediaAction = action.trim()
    }

    // Call ids reach the logs only in hashed form.
    private fun hashCallId(callId: String): String =
      ActiveCallServiceTelemetry.hashCallId(callId)
  }

  /**
   * Per-instance state: serviceCallId and serviceGeneration are bound on a successful start and
   * cleared by a scoped teardown, and notificationStartedAtMs keeps the notification timer steady
   * across updates.
   */
  private var headlessCallId = ""
  private var promotionFailed = false
  private var serviceCallId = ""
  private var serviceGeneration = 0
  private var notificationStartedAtMs = 0L
}
