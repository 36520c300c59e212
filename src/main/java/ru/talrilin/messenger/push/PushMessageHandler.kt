/*
 * Routes an incoming push data map through a fixed chain of checks. Relay receipts and relay
 * payloads come first. Next, a stored native call session with a serverContext stops handling,
 * then come event-id deduplication and badge updates. After that come conference invite
 * resolutions and invites, and last, call payloads sorted by lifecycle action. Invites are not
 * shown directly: validateAndPresent records them in IncomingInvitationStore and schedules
 * IncomingInvitationWorker with a deadline, and validateIncomingInvitation asks the server whether
 * an invitation is still ringing. handle returns true when the push is consumed, and returns false
 * only for a non-call push with presentOrdinary false.
 */
package ru.talrilin.messenger.push

import android.content.Context
import android.util.Log
import org.json.JSONObject
import ru.talrilin.messenger.calling.CallNotificationDescriptor
import ru.talrilin.messenger.calling.ConferenceNotificationManager
import ru.talrilin.messenger.calling.IncomingCallCoordinator
import ru.talrilin.messenger.calling.IncomingCallLifecycleAction
import ru.talrilin.messenger.calling.IncomingCallPushPayload
import ru.talrilin.messenger.calling.IncomingInvitationStore
import ru.talrilin.messenger.calling.NativeCallApi
import ru.talrilin.messenger.calling.NativeCallRuntimeStore
import ru.talrilin.messenger.calling.NativeIncomingInvitation
import ru.talrilin.messenger.calling.NotificationCallLifecycleBridge
import ru.talrilin.messenger.calling.TelecomCallRegistry
import ru.talrilin.messenger.relay.RelayDeliveryRuntime
import ru.talrilin.messenger.relay.RelayVault
import ru.talrilin.messenger.system.AppBadgeManager

object PushMessageHandler {
  private const val TAG = "TalrilinPush"

