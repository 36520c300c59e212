/*
 * Runs a WorkManager job that keeps presenting an incoming relay call while the gateway still
 * reports it as ringing, and removes it once it is no longer ringing. doWork turns its input key
 * into a call id in RelayCallStore, or registers a new one from a pending delivery. It then polls
 * the gateway every three seconds for up to 125 seconds. Once the loop ends, any stored entry not
 * in an "answering" or "joined" phase is removed and its presentation is cleared. resume
 * reconciles the store at startup and enqueues one unique job per pending call invite or retained
 * entry.
 */
package ru.talrilin.messenger.relay

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import ru.talrilin.messenger.calling.BackgroundCallHost

class RelayCallWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val appContext = applicationContext
        // With background calling disabled, the job succeeds without touching the store, so it is
        // not retried.
        if (!BackgroundCallHost.enabled(appContext)) return@withContext Result.success()
        val inputKey = inputData.getString(KEY_INPUT)
        // The input is used directly as the call id only when RelayCallStore.isRelay accepts it.
        // Otherwise it is treated as a hashed delivery key and matched below.
        val requested = inputKey?.takeIf(RelayCallStore::isRelay)
        var registered = requested
        try {
            if (registered == null) {
                registered = RelayCallStore.find(appContext) { record ->
                    key(record) == inputKey
                }
            }
            if (registered == null) {
                val pending = RelayDeliveryRuntime.pending(appContext)
                    .firstOrNull { key(it) == inputKey }
                    ?: return@withContext Result.success()
                val call = RelayCallRuntime.lookup(appContext, pending)
                // A pending delivery that is no longer ringing is claimed and not registered, so
                // resume will not enqueue it again.
                if (!RelayCallPolicy.ringing(pending, call)) {
                    RelayDeliveryRuntime.claim(appContext, pending)
                    return@withContext Result.success()
                }
                // A null result from register means the call could not be stored yet, so
                // WorkManager retries later.
                registered = RelayCallStore.register(appContext, pending, call)
                    ?: return@withContext Result.retry()
            }
            val callId = registered

            // Keep presenting the call while the gateway still reports it ringing.
            withTimeoutOrNull(125_000) {
                var record: JSONObject? = null
                var lastFailure: RelayGatewayFailure? = null
                while (true) {
                    if (lastFailure != null) {
                        // A non-retryable failure ends the call unless it is a stale-authority
                        // failure on a record that RelayDeliveryRuntime still reports as current.
                        // A stale-authority failure before any record has been read also ends it,
                        // because null != false is true.
                        if (!lastFailure.retryable &&
                            (!lastFailure.staleAuthority || record?.let { latest ->
                                !RelayDeliveryRuntime.isCurrent(appContext, latest)
                            } != false)
                        ) {
                            RelayCallStore.remove(appContext, callId)
                            return@withTimeoutOrNull
                        }
                        // Waits two seconds before the next request after a failure that keeps the
                        // call alive.
                        delay(2_000)
                        lastFailure = null
                    }
                    if (isStopped) return@withTimeoutOrNull
                    val current = RelayCallStore.read(appContext, callId) ?: return@withTimeoutOrNull
                    // Once the user is answering, polling stops and the entry is kept for the
                    // answer flow.
                    if (current.getString("phase") == "answering") return@withTimeoutOrNull
                    record = current.getJSONObject("record")
                    val result = try {
                        RelayCallRuntime.request(appContext, callId, "get", JSONObject())
                    } catch (failure: RelayGatewayFailure) {
                        lastFailure = failure
                        continue
                    }
                    val call = result.getJSONObject("call")
                    // For a joined call, the entry is kept while the gateway shows the call as
                    // ringing or active and this device as joined. Otherwise it is dropped.
                    if (current.getString("phase") == "joined") {
                        if (call.optString("status") in listOf("ringing", "active") &&
                            call.optString("current_device_state") == "joined"
                        ) return@withTimeoutOrNull
                        RelayCallStore.remove(appContext, callId)
                        return@withTimeoutOrNull
                    }
                    // Polling also stops when the gateway's call belongs to a different invitation
                    // than the stored one.
                    if (!RelayCallPolicy.ringing(record, call) ||
                        !RelayCallPolicy.sameInvitation(current, call)
                    ) return@withTimeoutOrNull
                    // Presentation runs on the main thread and is repeated on every three-second
                    // poll.
                    withContext(Dispatchers.Main) {
                        RelayCallRuntime.present(appContext, callId)
                    }
                    delay(3_000)
                }
            }
            val remaining = RelayCallStore.read(appContext, callId)
            // This covers both the timeout and an early return. An entry that is missing or in any
            // other phase is removed and its presentation cleared.
            if (!listOf<String?>("answering", "joined").contains(remaining?.getString("phase"))) {
                RelayCallStore.remove(appContext, callId)
                withContext(Dispatchers.Main) {
                    RelayCallRuntime.clear(appContext, callId)
                }
            }
            Result.success()
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation of the job is not caught by the generic handler and
            // turned into a retry.
            throw cancelled
        } catch (failure: RelayGatewayFailure) {
            val pending = RelayDeliveryRuntime.pending(appContext).firstOrNull { key(it) == inputKey }
            // runAttemptCount starts at 0, so a gateway failure is retried at most eight times. A
            // stale-authority failure is retried only while its delivery is still pending.
            if ((failure.retryable || (failure.staleAuthority && pending != null)) && runAttemptCount < 8) {
                return@withContext Result.retry()
            }
            // Once retries are exhausted, a registered call is removed and cleared. An
            // unregistered delivery is claimed so that it is not picked up again.
            if (registered != null) {
                RelayCallStore.remove(appContext, registered)
                withContext(Dispatchers.Main) {
                    RelayCallRuntime.clear(appContext, registered)
                }
            } else RelayDeliveryRuntime.pending(appContext)
                .firstOrNull { key(it) == inputKey }
                ?.let { RelayDeliveryRuntime.claim(appContext, it) }
            Result.success()
        } catch (_: Exception) {
            // Any other error gets the same eight-retry limit, then the job fails.
            if (runAttemptCount < 8) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val KEY_INPUT = "key"
        /**
         * SupervisorJob keeps one failed resume launch from cancelling the scope for later
         * launches.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Hex SHA-256 of the delivery inbox key of a record.
        fun key(record: JSONObject): String = MessageDigest.getInstance("SHA-256")
            .digest(RelayDeliveryInbox.key(record).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        /**
         * Does its work in the background and returns at once. runCatching discards any error
         * raised during reconciliation or enqueueing.
         */
        fun resume(context: Context) {
            val appContext = context.applicationContext
            scope.launch {
                runCatching {
                    // Call ids reported as missing lose their presentation. Retained ones are
                    // passed on as input keys below.
                    val (missing, retained) = RelayCallStore.reconcile(appContext)
                    withContext(Dispatchers.Main) {
                        missing.forEach { callId ->
                            RelayCallRuntime.clear(appContext, callId)
                        }
                    }
                    if (!BackgroundCallHost.enabled(appContext)) return@runCatching
                    val inviteKeys = RelayDeliveryRuntime.pending(appContext)
                        .filter { transition ->
                            val payload = transition.getJSONObject("payload")
                            // Only call transitions of kind audio, video or conference are treated
                            // as invites.
                            payload.optString("relay_kind") == "call" &&
                                payload.optString("relay_call_kind") in listOf(
                                    "audio",
                                    "video",
                                    "conference"
                                )
                        }
                        .map(::key)
                    (inviteKeys + retained).forEach { callKey ->
                        val request = OneTimeWorkRequest.Builder(RelayCallWorker::class.java)
                            .setInputData(Data.Builder().putString(KEY_INPUT, callKey).build())
                            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                            .apply {
                                // From API 31 on, the request is expedited and runs as normal work
                                // when the expedited quota is used up.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                }
                            }
                            .build()
                        // The KEEP policy leaves an existing job for the same key in place, so
                        // repeated resume calls do not restart a running poll.
                        WorkManager.getInstance(appContext).enqueueUniqueWork(
                            "relay-call:$callKey",
                            ExistingWorkPolicy.KEEP,
                            request
                        )
                    }
                }
            }
        }
    }
}
