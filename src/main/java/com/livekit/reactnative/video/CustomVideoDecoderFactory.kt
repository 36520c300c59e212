package com.livekit.reactnative.video

import android.os.Build
import java.util.Locale

/* Codecs that are decoded in software instead of by the device's
   hardware decoders. VP9 always; VP8 as well when any build identifier
   points to a Xiaomi/Redmi/Poco or MediaTek device. */
internal fun defaultForceSWCodecs(): List<String> {
  // Lowercasing with Locale.ROOT keeps the matching the same whatever the device locale is.
  val identifiers = listOf(
    Build.MANUFACTURER,
    Build.BRAND,
    Build.HARDWARE,
    Build.BOARD,
    Build.DEVICE,
    Build.PRODUCT,
  ).map { it.lowercase(Locale.ROOT) }
  // One matching identifier is enough. All checks are substring matches except "mt", which only
  // matches at the start of an identifier.
  val hasMemoryPressureProfile = identifiers.any { id ->
    "xiaomi" in id || "redmi" in id || "poco" in id || "mediatek" in id || id.startsWith("mt")
  }
  return if (hasMemoryPressureProfile) {
    listOf("VP8", "VP9")
  } else {
    listOf("VP9")
  }
}
