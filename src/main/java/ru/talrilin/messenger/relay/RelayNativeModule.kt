/*
 * Bridges the relay's native storage, delivery, conference-call and HTTPS control-channel
 * operations to React Native through promises. Most methods pass their work through safely, so any
 * exception reaches JavaScript as one generic rejection. Direct HTTP requests must match a fixed
 * list of method and path pairs against the manifest-configured origin. They are tracked by caller
 * id in the shared calls map so cancel and invalidate can abort them. Conference requests run on
 * callScope, which invalidate cancels along with the open HTTP calls.
 */
package ru.talrilin.messenger.relay

import android.content.pm.PackageManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Explicit, bounded Android boundary for push relay's TLS-only control channel. */
class RelayNativeModule(val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * SupervisorJob keeps one failed callRequest coroutine from cancelling the others, and
   * Dispatchers.IO keeps those requests off the bridge thread.
   */
  private val callScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * In-flight HTTP calls keyed by the JavaScript-supplied id; request caps the map at 8 entries
   * and refuses an id already present.
   */
  private val calls = ConcurrentHashMap<String, Call>()
  override fun getName(): String = "TalrilinRelayModule"

  /**
   * Redirects and retries are off, so a response can never move a request away from the configured
   * origin, and each call is limited to 5 seconds in total.
   */
  private val client = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .callTimeout(5, TimeUnit.SECONDS)
    .build()

  /**
   * Returns an empty string when the metadata entry is missing, and throws when the value is not a
   * bare https scheme-and-host. A trailing slash gives a non-empty raw path and is rejected, which
   * matters because request appends paths starting with a slash directly to this value.
   */
  private fun origin(): String {
    val metadata = context.packageManager.getApplicationInfo(
      context.packageName,
      PackageManager.GET_META_DATA,
    ).metaData
    val value = metadata?.getString("ru.talrilin.PUSH_RELAY_ORIGIN").orEmpty()
    if (value.isEmpty()) return ""
    val url = URI(value)
    require(
      url.scheme == "https" &&
        !url.host.isNullOrEmpty() &&
        url.rawUserInfo == null &&
        url.rawPath.isNullOrEmpty() &&
        url.rawQuery == null &&
        url.rawFragment == null
    )
    return value
  }

  /**
   * Resolves with whatever the block returns, including null, and turns any Exception into the
   * same fixed code and message so no error detail reaches JavaScript.
   */
  private inline fun safely(promise: Promise, operation: () -> Any?) {
    try {
      promise.resolve(operation())
    } catch (error: Exception) {
      promise.reject("relay_unavailable", "Relay operation unavailable")
    }
  }

  @ReactMethod
  fun configuration(promise: Promise) {
    safely(promise) {
      Arguments.createMap().apply {
        putString("origin", origin())
        // Reported as false no matter what origin() returns.
        putBoolean("deliveryReady", false)
      }
    }
  }

  @ReactMethod
  fun snapshot(promise: Promise) {
    safely(promise) { RelayVault.snapshot(context) }
  }

  @ReactMethod
  fun compareAndSwap(revision: Double, epoch: Double, state: String, promise: Promise) {
    safely(promise) { RelayVault.compareAndSwap(context, revision, epoch, state) }
  }

  @ReactMethod
  fun invalidateBinding(promise: Promise) {
    safely(promise) {
      RelayVault.invalidate(context)
      true
    }
  }

  @ReactMethod
  fun receipt(id: String, promise: Promise) {
    safely(promise) { RelayVault.receipt(context, id) }
  }

  @ReactMethod
  fun rememberReceipt(payload: String, promise: Promise) {
    safely(promise) {
      // The limit is measured in encoded bytes rather than characters and is checked before any
      // JSON parsing.
      require(payload.toByteArray().size <= 8_192)
      val json = JSONObject(payload)
      // Each top-level key is paired with its optString value, so non-string values are passed on
      // in their string form.
      RelayVault.rememberReceipt(context, json.keys().asSequence().associateWith(json::optString))
    }
  }

  @ReactMethod
  fun captureDelivery(payload: String, promise: Promise) {
    safely(promise) {
      require(payload.toByteArray().size <= 8_192)
      RelayDeliveryRuntime.capture(context, JSONObject(payload))
    }
  }

  @ReactMethod
  fun pendingDeliveries(promise: Promise) {
    safely(promise) { JSONArray(RelayDeliveryRuntime.pending(context)).toString() }
  }

  @ReactMethod
  fun isDeliveryCurrent(record: String, promise: Promise) {
    safely(promise) {
      require(record.toByteArray().size <= 8_192)
      RelayDeliveryRuntime.isCurrent(context, JSONObject(record))
    }
  }

  @ReactMethod
  fun claimDelivery(record: String, promise: Promise) {
    safely(promise) {
      require(record.toByteArray().size <= 8_192)
      RelayDeliveryRuntime.claim(context, JSONObject(record))
    }
  }

  @ReactMethod
  fun pendingConferenceInput(promise: Promise) {
    // Resolves null when the runtime has no pending input.
    safely(promise) { RelayCallRuntime.pendingInput(context)?.toString() }
  }

  @ReactMethod
  fun callMetadata(id: String, promise: Promise) {
    safely(promise) { RelayCallRuntime.metadata(context, id)?.toString() }
  }

  @ReactMethod
  fun callCurrent(id: String, promise: Promise) {
    // True only when the runtime allows the id and the store also reports it as a relay call.
    safely(promise) { RelayCallRuntime.allowed(context, id) && RelayCallStore.isRelay(id) }
  }

  @ReactMethod
  fun callRequest(id: String, operation: String, input: String, promise: Promise) {
    // This method does not use safely because the work is asynchronous, so every outcome has to
    // settle the promise inside the coroutine.
    callScope.launch {
      try {
        require(input.toByteArray().size <= 1_024)
        promise.resolve(RelayCallRuntime.request(context, id, operation, JSONObject(input)).toString())
      } catch (error: CancellationException) {
        throw error
      } catch (required: RelayConferenceInputRequired) {
        RelayCallRuntime.openInput(context, id)
        promise.reject("relay_conference_${required.reason}", "Conference input required")
      } catch (error: Exception) {
        // An IllegalStateException or a retryable gateway failure is reported as retry. A
        // stale-authority failure also counts as retry while the id is still allowed. Anything
        // else, including the IllegalArgumentException from the size check above, is reported as
        // stale.
        val retry = error is IllegalStateException ||
          error is RelayGatewayFailure && (
            error.retryable ||
              error.staleAuthority && RelayCallRuntime.allowed(context, id)
          )
        promise.reject(if (retry) "relay_call_retry" else "relay_call_stale", "Call unavailable for this login")
      }
    }
  }

  @ReactMethod
  fun cancel(id: String) {
    // An unknown id does nothing. A cancelled call normally ends in onFailure, which then removes
    // it and rejects.
    calls[id]?.cancel()
  }

  @ReactMethod
  fun request(
    id: String,
    path: String,
    method: String,
    body: String?,
    credential: String?,
    promise: Promise,
  ) {
    try {
      val configuredOrigin = origin()
      // An unconfigured origin or an id outside 1 to 64 characters fails here and is rejected
      // synchronously by the outer catch.
      require(configuredOrigin.isNotEmpty() && id.length in 1..64)
      require(
        (
          method == "GET" &&
            path == "/v1/relay/capabilities" &&
            body == null &&
            credential == null
        ) ||
          (
            method == "POST" &&
              path in setOf(
                "/v1/relay/installations/challenges",
                "/v1/relay/installations/complete",
                "/v1/relay/installations/current",
                "/v1/relay/installations/voip",
                "/v1/relay/bindings",
                "/v1/relay/bindings/revoke",
              ) &&
              body != null
          ),
      )
      require((body?.toByteArray()?.size ?: 0) <= 16_384)
      // The credential must be exactly 43 characters from the URL-safe base64 alphabet, with the
      // last character taken from the narrower listed set.
      credential?.let { require(it.matches(Regex("[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]"))) }
      val builder = Request.Builder().url("$configuredOrigin$path")
        .header("Accept", "application/json")
      credential?.let { builder.header("Authorization", "Bearer $it") }
      if (method == "POST") {
        // The non-null assertion holds because the allowlist check requires a body for every POST.
        builder.post(body!!.toRequestBody("application/json".toMediaType()))
      }
      val call = client.newCall(builder.build())
      // Locking makes the size check and the insertion one atomic step. For example, a ninth
      // concurrent request or a reused live id throws here before anything is enqueued.
      synchronized(calls) {
        require(calls.size < 8 && calls.putIfAbsent(id, call) == null)
      }
      call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          // The two-argument remove deletes the entry only while it still maps to this call.
          calls.remove(id, call)
          promise.reject("relay_unavailable", "Relay operation unavailable")
        }

        override fun onResponse(call: Call, response: Response) {
          try {
            response.use {
              val stream = response.body?.byteStream() ?: throw IOException()
              val output = ByteArrayOutputStream()
              val buffer = ByteArray(1024)
              while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // For example, 16,000 bytes already buffered plus a 1,024-byte read gives 17,024,
                // which exceeds 16,384 and rejects the whole response.
                require(output.size() + read <= 16_384)
                output.write(buffer, 0, read)
              }
              promise.resolve(
                Arguments.createMap().apply {
                  // Any HTTP status, including errors, resolves, so the caller must inspect the
                  // status itself.
                  putInt("status", response.code)
                  putString("body", output.toString("UTF-8"))
                  putString("contentType", response.header("Content-Type").orEmpty())
                }
              )
            }
          } catch (error: Exception) {
            promise.reject("relay_unavailable", "Relay operation unavailable")
          } finally {
            // This runs on success and on failure, so the id becomes reusable once the response is
            // settled.
            calls.remove(id, call)
          }
        }
      })
    } catch (error: Exception) {
      promise.reject("relay_unavailable", "Relay operation unavailable")
    }
  }

  /**
   * Stops conference coroutines and aborts open HTTP calls before the base class tears the module
   * down.
   */
  override fun invalidate() {
    callScope.cancel()
    calls.values.forEach { it.cancel() }
    calls.clear()
    super.invalidate()
  }
}