  fun handle(
    context: Context,
    data: Map<String, String>,
    sentTime: Long,
    source: String,
    presentOrdinary: Boolean,
  ): Boolean {
    // When the receipt cannot be recorded, fall back to the challenge marker.
    if (runCatching { RelayVault.rememberReceipt(context, data) }
        .getOrDefault(data["relay_kind"] == "challenge")) return true
    // Relay pushes not already consumed by the receipt check above are passed whole, converted
    // into a JSONObject, to RelayDeliveryRuntime.
    if (data.containsKey("relay_version") || data.containsKey("relay_kind")) {
      RelayDeliveryRuntime.capture(context, JSONObject(data))
      return true
    }

    // A stored session whose JSON has a serverContext object stops all further handling. A missing
    // session becomes an empty string that JSONObject rejects, and runCatching turns that into
    // null, so handling continues.
    if (runCatching { JSONObject(NativeCallRuntimeStore.readSessionJson(context).orEmpty()).optJSONObject("serverContext") }.getOrNull()
      != null) return true

    if (!PushEventDeduplicator.shouldProcess(context, data["push_event_id"])) {
      Log.d(TAG, "ignored duplicate push event")
      return true
    }

    // A badge_count that parses as an Int updates the badge whatever the type. Only a badge.sync
    // push stops here, and a non-numeric count is ignored.
    data["badge_count"]?.toIntOrNull()?.let { count ->
      AppBadgeManager.setCount(context, count)
      if (data["type"] == "badge.sync") return true
    }

    val eventType = data["type"].orEmpty().trim()
    val conferenceSessionId = data["conference_session_id"].orEmpty().trim()
    // resolveNative first cancels the pending worker, then marks the conference invitation
    // resolved for the given generation, passing a trailing action that dismisses its
    // notification.
    if (eventType == "conference.invite.resolved" && conferenceSessionId.isNotEmpty()) {
      handleConferenceResolution(
        data = data,
        sentTime = sentTime,
        source = source,
        currentUserId = IncomingInvitationStore.currentUserId(context),
        resolveNative = { resolved ->
          IncomingInvitationWorker.cancel(context, resolved)
          IncomingInvitationStore.resolve(
            context = context,
            userId = resolved.recipientUserId,
            callId = resolved.conferenceSessionId,
            generation = resolved.invitationGeneration,
            conference = true,
          ) { ConferenceNotificationManager.dismiss(context, resolved.conferenceSessionId) }
        },
        publish = IncomingCallCoordinator::publishIncomingPush,
      )
      // Consumed even when handleConferenceResolution drops the payload.
      return true
    }

    if (eventType == "conference.invite" && conferenceSessionId.isNotEmpty()) {
      // The recipient defaults to the current user, so an empty result means no current user and
      // the invite is dropped.
      val targetUserId = data["recipient_user_id"].orEmpty()
        .ifEmpty { IncomingInvitationStore.currentUserId(context) }
      if (targetUserId.isEmpty() || targetUserId != IncomingInvitationStore.currentUserId(context)) return true
      // An unparsable payload is consumed silently rather than shown as an ordinary message.
      val payload = IncomingCallPushPayload.fromData(data, sentTime)
        ?.copy(recipientUserId = targetUserId, source = source)
      if (payload != null) validateAndPresent(context, payload, data, sentTime)
      return true
    }

    // A null payload means this is not a call push, so it goes to the message notification path
    // when presentOrdinary allows.
    val payload = IncomingCallPushPayload.fromData(data, sentTime)
    if (payload == null) {
      if (presentOrdinary) MessagePushNotificationManager.present(context, data)
      return presentOrdinary
    }

    val currentUserId = IncomingInvitationStore.currentUserId(context)
    val targetUserId = payload.recipientUserId.ifEmpty { currentUserId }
    // For example, recipient "" with current user "u1" targets "u1" and continues, while recipient
    // "u2" is dropped.
    if (currentUserId.isEmpty() || currentUserId != targetUserId) return true
    val targetedPayload = payload.copy(recipientUserId = targetUserId, source = source)

    when (targetedPayload.lifecycleAction()) {
      // Termination cancels the worker and resolves the invitation without a trailing action, then
      // clears coordinator state for the call before publishing.
      IncomingCallLifecycleAction.TERMINATE -> {
        IncomingInvitationWorker.cancel(context, targetedPayload)
        IncomingInvitationStore.resolve(
          context = context,
          userId = targetUserId,
          callId = targetedPayload.callId,
          generation = targetedPayload.invitationGeneration,
        )
        IncomingCallCoordinator.clearForCall(context, targetedPayload.callId)
        IncomingCallCoordinator.publishIncomingPush(targetedPayload)
        return true
      }
      IncomingCallLifecycleAction.RESOLVE_INVITATION -> {
        IncomingInvitationWorker.cancel(context, targetedPayload)
        IncomingInvitationStore.resolve(
          context = context,
          userId = targetUserId,
          callId = targetedPayload.callId,
          generation = targetedPayload.invitationGeneration,
        ) {
          // The reason falls back to recipientState, then to "answered"; for example, reason ""
          // with recipientState "declined" passes "declined".
          TelecomCallRegistry.resolveIncoming(
            context,
            targetedPayload.callId,
            targetedPayload.reason.ifEmpty { targetedPayload.recipientState.ifEmpty { "answered" } },
          )
          Log.d(TAG, "resolved incoming callId=${targetedPayload.callId} generation=${targetedPayload.invitationGeneration}")
        }
        IncomingCallCoordinator.publishIncomingPush(targetedPayload)
        return true
      }
      IncomingCallLifecycleAction.NONE -> Unit
    }

    // A call.invite that the store refuses to remember for this call and generation is dropped.
    if (
      targetedPayload.eventType == "call.invite" &&
      !IncomingInvitationStore.rememberIncoming(
        context,
        targetUserId,
        targetedPayload.callId,
        targetedPayload.invitationGeneration,
      )
    ) {
      Log.d(TAG, "ignored resolved invitation callId=${targetedPayload.callId} generation=${targetedPayload.invitationGeneration}")
      return true
    }

    if (NotificationCallLifecycleBridge.shouldIgnoreIncomingPush(targetedPayload)) return true
    // For an active call that Telecom already tracks as active, a sticky, silent ongoing
    // notification keyed by the call id is shown, with a video or audio body text. Otherwise the
    // payload is only published.
    if (targetedPayload.status == "active") {
      if (TelecomCallRegistry.stateFor(targetedPayload.callId) == "active") {
        IncomingCallCoordinator.presentActive(
          context,
          CallNotificationDescriptor(
            id = "call:active:${targetedPayload.callId}",
            title = targetedPayload.callerName,
            body = if (targetedPayload.kind == "video") "Идёт видеозвонок" else "Идёт аудиозвонок",
            categoryIdentifier = "call_active",
            sticky = true,
            sound = false,
            callId = targetedPayload.callId,
          ),
        )
      } else {
        IncomingCallCoordinator.publishIncomingPush(targetedPayload)
      }
      return true
    }

    // Invites are scheduled for validation rather than presented immediately.
    if (targetedPayload.eventType == "call.invite") {
      validateAndPresent(context, targetedPayload, data, sentTime)
      return true
    }

    IncomingCallCoordinator.publishIncomingPush(targetedPayload)
    return true
  }

