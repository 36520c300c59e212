/*
 * Keeps call diagnostic batches in a journal file outside backups and uploads them in the
 * background. enqueue stores a batch only for the current request scope and then starts resume.
 * resume runs under one mutex on an IO scope, trims or drops each pending batch according to the
 * server's reliability config, posts it and then acknowledges it. The journal object is created
 * once and shared by both paths.
 */
package ru.talrilin.messenger.calling

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal object NativeCallDiagnosticDelivery {
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var journal: NativeCallDiagnosticJournal? = null

    /**
     * Builds the journal lazily under a lock; a failed write calls failWrite and rethrows, so the
     * old file content is kept.
     */
    @Synchronized private fun journal(context: Context): NativeCallDiagnosticJournal {
        journal?.let { return it }
        val atomicFile = AtomicFile(File(context.noBackupFilesDir, "call-diagnostics-v1.json"))
        return NativeCallDiagnosticJournal(
            read = { if (atomicFile.baseFile.exists()) atomicFile.openRead().bufferedReader().use { it.readText() } else null },
            write = { content -> val output = atomicFile.startWrite(); try { output.write(content.toByteArray()); atomicFile.finishWrite(output) } catch (error: Exception) { atomicFile.failWrite(output); throw error } },
        ).also { journal = it }
    }

    /**
     * Returns true without storing when the owner is no longer the current scope; otherwise it
     * returns add's result and starts delivery only when add returned true.
     */
    fun enqueue(context: Context, owner: NativeCallRequestScope, batch: JSONObject): Boolean =
        if (NativeCallApi(context).requestScope() != owner) true else journal(context).add(owner, batch).also { if (it) resume(context) }

    fun resume(context: Context) {
        scope.launch {
            mutex.withLock {
                // Failed deliveries stay in the journal and are retried on the next resume.
                try {
                    val api = NativeCallApi(context.applicationContext, 5000)
                    val owner = api.requestScope() ?: return@withLock
                    val pending = journal(context).pending(owner)
                    if (pending.isEmpty()) return@withLock
                    val reliability = api.readCallConfig(owner).reliability
                    for (batch in pending) {
                        // A scope change mid-loop stops delivery and leaves the remaining batches
                        // in the journal.
                        if (api.requestScope() != owner) break
                        // With no reliability config, or for a replayed batch while field
                        // diagnostics are off, the batch is acknowledged without posting.
                        if (reliability == null || (batch.optBoolean("replayed") && !reliability.fieldDiagnostics)) {
                            journal(context).acknowledge(batch)
                            continue
                        }
                        // Works on a copy so that removing events never changes the journaled
                        // batch.
                        val safe = JSONObject(batch.toString())
                        if (!reliability.fieldDiagnostics) {
                            val events = safe.getJSONArray("events")
                            // Walks backwards so each removal leaves the lower, unvisited indices
                            // in place.
                            for (index in events.length() - 1 downTo 0) {
                                if (events.getJSONObject(index).optString("event_type") == "incident_sample") events.remove(index)
                            }
                        }
                        if (safe.getJSONArray("events").length() == 0) {
                            journal(context).acknowledge(batch)
                            continue
                        }
                        // If the post throws, the catch ends this run before the acknowledge, so
                        // the batch is retried.
                        postDurableCallDiagnostic { api.postCallDiagnostics(owner, safe) }
                        journal(context).acknowledge(batch)
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
