/*
 * Checks how shares from other apps reach JS through the app's SharedContentModule, driven by
 * Host. A text share that launches the app becomes one SharedContentReceived event. Files that
 * arrive by a later intent produce no event. They wait for consumeInitialSharedContent, which
 * returns them once and then null. SharedFilesProvider plays the other app: a registered input
 * stream gives the photo's bytes, and its openFile throws for any uri, so "gone" cannot be read.
 */
package ru.talrilin.messenger.share

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import javax.imageio.ImageIO

/** Test-only: another app's files offered through a share; only "photo" (its bytes registered below) can be read. */
class SharedFilesProvider : ContentProvider() {
  override fun onCreate() = true
  /**
   * Only the "photo" path segment has a type; "gone" gets null.
   */
  override fun getType(uri: Uri) = if (uri.lastPathSegment == "photo") "image/png" else null
  /**
   * Projection, selection and uri are ignored: every uri reports one row with the same display
   * name, which the photo attachment is expected to carry.
   */
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Фото.png")) }
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException(uri.toString())
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SharedContentTest {
  private val host = Host()

  @Test
  fun sharedTextReachesTheRunningAppAsAnEvent() {
    // The text is padded with spaces; the event is expected to carry it trimmed, "  ссылка  " →
    // "ссылка".
    host.start().activity(JSONObject().put("action", Intent.ACTION_SEND).put("extras", JSONObject().put(Intent.EXTRA_TEXT, "  ссылка  ")))
    // single() fails the test if the event was emitted zero times or more than once.
    val event = JSONObject(Host.json(host.context.eventsNamed("SharedContentReceived").single()))
    assertEquals("ссылка", event.getString("text"))
    // No EXTRA_STREAM was given, so the attachment list is empty rather than missing.
    assertEquals(0, event.getJSONArray("attachments").length())
    assertEquals("android_share_intent", event.getString("source"))
    assertFalse(event.has("errors"))
    // Delivered, so nothing waits for the initial read.
    assertEquals("resolve: null", host.call("SharedContentModule.consumeInitialSharedContent"))
  }

  @Test
  fun filesSharedBeforeJsListensWaitForTheInitialRead() {
    host.start().activity(JSONObject())
    Robolectric.setupContentProvider(SharedFilesProvider::class.java, "shares")
    // A 3×2 RGB image encoded as PNG in memory; the width 3 and height 2 asserted later come from
    // decoding these bytes.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    shadowOf(host.app.contentResolver).registerInputStreamSupplier(Uri.parse("content://shares/photo")) { ByteArrayInputStream(png) }
    host.module("SharedContentModule").invalidate()
    // A plain launch carries nothing to share.
    assertEquals("resolve: null", host.call("SharedContentModule.consumeInitialSharedContent"))

    // Two streams: the first can be read, the second cannot.
    host.activity!!.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.parse("content://shares/photo"), Uri.parse("content://shares/gone"))))
    host.idle(0)
    // Idling the looper emits nothing; the shared files are held for the initial read instead.
    assertEquals(0, host.context.eventsNamed("SharedContentReceived").size)

    // The "resolve: " prefix is stripped so the rest parses as the payload JSON.
    val payload = JSONObject(host.call("SharedContentModule.consumeInitialSharedContent").removePrefix("resolve: "))
    val photo = payload.getJSONArray("attachments").getJSONObject(0)
    // Only the readable photo becomes an attachment; the unreadable uri is reported once under
    // "errors".
    assertEquals(1, payload.getJSONArray("attachments").length())
    assertEquals("content://shares/photo", photo.getString("uri"))
    assertEquals("Фото.png", photo.getString("name"))
    assertEquals("image/png", photo.getString("type"))
    assertEquals(3, photo.getInt("width"))
    assertEquals(2, photo.getInt("height"))
    assertEquals(true, photo.getBoolean("local_dimensions_verified"))
    assertEquals("[\"attachment_unreadable\"]", payload.getJSONArray("errors").toString())
    // A second read gets null: the held payload is handed out only once.
    assertEquals("resolve: null", host.call("SharedContentModule.consumeInitialSharedContent"))
  }
}
