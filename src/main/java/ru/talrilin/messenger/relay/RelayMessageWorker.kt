/*
 * Delivers pending relay records of kind message or badge through WorkManager, one unique job per
 * record. resume enqueues a job named by a hash of each record's inbox key, and doWork later finds
 * the record by that same hash and consumes it with RelayMessageConsumer. Two process-wide mutexes
 * keep scheduling passes and consumption running one at a time.
 */
package ru.talrilin.messenger.relay

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class RelayMessageWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The mutex lives in the companion, so at most one worker in the process consumes at a
        // time, even for different keys.
        consuming.withLock {
        try {
            // Read fresh on each run; a record already gone ends the job successfully.
            val record = RelayDeliveryRuntime.pending(applicationContext)
                .firstOrNull { key(it) == inputData.getString("key") }
                ?: return@withLock Result.success()
            val authority = RelayMessageAuthority(applicationContext)
            val client = RelayGatewayClient(authority, http)
            // Consumption starts only while the worker runs and a session exists; finishing checks
            // cancellation first.
            val outcome = RelayMessageConsumer(
                current = { currentRecord -> !isStopped && authority.session(currentRecord) != null },
                lookup = client::notificationState,
                finish = { record, count ->
                    ensureActive()
                    authority.finish(record, count) { !isStopped }
                },
            ).consume(record)
            // Keep retrying while the record is still pending.
            if (outcome == RelayMessageConsumer.Outcome.RETRY) {
                Result.retry()
            } else if (RelayDeliveryRuntime.pending(applicationContext).any { key(it) == key(record) }) {
                Result.retry()
            } else {
                Result.success()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not turned into a retry by the handler below.
            throw e
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so errors retry until the ninth run, whose error fails
            // the job.
            if (runAttemptCount < 8) Result.retry() else Result.failure()
        }
        }
    }

    companion object {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val scheduling = Mutex()
        private val consuming = Mutex()
        private val http = RelayGatewayHTTP()

        fun resume(context: Context) {
            val app = context.applicationContext
            scope.launch {
                scheduling.withLock {
                    // Any error, such as a record without payload or relay_kind, silently ends the
                    // rest of this pass.
                    runCatching {
                        RelayDeliveryRuntime.pending(app).forEach { record ->
                            if (record.getJSONObject("payload").getString("relay_kind") !in listOf("message", "badge")) return@forEach
                            val key = key(record)
                            // KEEP leaves an already queued job for the key untouched, so repeated
                            // resume calls never duplicate work.
                            WorkManager.getInstance(app).enqueueUniqueWork(
                                "relay-message:$key",
                                ExistingWorkPolicy.KEEP,
                                OneTimeWorkRequest.Builder(RelayMessageWorker::class.java)
                                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                                    .setInputData(Data.Builder().putString("key", key).build())
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                                    .build(),
                            )
                        }
                    }
                }
            }
        }

        /**
         * Always 64 lowercase hex characters; resume and doWork must derive it the same way or the
         * worker misses its record.
         */
        private fun key(record: JSONObject): String =
            MessageDigest.getInstance("SHA-256").digest(RelayDeliveryInbox.key(record).toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
