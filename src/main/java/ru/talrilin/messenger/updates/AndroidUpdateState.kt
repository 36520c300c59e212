/*
 * Holds a snapshot of the app's update check and install state and converts it into a React Native
 * map for the JavaScript side. The state is an immutable data class, so callers change it through
 * copy. toWritableMap is its only behaviour: it renames several fields to their JavaScript keys
 * and writes enum fields by their wireName.
 */
package ru.talrilin.messenger.updates

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

internal data class AndroidUpdateState(
  val channel: String,
  val selectedSource: UpdateSource? = null,
  val availability: UpdateAvailability = UpdateAvailability.IDLE,
  val urgency: String = "normal",
  val installedVersionName: String,
  val installedVersionCode: Long,
  val availableVersionName: String? = null,
  val availableVersionCode: Long? = null,
  val downloadSize: Long? = null,
  val failure: FailureCategory = FailureCategory.NONE,
  val failureMessage: String? = null,
  val lastSuccessfulCheckAt: Long? = null,
  val checkedSources: List<UpdateSource> = emptyList(),
  val knownSources: List<UpdateSource> = emptyList(),
  val progress: Double? = null,
  val installerPackage: String? = null,
  val certificateSha256: String? = null,
  val fallback: Boolean = false,
) {
  /**
   * Nullable fields other than selectedSource are left out of the map when null, so JavaScript
   * sees them as missing rather than null; selectedSource is always written, as null when unset.
   */
  fun toWritableMap(): WritableMap = Arguments.createMap().apply {
    putString("primaryChannel", channel)
    putString("selectedSource", selectedSource?.wireName)
    putString("availability", availability.wireName)
    putString("urgency", urgency)
    putString("currentVersionName", installedVersionName)
    // Long values go in as doubles because WritableMap has no long setter.
    putDouble("currentVersionCode", installedVersionCode.toDouble())
    availableVersionName?.let { putString("availableVersionName", it) }
    availableVersionCode?.let { putDouble("availableVersionCode", it.toDouble()) }
    downloadSize?.let { putDouble("downloadSize", it.toDouble()) }
    putString("failureCategory", failure.wireName)
    failureMessage?.let { putString("failureMessage", it) }
    lastSuccessfulCheckAt?.let { putDouble("lastSuccessfulCheckAt", it.toDouble()) }
    putArray("checkedSources", checkedSources.toWritableArray())
    putArray("availableSources", knownSources.toWritableArray())
    progress?.let { putDouble("progress", it) }
    installerPackage?.let { putString("installerOfRecord", it) }
    certificateSha256?.let { putString("signingCertificateSha256", it) }
    putBoolean("isFallback", fallback)
  }
}
