/*
 * Keeps the latest call action and delivers it to a registered CallNotificationModule. publish
 * stores the action and emits it at once if a module is present. registerModule replays any stored
 * action to a new module. Emitting does not clear the action, so one action can reach a module
 * several times until consume takes it. fromIntent builds payloads from intent extras.
 */
package ru.talrilin.messenger.calling

import android.content.Intent
import android.util.Log

object CallActionStore {
  private const val logTag = "TalrilinCallActionStore"
  private var module: CallNotificationModule? = null
  private var pendingAction: CallActionPayload? = null

  fun registerModule(module: CallNotificationModule) {
    this.module = module
    Log.d(logTag, "registerModule pendingActionPresent=${pendingAction != null}")
    // The action is replayed without being cleared.
    pendingAction?.let(module::emitCallAction)
  }

  fun unregisterModule(module: CallNotificationModule) {
    // Only the currently registered instance can unregister itself, so a late call from a replaced
    // module leaves the newer one in place.
    if (this.module === module) {
      this.module = null
    }
  }

  fun publish(action: CallActionPayload) {
    // Replaces any unconsumed earlier action, because only one is kept.
    pendingAction = action
    Log.d(logTag, "publish action=${action.action} callId=${action.callId} source=${action.source}")
    module?.emitCallAction(action)
  }

  fun consume(): CallActionPayload? {
    val action = pendingAction
    pendingAction = null
    if (action != null) {
      Log.d(logTag, "consume action=${action.action} callId=${action.callId} source=${action.source}")
    }
    return action
  }

  fun fromIntent(intent: Intent?): CallActionPayload? {
    if (intent == null) return null
    val action = intent.getStringExtra("call_action")?.trim().orEmpty()
    val callId = intent.getStringExtra("call_id")?.trim().orEmpty()
    if (action.isEmpty() || callId.isEmpty()) return null
    // A blank source falls back to "android_notification". A missing receive time becomes the
    // current time, stored as a Double. A missing generation becomes 0.
    return CallActionPayload(
      action = action,
      callId = callId,
      source = intent.getStringExtra("call_action_source")?.trim().orEmpty().ifEmpty {
        "android_notification"
      },
      receivedAtMs = intent.getLongExtra(
        "call_action_received_at_ms",
        System.currentTimeMillis(),
      ).toDouble(),
      conferenceId = intent.getStringExtra("conference_id").orEmpty(),
      sessionId = intent.getStringExtra("conference_session_id").orEmpty(),
      invitationGeneration = intent.getLongExtra("invitation_generation", 0L),
      recipientUserId = intent.getStringExtra("recipient_user_id").orEmpty(),
    )
  }
}
