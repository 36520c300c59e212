/*
 * Chooses a caller avatar URL from call JSON and downloads it as a downscaled bitmap.
 * callerAvatarUrl prefers the creator's participant record and otherwise takes the first labelled
 * participant who is not the recipient. resolveUrl accepts a URL only on the API base's scheme,
 * host and port with the user-photo path, so load fetches only that endpoint. load caps the body
 * at 5 MiB within a 5-second read deadline, checks dimensions, then decodes with a power-of-two
 * sample size.
 */
package ru.talrilin.messenger.calling

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONObject

object CallAvatarLoader {
  private const val MAX_BYTES = 5 * 1024 * 1024

  fun callerAvatarUrl(call: JSONObject, recipientUserId: String): String {
    val roomName = call.optString("room_name")
    // Room names that start with this case-insensitive bridge prefix get no avatar.
    if (Regex("^iskra[-_]?bridge[-_]", RegexOption.IGNORE_CASE).containsMatchIn(roomName)) return ""
    val participants = call.optJSONArray("participants") ?: return ""
    val records = buildList {
      // Entries that are not objects are skipped.
      for (index in 0 until participants.length()) participants.optJSONObject(index)?.let { add(it) }
    }
    val creatorId = call.optString("created_by").trim()
    // A creator match needs a non-empty created_by. Both branches require a display name or phone
    // hint.
    val selected = records.firstOrNull { creatorId.isNotEmpty() && it.optString("user_id").trim() == creatorId && it.hasLabel() }
      ?: records.firstOrNull { it.optString("user_id").trim() != recipientUserId.trim() && it.hasLabel() }
    return selected?.optString("avatar_url")?.trim().orEmpty()
  }

  private fun JSONObject.hasLabel(): Boolean = optString("display_name").trim().isNotEmpty() || optString("phone_hint").trim().isNotEmpty()

  fun resolveUrl(apiBaseUrl: String, avatarUrl: String): URL? = runCatching {
    if (avatarUrl.isBlank()) return null
    // The forced trailing slash makes relative paths resolve under the base instead of replacing
    // its last segment.
    val base = URL(apiBaseUrl.trim().trimEnd('/') + "/")
    val resolved = URL(base, avatarUrl.trim())
    val pathPattern = Regex("^/v1/users/[A-Za-z0-9_-]+/photo$")
    // Because matches tests the whole query, "v=12" passes and "v=12&x=1" fails.
    val queryPattern = Regex("v=[0-9]+")
    val query = resolved.query
    // URL.port is -1 when no port is given, so an explicit default port on only one side causes a
    // rejection.
    if (resolved.protocol in listOf("https", "http") &&
        resolved.protocol == base.protocol &&
        resolved.host.equals(base.host, ignoreCase = true) &&
        resolved.port == base.port &&
        resolved.userInfo == null &&
        resolved.ref == null &&
        resolved.path.matches(pathPattern) &&
        (query == null || queryPattern.matches(query))) resolved else null
  }.getOrNull()

  suspend fun load(apiBaseUrl: String, avatarUrl: String, targetPixels: Int): Bitmap? = withContext(Dispatchers.IO) {
    val url = resolveUrl(apiBaseUrl, avatarUrl) ?: return@withContext null
    val connection = (url.openConnection() as HttpURLConnection).apply {
      connectTimeout = 2_000
      readTimeout = 1_500
      // With redirects off, a redirect arrives as a non-200 code and is rejected rather than
      // followed.
      instanceFollowRedirects = false
      useCaches = false
      setRequestProperty("Accept", "image/*")
    }
    try {
      coroutineContext.ensureActive()
      // This deadline is checked only between reads, and each read can still block up to the read
      // timeout.
      val deadline = System.nanoTime() + 5_000_000_000L
      // An unknown length is -1 and passes this check; the read loop then enforces the size cap.
      if (connection.responseCode != HttpURLConnection.HTTP_OK || connection.contentLengthLong > MAX_BYTES) return@withContext null
      if (!connection.contentType.orEmpty().startsWith("image/", ignoreCase = true)) return@withContext null
      val bytes = connection.inputStream.use { source ->
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8_192)
        while (true) {
          coroutineContext.ensureActive(); if (System.nanoTime() >= deadline) return@withContext null
          val read = source.read(chunk); if (read == -1) break
          // The cap is checked before writing, so the buffer never exceeds MAX_BYTES.
          if (buffer.size() + read > MAX_BYTES) return@withContext null; buffer.write(chunk, 0, read)
        }
        buffer.toByteArray()
      }
      // This first pass decodes bounds only. Undecodable data leaves the dimensions out of range,
      // so it is rejected below.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      if (bounds.outWidth !in 1..8_192 || bounds.outHeight !in 1..8_192) return@withContext null
      val pixels = targetPixels.coerceIn(1, 512)
      bounds.inSampleSize = 1
      // For a 4000x3000 image with targetPixels 256, the limit is 512. The sample size goes 1, 2,
      // 4, 8, stopping at 8 because 500 ≤ 512.
      while (max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > pixels * 2) bounds.inSampleSize *= 2
      bounds.inJustDecodeBounds = false
      // This can still return null when the full decode fails.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    } catch (e: IOException) {
      null
    } catch (e: IllegalArgumentException) {
      null
    } finally {
      // Runs on every exit, including the early returns.
      connection.disconnect()
    }
  }
}
