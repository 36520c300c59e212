/*
 * Turns call-action broadcasts into routed actions. It parses the intent into a payload and
 * ignores intents that fail to parse. For calls the relay runtime rejects, it clears their relay
 * state instead of routing them. Each remaining action goes to the telecom registry when it holds
 * an incoming telecom call for that id; otherwise it goes to the incoming-call coordinator. A
 * background call host changes the path for non-open actions, which skip eligibility marking and
 * pending-action recording.
 */
package ru.talrilin.messenger.calling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.talrilin.messenger.relay.RelayCallRuntime

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or a missing or blank call_action or call_id, yields null, so the
        // broadcast is ignored.
        val action = CallActionStore.fromIntent(intent) ?: return
        if (!RelayCallRuntime.allowed(context, action.callId)) {
            RelayCallRuntime.clear(context, action.callId)
            return
        }
        // "open_call" is left out here so it reaches the later branch, which can launch the
        // incoming-call UI.
        if (BackgroundCallHost.enabled(context) && action.action != "open_call") {
            if (action.action == "answer_call" && TelecomCallRegistry.hasIncomingTelecomCall(action.callId)) {
                TelecomCallRegistry.answer(context, action.callId, action.source)
            } else if (action.action == "decline_call" && TelecomCallRegistry.hasIncomingTelecomCall(action.callId)) {
                TelecomCallRegistry.decline(context, action.callId, action.source)
            } else {
                IncomingCallCoordinator.publishAction(context, action)
            }
            // Only in this branch is a conference notification dismissed, and only when the
            // payload carries a session id.
            if (action.sessionId.isNotEmpty()) {
                ConferenceNotificationManager.dismiss(context, action.sessionId)
            }
            return
        }
        // This runs before the telecom branch, so the mark also applies when the registry answers
        // or opens the call and returns.
        if (action.action == "answer_call" || action.action == "open_call") {
            NativeCallForegroundEligibility.markEligibleUserAction(action.source)
        }
        // For a telecom-tracked call, answer, decline and open are handed to the registry without
        // publishing. Any other action is published directly and skips the mute and hangup
        // bookkeeping below.
        if (TelecomCallRegistry.hasIncomingTelecomCall(action.callId)) {
            when (action.action) {
                "answer_call" -> {
                    TelecomCallRegistry.answer(context, action.callId, action.source)
                    return
                }
                "decline_call" -> {
                    TelecomCallRegistry.decline(context, action.callId, action.source)
                    return
                }
                "open_call" -> {
                    TelecomCallRegistry.launchIncomingCallUi(context, action.callId)
                    return
                }
            }
            IncomingCallCoordinator.publishAction(context, action)
            return
        }
        // These actions are recorded with the native session before being published as well.
        if (action.action == "mute_call" || action.action == "unmute_call" || action.action == "hangup_call") {
            NativeCallSessionService.recordPendingAction(action.action)
            if (action.action == "hangup_call") {
                ActiveCallForegroundServiceController.terminate(context, action.callId)
            }
        }
        IncomingCallCoordinator.publishAction(context, action)
    }
}
