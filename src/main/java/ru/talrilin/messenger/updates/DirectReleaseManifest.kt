package ru.talrilin.messenger.updates

/**
 * Metadata attached to an APK published outside Google Play.
 */
data class DirectReleaseManifest(
  val packageName: String,
  val versionName: String,
  val versionCode: Long,
  val minimumSupportedVersionCode: Long,
  val mandatory: Boolean,
  val downloadUrl: String,
  val size: Long,
  val apkSha256: String,
  val signingCertificateSha256: String,
  val publishedAt: Long,
)
