package ru.talrilin.messenger.share

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.FileNotFoundException
import java.util.UUID

/**
 * Holds at most one shared payload that JS has not received yet. A newer share replaces one that
 * was never delivered.
 */
object SharedContentStore {
  private const val logTag = "TalrilinSharedContentStore"
  private var module: SharedContentModule? = null
  private var pendingPayload: SharedContentPayload? = null

  fun registerModule(module: SharedContentModule) {
    this.module = module
    // Replays a share captured before the module registered. It stays pending until consumed,
    // because JS may not be listening yet.
    pendingPayload?.let(module::emitSharedContent)
  }

  fun unregisterModule(module: SharedContentModule) {
    // A stale module unregistering after a newer one registered leaves the newer one attached.
    if (this.module === module) {
      this.module = null
    }
  }

  fun captureIntent(context: Context, intent: Intent?): SharedContentPayload? {
    if (intent == null) return null
    if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return null
    val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { it.isNotEmpty() }
    val uris = streamUris(intent)
    if (text == null && uris.isEmpty()) return null

    val attachments = mutableListOf<SharedContentAttachment>()
    val errors = mutableListOf<String>()
    uris.forEach { uri ->
      try {
        attachments.add(readAttachment(context, uri, intent.type))
      } catch (error: Exception) {
        // An attachment that cannot be read is reported to JS instead of failing the whole share.
        Log.w(logTag, "unable to read shared attachment", error)
        errors.add("attachment_unreadable")
      }
    }
    val payload = SharedContentPayload(
      id = UUID.randomUUID().toString(),
      text = text,
      attachments = attachments,
      receivedAt = System.currentTimeMillis().toDouble(),
      errors = errors,
    )
    // Kept for consumeInitialPayload only when no running module took it.
    pendingPayload = if (module?.emitSharedContent(payload) == true) null else payload
    return payload
  }

  fun consumeInitialPayload(): SharedContentPayload? {
    val payload = pendingPayload
    pendingPayload = null
    return payload
  }

  @Suppress("DEPRECATION")
  private fun streamUris(intent: Intent): List<Uri> =
    if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
      intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.filterNotNull().orEmpty()
    } else {
      listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

  private fun readAttachment(context: Context, uri: Uri, intentType: String?): SharedContentAttachment {
    val resolver = context.contentResolver
    val type = resolver.getType(uri) ?: intentType ?: "application/octet-stream"
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
      if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
    }?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "attachment"
    // Opening the stream proves the share grant lets the app read it; images are measured from
    // their header only.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    val stream = resolver.openInputStream(uri) ?: throw FileNotFoundException("cannot open $uri")
    stream.use {
      if (type.startsWith("image/")) {
        BitmapFactory.decodeStream(it, null, bounds)
      }
    }
    return SharedContentAttachment(
      uri = uri.toString(),
      name = name,
      type = type,
      width = bounds.outWidth.takeIf { it > 0 },
      height = bounds.outHeight.takeIf { it > 0 },
    )
  }
}
