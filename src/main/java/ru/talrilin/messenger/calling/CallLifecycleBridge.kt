/*
 * Defines the call lifecycle contract. It covers module registration, publishing and consuming
 * pending actions and incoming pushes, and showing or clearing incoming and active call
 * presentations. Both consume methods return nullable payloads, and each show method returns a
 * String.
 */
package ru.talrilin.messenger.calling

import android.content.Context

interface CallLifecycleBridge {
  fun registerModule(module: CallNotificationModule)
  fun unregisterModule(module: CallNotificationModule)
  fun publishAction(action: CallActionPayload)
  fun consumePendingAction(): CallActionPayload?
  fun publishIncomingPush(payload: IncomingCallPushPayload)
  fun consumePendingIncomingPush(): IncomingCallPushPayload?
  fun showIncoming(context: Context, payload: IncomingCallPushPayload): String
  fun showIncomingNotification(context: Context, descriptor: CallNotificationDescriptor): String
  fun showActive(context: Context, descriptor: CallNotificationDescriptor): String
  fun clearCall(context: Context, callId: String)
  fun clearIncomingPresentation(context: Context, callId: String)
}
