/*
 * Routes call notifications and user call actions between a stored invitation record, one
 * lifecycle bridge and the plain notification manager. An incoming invitation is first offered to
 * IncomingInvitationStore. When rememberIncoming returns false nothing is shown and an empty
 * string is returned. Actions first pass a RelayCallRuntime check, may be handed to a background
 * host, and otherwise are published to the bridge. Answer and decline actions remove the
 * "call:incoming:<callId>" notification, and some actions bring MainActivity forward with the
 * action in its extras. Module registration and the consume methods simply pass through to the
 * bridge.
 */
package ru.talrilin.messenger.calling

import android.content.Context
import android.content.Intent
import android.util.Log
import ru.talrilin.messenger.MainActivity
import ru.talrilin.messenger.relay.RelayCallRuntime

object IncomingCallCoordinator {
    private const val logTag = "TalrilinIncomingCoord"
    /**
     * Every delegating method in this object calls this single bridge instance.
     */
    private val lifecycleBridge: CallLifecycleBridge = TelecomCallLifecycleBridge

    fun registerModule(module: CallNotificationModule) {
        lifecycleBridge.registerModule(module)
    }

    fun unregisterModule(module: CallNotificationModule) {
        lifecycleBridge.unregisterModule(module)
    }

    fun consumeInitialAction(): CallActionPayload? = lifecycleBridge.consumePendingAction()

    fun consumeInitialIncomingPush(): IncomingCallPushPayload? = lifecycleBridge.consumePendingIncomingPush()

    /**
     * For "call_incoming", an empty recipient id falls back to the store's current user. The
     * invitation must be accepted by rememberIncoming before the bridge is asked to show anything.
     */
    fun present(context: Context, descriptor: CallNotificationDescriptor): String {
        if (descriptor.categoryIdentifier == "call_incoming") {
            val recipientUserId = descriptor.recipientUserId
                .ifEmpty { IncomingInvitationStore.currentUserId(context) }
            if (!IncomingInvitationStore.rememberIncoming(
                    context,
                    recipientUserId,
                    descriptor.callId,
                    descriptor.invitationGeneration
                )
            ) return ""
        }
        // "call_active" and "call_incoming" go to the bridge. Any other category, including an
        // empty one, goes to CallNotificationManager, and its result string is returned.
        return if (descriptor.categoryIdentifier == "call_active") {
            lifecycleBridge.showActive(context, descriptor)
        } else if (descriptor.categoryIdentifier == "call_incoming") {
            lifecycleBridge.showIncomingNotification(context, descriptor)
        } else {
            CallNotificationManager.present(context, descriptor)
        }
    }

    /**
     * Uses the same store check as present, but for push payloads, and calls the bridge's
     * showIncoming rather than showIncomingNotification.
     */
    fun presentIncoming(context: Context, payload: IncomingCallPushPayload): String {
        val recipientUserId = payload.recipientUserId.ifEmpty {
            IncomingInvitationStore.currentUserId(context)
        }
        if (!IncomingInvitationStore.rememberIncoming(
                context,
                recipientUserId,
                payload.callId,
                payload.invitationGeneration
            )
        ) return ""
        return lifecycleBridge.showIncoming(context, payload)
    }

    fun presentActive(context: Context, descriptor: CallNotificationDescriptor): String =
        lifecycleBridge.showActive(context, descriptor)

    fun dismiss(context: Context, identifier: String): Boolean =
        CallNotificationManager.dismiss(context, identifier)

    /**
     * Terminates the foreground service before clearing the bridge's call state.
     * clearIncomingPresentation below leaves the service alone.
     */
    fun clearForCall(context: Context, callId: String) {
        Log.d(logTag, "clearForCall callId=$callId")
        ActiveCallForegroundServiceController.terminate(context, callId)
        lifecycleBridge.clearCall(context, callId)
    }

    fun clearIncomingPresentation(context: Context, callId: String) {
        Log.d(logTag, "clearIncomingPresentation callId=$callId")
        lifecycleBridge.clearIncomingPresentation(context, callId)
    }

    fun publishAction(context: Context, action: CallActionPayload, launchMainActivity: Boolean = true) {
        // For a call the relay runtime does not allow, only its relay state is cleared. Nothing is
        // published, dismissed or launched.
        if (!RelayCallRuntime.allowed(context, action.callId)) {
            RelayCallRuntime.clear(context, action.callId)
            return
        }
        // When the background host is enabled, every action except "open_call" goes there instead
        // of the bridge, and MainActivity is never launched for it.
        if (
            BackgroundCallHost.enabled(context) &&
            action.action != "open_call"
        ) {
            BackgroundCallHost.dispatch(context, action)
            CallNotificationManager.dismiss(
                context,
                "call:incoming:" + action.callId
            )
            return
        }
        // Passing launchMainActivity = false suppresses the launch whatever the action is.
        val shouldLaunch = launchMainActivity && shouldLaunchMainActivity(action)
        Log.d(
            logTag,
            "publishAction action=${action.action} callId=${action.callId} source=${action.source} launchMainActivity=$launchMainActivity shouldLaunch=$shouldLaunch"
        )
        lifecycleBridge.publishAction(action)
        // Other actions leave the incoming notification in place.
        if (
            action.action == "answer_call" ||
            action.action == "decline_call"
        ) {
            CallNotificationManager.dismiss(
                context,
                "call:incoming:" + action.callId
            )
        }
        if (shouldLaunch) {
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the top instead of
                // stacking another one. NEW_TASK lets a non-Activity context start it.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                putExtra("call_action", action.action)
                putExtra("call_id", action.callId)
                putExtra("call_action_source", action.source)
                putExtra("call_action_received_at_ms", action.receivedAtMs.toLong())
            }
            Log.d(
                logTag,
                "startActivity MainActivity action=${action.action} callId=${action.callId} source=${action.source}"
            )
            context.startActivity(intent)
        }
    }

    /**
     * "open_call" always launches. For answer or decline, source "android_telecom_unlock_screen"
     * launches, "android_telecom_panel" does not, and "push_notification" does. Any other action
     * returns false.
     */
    private fun shouldLaunchMainActivity(action: CallActionPayload): Boolean = when (action.action) {
        "open_call" -> true
        "answer_call", "decline_call" ->
            action.source.startsWith("android_telecom_unlock") ||
                !action.source.startsWith("android_telecom")
        else -> false
    }

    fun publishIncomingPush(payload: IncomingCallPushPayload) {
        lifecycleBridge.publishIncomingPush(payload)
    }
}