  /**
   * Repeats the type, session id and recipient checks from handle, and applies the same targeting
   * rule as call payloads. resolveNative always runs before publish.
   */
  internal fun handleConferenceResolution(
    data: Map<String, String>,
    sentTime: Long,
    source: String,
    currentUserId: String,
    resolveNative: (IncomingCallPushPayload) -> Unit,
    publish: (IncomingCallPushPayload) -> Unit,
  ) {
    val payload = IncomingCallPushPayload.fromData(data, sentTime) ?: return
    if (payload.eventType != "conference.invite.resolved" || payload.conferenceSessionId.isEmpty()) return
    val target = payload.recipientUserId.ifEmpty { currentUserId }
    if (currentUserId.isEmpty() || target != currentUserId) return
    val targeted = payload.copy(recipientUserId = target, source = source)
    resolveNative(targeted)
    publish(targeted)
  }

  private fun validateAndPresent(
    context: Context,
    payload: IncomingCallPushPayload,
    data: Map<String, String>,
    sentTime: Long,
  ) {
    // Conference invitations are keyed by session id, and call invitations by call id.
    val conference = payload.conferenceSessionId.isNotEmpty()
    val id = payload.conferenceSessionId.ifEmpty { payload.callId }
    val deadline = IncomingInvitationRetry.deadline(data, sentTime, System.currentTimeMillis())
    // An already passed deadline means nothing is recorded or scheduled.
    if (deadline <= System.currentTimeMillis()) return
    // The worker is enqueued only when the store accepts this invitation for the id and
    // generation.
    if (
      IncomingInvitationStore.rememberIncoming(
        context,
        payload.recipientUserId,
        id,
        payload.invitationGeneration,
        conference,
      )
    ) {
      IncomingInvitationWorker.enqueue(context, payload, data, sentTime, deadline)
    }
  }

  internal suspend fun validateIncomingInvitation(
    context: Context,
    userId: String,
    callId: String,
    generation: Long,
    conferenceId: String = "",
    sessionId: String = "",
  ): NativeIncomingInvitation? {
    // The server query for the invitation uses a 2.5 second timeout.
    val api = NativeCallApi(context, invitationTimeoutMs = 2_500)
    val invitation = api.incomingInvitation(
      callId = callId,
      conferenceId = conferenceId,
      sessionId = sessionId,
      expectedGeneration = generation,
    )
    // Any non-empty state other than ringing means the invitation ended. It is resolved under the
    // session id or call id using the server's generation, and the trailing action either
    // dismisses the conference notification or resolves the Telecom call with the server state. An
    // empty state resolves nothing.
    if (invitation.state != "ringing" && invitation.state.isNotEmpty()) {
      IncomingInvitationStore.resolve(
        context,
        userId,
        sessionId.ifEmpty { callId },
        invitation.generation,
        conference = sessionId.isNotEmpty(),
      ) {
        if (sessionId.isNotEmpty()) ConferenceNotificationManager.dismiss(context, sessionId)
        else TelecomCallRegistry.resolveIncoming(context, callId, invitation.state)
      }
    }
    // Returns the invitation only when it is ringing and its generation matches the expected one;
    // for example, expected 3 with server generation 4 returns null.
    return invitation.takeIf { it.state == "ringing" && generation == it.generation }
  }
}
