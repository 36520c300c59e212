/*
 * Validates an incoming call or conference invitation that arrived by push before showing it.
 * enqueue packs the push data, recipient, source, sent time and deadline into WorkManager input
 * under one unique name per recipient, call and invitation generation. doWork unpacks that input
 * and hands the deadline, an eligibility check and server validation attempts to
 * IncomingInvitationRetry.validate. It then checks eligibility again under the
 * IncomingInvitationStore lock and presents the invitation. cancel drops pending work by the same
 * name, and getForegroundInfo supplies the silent notification used while the work runs expedited.
 */
package ru.talrilin.messenger.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.talrilin.messenger.R
import ru.talrilin.messenger.calling.ConferenceNotificationManager
import ru.talrilin.messenger.calling.IncomingCallCoordinator
import ru.talrilin.messenger.calling.IncomingCallPushPayload
import ru.talrilin.messenger.calling.IncomingInvitationStore
import ru.talrilin.messenger.calling.NativeIncomingInvitation

internal class IncomingInvitationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing payload ends with success, so WorkManager does not retry the work; a null
        // result from parsing below does the same.
        val encoded = inputData.getString(KEY_PAYLOAD) ?: return@withContext Result.success()
        val jsonObject = JSONObject(encoded)
        // Every key is read back as a string, matching the Map<String, String> that enqueue
        // serialised.
        val rawData = jsonObject.keys().asSequence().associateWith(jsonObject::getString)
        val parsed = IncomingCallPushPayload.fromData(rawData, inputData.getLong(KEY_SENT_TIME, 0L))
            ?: return@withContext Result.success()
        // Recipient and source come from their own input keys and replace whatever fromData
        // produced.
        val payload = parsed.copy(
            recipientUserId = inputData.getString(KEY_USER).orEmpty(),
            source = inputData.getString(KEY_SOURCE).orEmpty(),
        )

        val isConference = payload.conferenceSessionId.isNotEmpty()
        // Conferences are keyed by conference session id and plain calls by call id; the same key
        // drives the resolved and generation checks.
        val sessionId = payload.conferenceSessionId.ifEmpty { payload.callId }
        val expectedUser = payload.recipientUserId
        val expectedGeneration = payload.invitationGeneration
        // A missing deadline reads as 0, so the final time check fails and nothing is presented.
        val deadline = inputData.getLong(KEY_DEADLINE, 0L)
        var invitation: NativeIncomingInvitation? = null

        // The invitation is eligible only while the worker is not stopped, the stored current user
        // is the intended recipient, the invitation is not marked resolved and the stored
        // generation still equals the pushed one; a push for generation 3 is dropped once the
        // store holds 4.
        fun eligible(): Boolean =
            !isStopped &&
                expectedUser.isNotEmpty() &&
                IncomingInvitationStore.currentUserId(applicationContext) == expectedUser &&
                !IncomingInvitationStore.isResolved(
                    applicationContext,
                    expectedUser,
                    sessionId,
                    expectedGeneration,
                    isConference,
                ) &&
                IncomingInvitationStore.generation(applicationContext, sessionId, isConference) == expectedGeneration

        // The attempt lambda keeps the server's answer in invitation so its avatar URL can be used
        // later; a non-null answer counts as success. Failures are only logged with the attempt
        // number and exception class.
        val validated = IncomingInvitationRetry.validate(
            deadlineMs = deadline,
            eligible = { eligible() },
            attempt = {
                invitation = PushMessageHandler.validateIncomingInvitation(
                    applicationContext,
                    expectedUser,
                    payload.callId,
                    expectedGeneration,
                    payload.conferenceId,
                    payload.conferenceSessionId,
                )
                invitation != null
            },
            onFailure = { failure, attempt ->
                Log.d(
                    "TalrilinPush",
                    "invitation validation attempt=$attempt callId=${payload.callId} " +
                        "error=${failure.javaClass.simpleName}",
                )
            },
        )

        // Throws if the coroutine was cancelled, so a cancelled worker never reaches presenting.
        ensureActive()
        // Re-check eligibility under the store lock so a concurrent resolve cannot slip in before presenting.
        synchronized(IncomingInvitationStore) {
            // Presents only when validation passed, eligibility still holds and the deadline has
            // not passed.
            if (validated && eligible() && System.currentTimeMillis() < deadline) {
                if (isConference) {
                    // Conferences are presented from the raw push map, not from the parsed
                    // payload.
                    ConferenceNotificationManager.present(applicationContext, rawData)
                } else {
                    // Calls take the caller avatar from the validation answer, or an empty string
                    // if there was none.
                    val verified = payload.copy(
                        callerAvatarUrl = invitation?.callerAvatarUrl.orEmpty()
                    )
                    IncomingCallCoordinator.publishIncomingPush(verified)
                    IncomingCallCoordinator.presentIncoming(applicationContext, verified)
                }
            }
        }

        // Success is returned even when nothing was presented, so the work is never retried.
        Result.success()
    }

    /**
     * Needed because the request is expedited; on Android 8 and later a low-importance channel
     * with no sound is created before the notification is built.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = applicationContext.getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(
                NotificationChannel(
                    "call_invitation_validation",
                    "Проверка входящего звонка",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { setSound(null, null) }
            )
        }
        val notification = NotificationCompat.Builder(applicationContext, "call_invitation_validation")
            .setSmallIcon(R.drawable.ic_call_phone_outline)
            .setContentTitle("Проверяем входящий звонок…")
            .setSilent(true)
            .setOngoing(true)
            .build()
        // The notification id is derived from this work request's id.
        return ForegroundInfo(id.hashCode(), notification)
    }

    companion object {
        private const val KEY_PAYLOAD = "payload"
        private const val KEY_SOURCE = "source"
        private const val KEY_SENT_TIME = "sentTime"
        private const val KEY_DEADLINE = "deadline"
        private const val KEY_USER = "user"

        /**
         * Unique work name, for example recipient u1, call c9 and generation 2 give
         * incoming:u1:c9:2.
         */
        private fun name(payload: IncomingCallPushPayload): String =
            "incoming:${payload.recipientUserId}:${payload.callId}:${payload.invitationGeneration}"

        fun enqueue(
            context: Context,
            payload: IncomingCallPushPayload,
            data: Map<String, String>,
            sentTime: Long,
            deadline: Long,
        ) {
            // The work requires a network connection and is expedited, falling back to ordinary
            // work when the expedited quota is used up.
            val request = OneTimeWorkRequest.Builder(IncomingInvitationWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    Data.Builder()
                        .putString(KEY_PAYLOAD, JSONObject(data).toString())
                        .putString(KEY_USER, payload.recipientUserId)
                        .putString(KEY_SOURCE, payload.source)
                        .putLong(KEY_SENT_TIME, sentTime)
                        .putLong(KEY_DEADLINE, deadline)
                        .build()
                )
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // With KEEP, a duplicate push with the same name is ignored while earlier work is
            // still pending or running.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(name(payload), ExistingWorkPolicy.KEEP, request)
        }

        /**
         * Builds the same name as enqueue, so the payload must carry the same recipient, call id
         * and generation.
         */
        fun cancel(context: Context, payload: IncomingCallPushPayload) {
            WorkManager.getInstance(context).cancelUniqueWork(name(payload))
        }
    }
}
