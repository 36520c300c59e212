/*
 * Holds at most one pending debug deep link taken from an intent, keeping it both in memory and in
 * private shared preferences so it outlives the process. captureIntent stores a matching URL and
 * pushes it to the registered module if there is one. registerModule replays the in-memory payload
 * to a module that attaches later. consume returns the pending payload, falling back to the
 * preferences copy, then clears both.
 */
package ru.talrilin.messenger.calling

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

object NativeDebugUrlStore {
    private const val logTag = "TalrilinNativeDebugUrlStore"
    private const val prefsName = "talrilin_native_debug_url_store"
    private const val urlKey = "pending_url"
    private const val receivedAtMsKey = "pending_received_at_ms"

    private var module: NativeCallSessionModule? = null
    private var pendingPayload: NativeDebugUrlPayload? = null

    fun registerModule(module: NativeCallSessionModule) {
        this.module = module
        // Replays the payload without clearing it, so it stays pending until consume is called.
        pendingPayload?.let(module::emitDebugUrl)
    }

    fun unregisterModule(module: NativeCallSessionModule) {
        // Only the module that is currently registered can unregister itself, so a stale module's
        // call leaves a newer registration in place.
        if (this.module === module) {
            this.module = null
        }
    }

    fun captureIntent(context: Context, intent: Intent?): Boolean {
        val url = intent?.dataString?.trim().orEmpty()
        if (!isDebugUrl(url)) {
            return false
        }
        val payload = NativeDebugUrlPayload(url)
        pendingPayload = payload
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(urlKey, payload.url)
            .putLong(receivedAtMsKey, payload.receivedAtMs.toLong())
            .apply()
        Log.d(logTag, "capture url=${payload.url} receivedAtMs=${payload.receivedAtMs}")
        module?.emitDebugUrl(payload)
        return true
    }

    fun consume(context: Context): NativeDebugUrlPayload? {
        val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // The in-memory payload wins over the stored one. A blank or absent stored URL yields
        // null, and a missing timestamp defaults to the current time.
        val effectivePayload = pendingPayload ?: preferences.getString(urlKey, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { NativeDebugUrlPayload(it, preferences.getLong(receivedAtMsKey, System.currentTimeMillis()).toDouble()) }
        // Memory and preferences are cleared whether or not anything was found, so a second call
        // returns null.
        pendingPayload = null
        preferences.edit()
            .remove(urlKey)
            .remove(receivedAtMsKey)
            .apply()
        effectivePayload?.let { Log.d(logTag, "consume url=${it.url} receivedAtMs=${it.receivedAtMs}") }
        return effectivePayload
    }

    private fun isDebugUrl(value: String): Boolean {
        if (value.isEmpty()) {
            return false
        }
        return runCatching {
            val uri = Uri.parse(value)
            uri.scheme == "talrilin" && (uri.host == "debug" || uri.path?.trim('/') == "debug")
        }.getOrDefault(false)
    }
}
