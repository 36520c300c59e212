package ru.talrilin.messenger.calling

import android.content.Context
import android.telecom.DisconnectCause
import android.util.Log

/**
 * Telecom is tried first, and NotificationCallLifecycleBridge is the fallback. The fallback still
 * posts or clears the notification on most paths.
 */
object TelecomCallLifecycleBridge : CallLifecycleBridge {
    private const val TAG = "TalrilinTelecom"

    private val fallback: CallLifecycleBridge = NotificationCallLifecycleBridge

    override fun registerModule(module: CallNotificationModule) {
        CallActionStore.registerModule(module)
        IncomingCallPushStore.registerModule(module)
    }

    override fun unregisterModule(module: CallNotificationModule) {
        CallActionStore.unregisterModule(module)
        IncomingCallPushStore.unregisterModule(module)
    }

    override fun showIncoming(context: Context, payload: IncomingCallPushPayload): String {
        // A blank recipientUserId is replaced by the current user id. That id is used for the
        // resolution checks and copied into the notification payload.
        val recipientUserId = payload.recipientUserId.ifEmpty { IncomingInvitationStore.currentUserId(context) }
        if (
            IncomingInvitationStore.isResolved(
                context = context,
                userId = recipientUserId,
                callId = payload.callId,
                generation = payload.invitationGeneration,
            )
        ) {
            // An empty key means nothing was shown because the invitation is already resolved.
            return ""
        }

        // A call already ringing or active returns its existing key, so no second Telecom call is
        // created. Any other state falls through to creation.
        when (TelecomCallRegistry.stateFor(payload.callId)) {
            "active" -> {
                Log.d(TAG, "showIncoming ignored because telecom call is already active callId=${payload.callId}")
                return "call:telecom:active:${payload.callId}"
            }

            "ringing" -> {
                Log.d(TAG, "showIncoming ignored because telecom call is already ringing callId=${payload.callId}")
                return "call:telecom:incoming:${payload.callId}"
            }
        }

        val telecomResult = TelecomCallRegistry.createIncomingCall(context, payload)
        // The invitation may have been resolved while the telecom call was being created.
        if (
            IncomingInvitationStore.isResolved(
                context = context,
                userId = recipientUserId,
                callId = payload.callId,
                generation = payload.invitationGeneration,
            )
        ) {
            // The Telecom call was registered just above, so it is torn down here. Otherwise it
            // would keep ringing for an invitation that is already resolved.
            TelecomCallRegistry.resolveIncoming(context, payload.callId)
            return ""
        }
        if (telecomResult.success) {
            Log.d(
                TAG,
                "showIncoming telecom path callId=${payload.callId} source=${payload.source} reason=${telecomResult.reason}",
            )
            // On success both the Telecom incoming UI and a notification are shown. The
            // notification carries the resolved recipient id.
            TelecomCallRegistry.launchIncomingCallUi(context, payload.callId)
            fallback.showIncomingNotification(
                context,
                CallNotificationDescriptor.fromIncomingPush(
                    payload.copy(recipientUserId = recipientUserId),
                ),
            )
            return "call:telecom:incoming:${payload.callId}"
        }

        Log.w(
            TAG,
            "showIncoming fallback notification path callId=${payload.callId} source=${payload.source} reason=${telecomResult.reason}",
        )
        // When Telecom creation fails, the notification bridge alone handles the call and supplies
        // the key.
        return fallback.showIncoming(context, payload)
    }

    override fun showIncomingNotification(context: Context, descriptor: CallNotificationDescriptor): String {
        // The notification is posted either way. Only the returned key shows whether a Telecom
        // call backs it.
        if (TelecomCallRegistry.hasTelecomCall(descriptor.callId)) {
            fallback.showIncomingNotification(context, descriptor)
            return "call:telecom:incoming:${descriptor.callId}"
        }
        return fallback.showIncomingNotification(context, descriptor)
    }

    override fun showActive(context: Context, descriptor: CallNotificationDescriptor): String {
        // While the background host is enabled, the call is not promoted in Telecom and no
        // notification is posted here.
        if (BackgroundCallHost.enabled(context)) {
            return "call:runtime:${descriptor.callId}"
        }

        val promoted = TelecomCallRegistry.markActive(context, descriptor.callId)
        Log.d(TAG, "showActive callId=${descriptor.callId} promoted=$promoted")
        if (promoted) {
            fallback.showActive(context, descriptor)
            return "call:telecom:active:${descriptor.callId}"
        }

        // If promotion fails, the notification is cleared rather than left showing a call Telecom
        // does not hold.
        fallback.clearCall(context, descriptor.callId)
        return "call:telecom:inactive:${descriptor.callId}"
    }

    override fun clearCall(context: Context, callId: String) {
        // Both the Telecom call and the notification are cleared, Telecom first.
        TelecomCallRegistry.clearCall(
            context = context,
            callId = callId,
            disconnectCauseCode = DisconnectCause.LOCAL,
        )
        fallback.clearCall(context, callId)
    }

    override fun clearIncomingPresentation(context: Context, callId: String) {
        TelecomCallRegistry.clearIncomingPresentation(
            context = context,
            callId = callId,
            disconnectCauseCode = DisconnectCause.LOCAL,
        )
        fallback.clearIncomingPresentation(context, callId)
    }

    override fun publishAction(action: CallActionPayload) {
        CallActionStore.publish(action)
    }

    override fun consumePendingAction(): CallActionPayload? {
        return CallActionStore.consume()
    }

    override fun publishIncomingPush(payload: IncomingCallPushPayload) {
        IncomingCallPushStore.publish(payload)
    }

    override fun consumePendingIncomingPush(): IncomingCallPushPayload? {
        return IncomingCallPushStore.consume()
    }
}
