/*
 * Routes call notification display to CallNotificationManager and hands call actions and
 * incoming-call pushes to CallActionStore and IncomingCallPushStore. Notifications are keyed by
 * the tags "call:incoming:<callId>" and "call:active:<callId>", so clearing or promoting a call
 * dismisses by those tags. Registered modules are forwarded to both stores together.
 */
package ru.talrilin.messenger.calling

import android.content.Context

object NotificationCallLifecycleBridge : CallLifecycleBridge {
  /**
   * Two minutes, that is 120,000 ms.
   */
  private const val STALE_PUSH_WINDOW_MS = 2 * 60 * 1000L

  override fun registerModule(module: CallNotificationModule) {
    CallActionStore.registerModule(module)
    IncomingCallPushStore.registerModule(module)
  }

  override fun unregisterModule(module: CallNotificationModule) {
    CallActionStore.unregisterModule(module)
    IncomingCallPushStore.unregisterModule(module)
  }

  override fun showIncoming(context: Context, payload: IncomingCallPushPayload): String =
    CallNotificationManager.present(context, CallNotificationDescriptor.fromIncomingPush(payload))

  override fun showIncomingNotification(
    context: Context,
    descriptor: CallNotificationDescriptor
  ): String =
    CallNotificationManager.present(context, descriptor)

  override fun showActive(context: Context, descriptor: CallNotificationDescriptor): String {
    // Removes the incoming notification before the active one is shown, so one call never has both
    // at once.
    CallNotificationManager.dismiss(context, "call:incoming:${descriptor.callId}")
    return CallNotificationManager.present(context, descriptor)
  }

  override fun clearCall(context: Context, callId: String) {
    CallNotificationManager.dismiss(context, "call:incoming:$callId")
    CallNotificationManager.dismiss(context, "call:active:$callId")
  }

  override fun clearIncomingPresentation(context: Context, callId: String) {
    CallNotificationManager.dismiss(context, "call:incoming:$callId")
  }

  override fun publishAction(action: CallActionPayload) {
    CallActionStore.publish(action)
  }

  override fun consumePendingAction(): CallActionPayload? = CallActionStore.consume()

  override fun publishIncomingPush(payload: IncomingCallPushPayload) {
    IncomingCallPushStore.publish(payload)
  }

  override fun consumePendingIncomingPush(): IncomingCallPushPayload? = IncomingCallPushStore.consume()

  /**
   * Ignores a push only when its status is none of "ended", "declined", "cancelled" or "missed"
   * and it is strictly more than 120,000 ms older than nowMs. A push of any other status that is
   * 150,000 ms old is ignored, while a "missed" push of the same age is kept. A push exactly
   * 120,000 ms old is also kept.
   */
  fun shouldIgnoreIncomingPush(
    payload: IncomingCallPushPayload,
    nowMs: Long = System.currentTimeMillis()
  ): Boolean =
    payload.status != "ended" &&
      payload.status != "declined" &&
      payload.status != "cancelled" &&
      payload.status != "missed" &&
      nowMs - payload.serverTimestampMs > STALE_PUSH_WINDOW_MS
}
