/*
 * Sends requests to the relay gateway over OkHttp, rejecting any path, method, token and body
 * combination outside a fixed allowlist before a request is built. The suspending execute bridges
 * OkHttp's async callback into a coroutine, and cancelling the coroutine cancels the call. Only a
 * 200 response with a JSON content type has its body read, capped at 32768 bytes; other statuses
 * return an empty body. Errors surface as RelayGatewayFailure, whose flag is true only for I/O
 * errors that are not SSL errors.
 */
package ru.talrilin.messenger.relay

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class RelayGatewayHTTP : RelayGatewayTransport {
    /**
     * With no redirects and no retries, each request goes once and only to origin plus path, and
     * the whole call is bounded by five seconds.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    override suspend fun execute(
        origin: String,
        path: String,
        access: String?,
        body: String?,
        method: String
    ): RelayGatewayResponse {
        // Throws IllegalArgumentException before any network work when allowed rejects the
        // combination.
        require(allowed(path, method, access != null, body != null))
        // The limit counts UTF-8 bytes, not characters, so 20000 two-byte characters (40000 bytes)
        // are rejected.
        require((body?.toByteArray()?.size ?: 0) <= 32768)
        val request = Request.Builder()
            .url("$origin$path")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .apply {
                if (access != null) header("Authorization", "Bearer $access")
                // GET sends no body; every other method sends JSON, falling back to "{}" when body
                // is null.
                if (method != "GET") {
                    method(method, (body ?: "{}").toRequestBody("application/json".toMediaType()))
                }
            }
            .build()
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine also cancels the HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    // Skips resuming once the continuation is no longer active, such as after
                    // cancellation.
                    if (continuation.isActive) {
                        continuation.resumeWithException(RelayGatewayFailure(error !is SSLException))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val result: Result<RelayGatewayResponse> = try {
                        // use closes the response on every path, including when a failure is
                        // thrown inside.
                        Result.success(response.use {
                            when (it.code) {
                                200 -> {
                                    // Compares only the media type, ignoring case and anything
                                    // after ';', so "Application/JSON; charset=utf-8" passes.
                                    val isJson = it.header("Content-Type").orEmpty()
                                        .substringBefore(';').trim().equals("application/json", true)
                                    if (!isJson) throw RelayGatewayFailure(false)
                                    val stream = it.body?.byteStream() ?: throw RelayGatewayFailure(false)
                                    val output = ByteArrayOutputStream()
                                    val buffer = ByteArray(1024)
                                    while (true) {
                                        val read = stream.read(buffer)
                                        if (read < 0) break
                                        // Checked before writing, so the buffer never exceeds
                                        // 32768 bytes; a 32769-byte body fails on the chunk that
                                        // crosses the limit.
                                        if (output.size() + read > 32768) {
                                            throw RelayGatewayFailure(false)
                                        }
                                        output.write(buffer, 0, read)
                                    }
                                    RelayGatewayResponse(
                                        it.code,
                                        output.toString("UTF-8")
                                    )
                                }

                                else -> RelayGatewayResponse(it.code, "")
                            }
                        })
                    } catch (e: Exception) {
                        // A RelayGatewayFailure thrown above passes through unchanged; other
                        // exceptions are wrapped with the flag true only for non-SSL IOExceptions.
                        Result.failure(
                            if (e is RelayGatewayFailure) e
                            else RelayGatewayFailure(e is IOException && e !is SSLException)
                        )
                    }
                    if (continuation.isActive) continuation.resumeWith(result)
                }
            })
        }
    }

    companion object {
        /**
         * Matches a lowercase hex UUID after /v1/calls/, and the conference and conference-session
         * patterns reuse it by swapping that segment.
         */
        private val call =
            "/v1/calls/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
        private val conference =
            call.replace("/calls/", "/conferences/")
        /**
         * allowed uses Regex.matches, which must match the whole path, so query strings or extra
         * segments are rejected; for example "/v1/calls/<uuid>/answer" passes only as a POST with
         * a body and a bearer token.
         */
        private val conferenceSession =
            call.replace("/calls/", "/conference-sessions/")

        // Token refresh is the only unauthenticated request; everything else needs a bearer token
        // and must hit one of the listed endpoints with the expected method and body presence.
        fun allowed(path: String, method: String, bearer: Boolean, body: Boolean) =
            (path == "/v1/auth/refresh" && method == "POST" && !bearer && body) ||
                (bearer && ((method == "GET" && !body &&
                    (path in listOf("/v1/notifications/state", "/v1/calls/config") ||
                        Regex(call).matches(path) ||
                        Regex(conference).matches(path) ||
                        Regex(conferenceSession).matches(path))) ||
                    (method == "POST" && body &&
                        (Regex("$call/(answer|decline|device/leave)").matches(path) ||
                            Regex("$conference/join").matches(path) ||
                            Regex("$conferenceSession/(dismiss|leave)").matches(path))) ||
                    (method == "PUT" && body &&
                        (Regex("$call/device/participant").matches(path) ||
                            Regex("$conferenceSession/participant").matches(path)))))
    }
}
