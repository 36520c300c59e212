/*
 * Checks two helpers under Robolectric. defaultForceSWCodecs picks the video codecs to force onto
 * software decoding from Build fields. talrilinFetchTLSFailure tells whether a throwable, or one
 * of its causes, is a TLS handshake failure. Each test feeds crafted inputs and asserts the exact
 * result.
 */
package com.livekit.reactnative.video

import android.os.Build
import expo.modules.fetch.talrilinFetchTLSFailure
import java.io.IOException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.util.ReflectionHelpers

/** The two helpers the app's patched libraries call. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LibraryHelpersTest {
  @Test
  fun softwareDecodingAddsVp8OnXiaomiAndMediatekBuilds() {
    // Sets one Build field by reflection, reads the codec list, then restores the old value in
    // finally, so later asserts and tests see the real Build even if the helper throws.
    fun on(field: String, value: String): List<String> {
      val before = ReflectionHelpers.getStaticField<String>(Build::class.java, field)
      ReflectionHelpers.setStaticField(Build::class.java, field, value)
      return try { defaultForceSWCodecs() } finally { ReflectionHelpers.setStaticField(Build::class.java, field, before) }
    }
    assertEquals(listOf("VP9"), defaultForceSWCodecs())
    assertEquals(listOf("VP8", "VP9"), on("BRAND", "POCO"))
    assertEquals(listOf("VP8", "VP9"), on("HARDWARE", "mt6789"))
    // A matching-looking value placed in BOARD alone is expected not to add VP8, unlike the same
    // value in HARDWARE.
    assertEquals(listOf("VP9"), on("BOARD", "smt6789"))
  }

  @Test
  fun fetchTlsFailureLooksFourCausesDeep() {
    // wrapped(n) nests the handshake exception under n IOExceptions. For example, wrapped(3) is
    // IOException(IOException(IOException(SSLHandshakeException))). The asserts pin the search
    // depth: three wrappers are found, four are missed.
    fun wrapped(depth: Int): Throwable = (1..depth).fold(SSLHandshakeException("pin") as Throwable) { cause, _ -> IOException(cause) }
    assertTrue(talrilinFetchTLSFailure(wrapped(0)))
    assertTrue(talrilinFetchTLSFailure(wrapped(3)))
    assertFalse(talrilinFetchTLSFailure(wrapped(4)))
    assertFalse(talrilinFetchTLSFailure(IOException(IllegalStateException())))
    assertFalse(talrilinFetchTLSFailure(null))
  }
}
