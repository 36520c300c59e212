/*
 * Runs in-app updates through the Play Core AppUpdateManager and reports each outcome as an
 * UpdateCheckResult. check and resume ask Play for update info, then store the info and the
 * candidate built from it in cachedInfo and cachedCandidate. begin reuses that stored info, so it
 * can only start a flow after a successful check or resume. Download progress, cancellation and
 * install failures arrive asynchronously through a listener that is registered at construction and
 * removed in dispose.
 */
package ru.talrilin.messenger.updates

import android.app.Activity
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallErrorCode
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import ru.talrilin.messenger.BuildConfig

/**
 * Google Play implementation of [StoreUpdateClient].
 */
internal class PlayStoreUpdateClient(
  private val context: ReactApplicationContext,
  private val onProgress: (Double, Boolean) -> Unit,
  private val onResult: (UpdateCheckResult) -> Unit,
) : StoreUpdateClient {
  override val source = UpdateSource.PLAY

  private val manager: AppUpdateManager = AppUpdateManagerFactory.create(context)
  /**
   * Holds the last info from Play; begin fails with INTERNAL while this is still null.
   */
  private var cachedInfo: AppUpdateInfo? = null
  /**
   * Attached to every later result, including the results from the listener and from
   * handleActivityResult.
   */
  private var cachedCandidate: UpdateCandidate? = null

  private val listener = InstallStateUpdatedListener { state ->
    when (state.installStatus()) {
      InstallStatus.DOWNLOADING -> {
        val total = state.totalBytesToDownload()
        // Reports the downloaded fraction, so 5,000,000 of 20,000,000 bytes gives 0.25. An unknown
        // total of 0 reports 0.0 instead of dividing by zero.
        val progress = if (total > 0) state.bytesDownloaded().toDouble() / total else 0.0
        onProgress(progress, false)
      }

      // The second argument marks the download as finished and ready for complete.
      InstallStatus.DOWNLOADED -> onProgress(1.0, true)
      InstallStatus.CANCELED -> onResult(UpdateCheckResult(candidate = cachedCandidate, failure = FailureCategory.USER_CANCELLED, message = "PLAY_UPDATE_CANCELLED"))
      InstallStatus.FAILED -> onResult(UpdateCheckResult(candidate = cachedCandidate, failure = FailureCategory.RETRYABLE, message = "PLAY_UPDATE_FAILED_${state.installErrorCode()}"))
    }
  }

  init {
    manager.registerListener(listener)
  }

  override fun check(catalog: AndroidReleaseCatalog?, callback: (UpdateCheckResult) -> Unit) {
    manager.appUpdateInfo
      .addOnSuccessListener { info ->
        cachedInfo = info
        val candidate = candidateFrom(info, catalog)
        cachedCandidate = candidate
        when (info.updateAvailability()) {
          UpdateAvailability.UPDATE_AVAILABLE -> callback(UpdateCheckResult(candidate = candidate))
          UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> callback(UpdateCheckResult(candidate = candidate, inProgress = true))
          else -> callback(UpdateCheckResult())
        }
      }
      .addOnFailureListener { callback(classifyFailure(it)) }
  }

  override fun resume(callback: (UpdateCheckResult) -> Unit) {
    manager.appUpdateInfo
      .addOnSuccessListener { info ->
        cachedInfo = info
        // Keeps the candidate from an earlier check, because that one carries catalog data.
        // Without it, the candidate is rebuilt from Play info alone.
        cachedCandidate = cachedCandidate ?: candidateFrom(info, null)
        when {
          // A finished download is tested first, so it takes precedence over every other state.
          info.installStatus() == InstallStatus.DOWNLOADED -> callback(UpdateCheckResult(candidate = cachedCandidate, downloaded = true))
          // An update flow that the app started and that is still running is relaunched as
          // IMMEDIATE on the current activity.
          info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
            val activity = context.currentActivity ?: run {
              callback(UpdateCheckResult(candidate = cachedCandidate, failure = FailureCategory.RETRYABLE, message = "PLAY_UPDATE_ACTIVITY_UNAVAILABLE"))
              return@addOnSuccessListener
            }
            // If startUpdateFlowForResult throws, the update counts as not resumed, the same as a
            // false return.
            val resumed = runCatching {
              manager.startUpdateFlowForResult(info, activity, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), REQUEST_CODE)
            }.getOrDefault(false)
            callback(if (resumed) UpdateCheckResult(candidate = cachedCandidate, inProgress = true) else UpdateCheckResult(candidate = cachedCandidate, failure = FailureCategory.RETRYABLE, message = "PLAY_UPDATE_RESUME_FAILED"))
          }

          info.installStatus() in IN_PROGRESS_INSTALL_STATUSES -> callback(UpdateCheckResult(candidate = cachedCandidate, inProgress = true))
          else -> callback(UpdateCheckResult())
        }
      }
      .addOnFailureListener { callback(UpdateCheckResult()) }
  }

  override fun begin(
    candidate: UpdateCandidate,
    immediate: Boolean,
    allowMetered: Boolean,
    callback: (FailureCategory?) -> Unit,
  ) {
    // An activity and info from a prior check or resume are both required; if either is missing,
    // the call fails with INTERNAL before any flow starts.
    val activity = context.currentActivity
    val info = cachedInfo
    if (activity == null || info == null) {
      callback(FailureCategory.INTERNAL)
      return
    }
    cachedCandidate = candidate
    // An immediate request falls back to FLEXIBLE when Play does not allow IMMEDIATE for this
    // info.
    val type = if (immediate && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
    val started = runCatching {
      manager.startUpdateFlowForResult(info, activity, AppUpdateOptions.newBuilder(type).build(), REQUEST_CODE)
    }
    // Success only means the flow was launched; the real outcome arrives later through
    // handleActivityResult and the listener.
    callback(if (started.getOrDefault(false)) null else FailureCategory.INTERNAL)
  }

  override fun handleActivityResult(requestCode: Int, resultCode: Int): UpdateCheckResult? {
    if (requestCode != REQUEST_CODE) return null
    return when (resultCode) {
      // RESULT_OK means the user accepted, but the update is still running, so it is reported as
      // in progress.
      Activity.RESULT_OK -> UpdateCheckResult(candidate = cachedCandidate, inProgress = true)
      Activity.RESULT_CANCELED -> UpdateCheckResult(candidate = cachedCandidate, failure = FailureCategory.USER_CANCELLED, message = "PLAY_UPDATE_CANCELLED")
      else -> UpdateCheckResult(candidate = cachedCandidate, failure = FailureCategory.RETRYABLE, message = "PLAY_UPDATE_RESULT_$resultCode")
    }
  }

  override fun complete(callback: (FailureCategory?) -> Unit) {
    // Installs a downloaded update; on failure, only the category from classifyFailure is passed
    // on.
    manager.completeUpdate()
      .addOnSuccessListener { callback(null) }
      .addOnFailureListener { callback(classifyFailure(it).failure) }
  }

  override fun dispose() {
    manager.unregisterListener(listener)
  }

  /**
   * Maps Play Core install error codes (-3 API not available, -10 app not
   * owned, -9 Play Store not found) to permanent failures; anything else is
   * retryable.
   */
  private fun classifyFailure(throwable: Throwable): UpdateCheckResult =
    when ((throwable as? InstallException)?.errorCode) {
      // Only these three set hardUnavailable. Anything else, including a throwable that is not an
      // InstallException, reports its simple class name as the message.
      InstallErrorCode.ERROR_API_NOT_AVAILABLE -> UpdateCheckResult(failure = FailureCategory.API_UNAVAILABLE, hardUnavailable = true, message = "API_NOT_AVAILABLE")
      InstallErrorCode.ERROR_APP_NOT_OWNED -> UpdateCheckResult(failure = FailureCategory.APP_NOT_OWNED, hardUnavailable = true, message = "APP_NOT_OWNED")
      InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND -> UpdateCheckResult(failure = FailureCategory.STORE_MISSING, hardUnavailable = true, message = "PLAY_STORE_NOT_FOUND")
      else -> UpdateCheckResult(failure = FailureCategory.RETRYABLE, message = throwable::class.java.simpleName)
    }

  private fun candidateFrom(info: AppUpdateInfo, catalog: AndroidReleaseCatalog?): UpdateCandidate? {
    val versionCode = info.availableVersionCode().toLong()
    // Only newer releases of this package are offered.
    if (info.packageName() != BuildConfig.APPLICATION_ID || versionCode <= BuildConfig.VERSION_CODE) return null
    // This is true only when the catalog describes the exact version Play offers, which also means
    // catalog is not null where the !! below uses it.
    val sameRelease = catalog?.versionCode == versionCode
    // Example: installed 100, Play and catalog both at 120, catalog minimum 110. The update is
    // mandatory even at Play priority 2. If Play offered 121 instead, it would need priority 4 or
    // 5.
    val mandatory = info.updatePriority() >= 4 ||
      (sameRelease && (catalog?.critical == true || BuildConfig.VERSION_CODE < catalog!!.minimumSupportedVersionCode))
    // The catalog's version name is used only for the same release; otherwise the name is the
    // version code as text, such as "121".
    val version = if (sameRelease) catalog?.versionName ?: versionCode.toString() else versionCode.toString()
    // The flag after mandatory also requires Play to allow IMMEDIATE. A download size of 0 or less
    // becomes null.
    return UpdateCandidate(source, version, versionCode, mandatory, mandatory && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE), info.totalBytesToDownload().takeIf { it > 0 })
  }

  companion object {
    /**
     * Passed to every startUpdateFlowForResult call and checked in handleActivityResult.
     */
    private const val REQUEST_CODE = 18_241
    private val IN_PROGRESS_INSTALL_STATUSES = setOf(
      InstallStatus.PENDING,
      InstallStatus.DOWNLOADING,
      InstallStatus.INSTALLING,
    )
  }
}
