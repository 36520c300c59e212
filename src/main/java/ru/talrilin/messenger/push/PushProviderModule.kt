/*
 * Bridges push-token handling to React Native. It reports whether Google and Huawei push services
 * can be used, fetches a token from either one, and stores the endpoint the JS side picks.
 * getToken queues each request in a PushTokenRequestRegistry, and requests run one at a time.
 * drainTokenRequests claims the next request and starts the provider's asynchronous fetch;
 * finishTokenRequest then settles the promise and drains again. Fetched tokens are recorded as
 * pending in PushTokenStore until setSelectedEndpoint adopts one. Cancelling the running request
 * marks it, and its result is then discarded.
 */
package ru.talrilin.messenger.push

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability

class PushProviderModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "PushProviderModule"

    /**
     * Used from bridge calls, Firebase task listeners and the HMS worker thread; the registry's
     * synchronized methods keep this shared state consistent.
     */
    private val tokenRequests = PushTokenRequestRegistry<PendingTokenRequest>()

    @ReactMethod
    fun getCapabilities(promise: Promise) {
        val result = Arguments.createMap()
        // FCM counts as available only when Play services reports SUCCESS; any other status gives
        // false.
        val gmsStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        result.putBoolean(
            "fcm",
            gmsStatus == ConnectionResult.SUCCESS,
        )
        // HMS also needs a non-empty AGConnect app id, because getHMSToken cannot ask for a token
        // without one.
        result.putBoolean(
            "hms",
            HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) ==
                ConnectionResult.SUCCESS &&
                hmsAppId().isNotEmpty(),
        )
        promise.resolve(result)
    }

    @ReactMethod
    fun getToken(provider: String, forceRefresh: Boolean, requestId: String, promise: Promise) {
        // The provider is checked before queuing, so the when in drainTokenRequests only ever sees
        // "fcm" or "hms".
        if (provider != "fcm" && provider != "hms") {
            promise.reject("unsupported_provider", "Unsupported push provider")
            return
        }

        val request = PendingTokenRequest(provider, forceRefresh, promise)
        // begin refuses a blank ID or one still registered. For example, a second getToken with
        // requestId "a" fails while "a" is queued or running.
        if (!tokenRequests.begin(requestId, request)) {
            promise.reject("duplicate_request", "Push token request ID is empty or already active")
            return
        }
        // If another request is running, claimNext returns null and this request waits until a
        // later finishTokenRequest or cancel drains it.
        drainTokenRequests()
    }

    private fun drainTokenRequests() {
        val next = tokenRequests.claimNext() ?: return
        when (next.value.provider) {
            "fcm" -> getFCMToken(next.requestId, next.value.forceRefresh)
            "hms" -> {
                // Turns off Firebase auto-init, so Firebase does not generate its own token while
                // HMS is in use.
                FirebaseMessaging.getInstance().setAutoInitEnabled(false)
                getHMSToken(next.requestId, next.value.forceRefresh)
            }
        }
    }

    private fun getFCMToken(requestId: String, forceRefresh: Boolean) {
        val messaging = FirebaseMessaging.getInstance()
        // Kept as a lambda so the same fetch can run at once, or after the old token has been
        // deleted.
        val requestWork = {
            messaging.token
                .addOnSuccessListener { token ->
                    finishTokenRequest(requestId) { pending ->
                        PushTokenStore.recordToken(context, "fcm", token)
                        // The token is stored as pending before the promise resolves, so
                        // consumePendingTokens can still return it later.
                        pending.promise.resolve(token)
                    }
                }
                .addOnFailureListener { error ->
                    finishTokenRequest(requestId) { pending ->
                        pending.promise.reject("fcm_token_failed", error)
                    }
                }
        }

        if (forceRefresh) {
            // addOnCompleteListener fires on success and on failure, so a failed delete still goes
            // on to fetch a token.
            messaging.deleteToken().addOnCompleteListener {
                // If the request was cancelled during the delete, the fetch is skipped.
                // finishTokenRequest then only frees the slot for the next request.
                if (tokenRequests.shouldContinue(requestId)) {
                    requestWork()
                } else {
                    finishTokenRequest(requestId)
                }
            }
        } else {
            requestWork()
        }
    }

    private fun getHMSToken(requestId: String, forceRefresh: Boolean) {
        // deleteToken and getToken are called synchronously here, so the HMS path runs on its own
        // thread instead of the caller's.
        Thread {
            try {
                val appId = hmsAppId()
                if (appId.isEmpty()) {
                    // Every exception in this block, this one included, ends in the catch below
                    // and rejects with hms_token_failed.
                    throw IllegalStateException("AGConnect client/app_id is missing")
                }

                val instance = HmsInstanceId.getInstance(context)
                if (forceRefresh) {
                    instance.deleteToken(appId, "HCM")
                }
                // Trimming makes a whitespace-only token count as empty.
                val token = instance.getToken(appId, "HCM").trim()
                if (token.isEmpty()) {
                    throw IllegalStateException("HMS returned an empty token")
                }

                finishTokenRequest(requestId) { pending ->
                    PushTokenStore.recordToken(context, "hms", token)
                    pending.promise.resolve(token)
                }
            } catch (error: Exception) {
                finishTokenRequest(requestId) { pending ->
                    pending.promise.reject("hms_token_failed", error)
                }
            }
        }.start()
    }

    // Always moves on to the next queued request, even if the action throws.
    private fun finishTokenRequest(
        requestId: String,
        action: (PendingTokenRequest) -> Unit = {},
    ) {
        // finish runs the action only when requestId is the running request and was not cancelled;
        // otherwise the result is dropped.
        try {
            tokenRequests.finish(requestId, action)
        } finally {
            drainTokenRequests()
        }
    }

    @ReactMethod
    fun cancelTokenAcquisition(requestId: String, promise: Promise) {
        // A queued request is removed outright. A running one is only flagged, so the drain below
        // starts nothing until its provider call returns.
        val canceled = tokenRequests.cancel(requestId)
        drainTokenRequests()
        // Resolves false for an unknown ID, such as one that has already finished.
        promise.resolve(canceled)
    }

    private fun hmsAppId(): String {
        return try {
            // Any failure reading the AGConnect config gives an empty id, which getCapabilities
            // and getHMSToken treat as HMS being unusable.
            AGConnectServicesConfig.fromContext(context).getString("client/app_id")?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    @ReactMethod
    fun setSelectedEndpoint(provider: String, token: String, promise: Promise) {
        if (provider != "fcm" && provider != "hms") {
            promise.reject("unsupported_provider", "Unsupported push provider")
            return
        }
        // Auto-init stays on only while FCM is the selected provider.
        FirebaseMessaging.getInstance().setAutoInitEnabled(provider == "fcm")
        PushTokenStore.select(context, provider, token)
        promise.resolve(true)
    }

    @ReactMethod
    fun getSelectedEndpoint(promise: Promise) {
        val selected = PushTokenStore.selected(context)
        // Null when either stored value is missing or empty.
        if (selected == null) {
            promise.resolve(null)
            return
        }

        val result = Arguments.createMap()
        result.putString("provider", selected.first)
        result.putString("token", selected.second)
        promise.resolve(result)
    }

    @ReactMethod
    fun consumePendingTokens(promise: Promise) {
        val result = Arguments.createMap()
        // The pending tokens are read, not removed. PushTokenStore.select drops a provider's
        // pending entry once that exact token is selected.
        PushTokenStore.pendingTokens(context).forEach { (provider, token) ->
            result.putString(provider, token)
        }
        promise.resolve(result)
    }

    @ReactMethod
    fun getDedupeOverflowCount(promise: Promise) {
        promise.resolve(PushEventDeduplicator.overflowCount(context))
    }

    @ReactMethod
    fun acknowledgeDedupeOverflowCount(reportedCount: Int, promise: Promise) {
        promise.resolve(PushEventDeduplicator.acknowledgeOverflow(context, reportedCount))
    }

    @ReactMethod
    fun clearState(promise: Promise) {
        // A provider call already in flight keeps running, but the registry marks it cancelled, so
        // its result is discarded.
        tokenRequests.clear()
        FirebaseMessaging.getInstance().setAutoInitEnabled(false)
        PushTokenStore.clear(context)
        PushEventDeduplicator.clear(context)
        promise.resolve(true)
    }

    private data class PendingTokenRequest(
        val provider: String,
        val forceRefresh: Boolean,
        val promise: Promise,
    )
}
