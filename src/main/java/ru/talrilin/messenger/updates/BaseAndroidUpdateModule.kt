/*
 * Bridges app update checks and installs to React Native, using store update clients and a primary
 * source supplied by a subclass. Every change to the single AndroidUpdateState goes through
 * updateState, which also emits an event while JS listeners are registered. A check first resumes
 * any pending client work. It then checks connectivity, loads the signed release catalog, queries
 * the primary client and may walk alternative clients, collecting candidates keyed by source.
 * beginUpdate and completeUpdate act on the source the state currently selects, so a check or
 * selectUpdateSource has to pick one first, and activity results flow back through reportResult.
 */
package ru.talrilin.messenger.updates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.security.MessageDigest
import ru.talrilin.messenger.BuildConfig

/**
 * Subclasses decide which clients exist and which one is primary; every client lookup here is by
 * UpdateSource, and firstOrNull returns the first client whose source matches.
 */
abstract class BaseAndroidUpdateModule(protected val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * getName returns this, so it is the name the module is registered under on the JS side.
   */
  companion object { const val NAME = "AndroidUpdateModule" }

  /**
   * Order matters: resume, activity-result routing and alternative checks all walk this list front
   * to back.
   */
  protected abstract val clients: List<StoreUpdateClient>
  /**
   * When this is null, every check resolves as IDLE without contacting any client.
   */
  protected abstract val primarySource: UpdateSource?

  private val preferences = context.getSharedPreferences("talrilin_android_updates", Context.MODE_PRIVATE)
  /**
   * The policy shares the preferences file above; it decides when retryable primary failures
   * justify trying other sources.
   */
  private val failurePolicy = UpdateFailurePolicy(preferences)
  /**
   * Insertion-ordered, so the first value is the fallback recommendation in
   * finishAlternativeCheck; re-putting an existing key keeps its original position.
   */
  private val candidates = linkedMapOf<UpdateSource, UpdateCandidate>()
  /**
   * Counts JS subscriptions; events are emitted only while this is above zero.
   */
  private var listenerCount = 0
  /**
   * Installer and certificate hash are computed once, at construction; either is null if its
   * lookup throws.
   */
  private var state = AndroidUpdateState(
    channel = "direct",
    installedVersionName = BuildConfig.VERSION_NAME,
    installedVersionCode = BuildConfig.VERSION_CODE.toLong(),
    installerPackage = installerOfRecord(),
    certificateSha256 = installedCertificateSha256(),
  )

  private val activityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      // Only the first client that returns a non-null result for the request code is reported;
      // later clients are not asked.
      var handled: Pair<UpdateSource, UpdateCheckResult>? = null
      for (client in clients) {
        val result = client.handleActivityResult(requestCode, resultCode)
        if (result != null) { handled = client.source to result; break }
      }
      handled?.let { reportResult(it.first, it.second) }
    }
  }

  /**
   * Registered for the module's lifetime and removed again in invalidate.
   */
  init {
    context.addActivityEventListener(activityEventListener)
  }

  override fun getName(): String = NAME

  @ReactMethod
  open fun getState(promise: Promise) {
    promise.resolve(state.toWritableMap())
  }

  @ReactMethod
  open fun listAvailableSources(promise: Promise) {
    // Only sources gathered by the latest check appear, in insertion order; the list is empty
    // before any check.
    val values = Arguments.createArray()
    for (source in candidates.keys) values.pushString(source.wireName)
    promise.resolve(values)
  }

  @ReactMethod
  open fun selectUpdateSource(sourceName: String, promise: Promise) {
    // An unknown wire name and a known source with no candidate from the last check are rejected
    // alike.
    val source = UpdateSource.fromWireName(sourceName)
    val candidate = source?.let(candidates::get)
    if (source == null || candidate == null) {
      promise.reject("E_UPDATE_SOURCE", "The selected update source is not eligible")
      return
    }
    // Either flag makes it critical, e.g. critical=false, immediate=true gives "critical".
    val urgency = if (candidate.critical || candidate.immediate) "critical" else "normal"
    // Any choice other than the primary, such as UPDATE_CENTER, is marked as a fallback.
    updateState(state.copy(
      selectedSource = source,
      availability = UpdateAvailability.AVAILABLE,
      urgency = urgency,
      availableVersionName = candidate.versionName,
      availableVersionCode = candidate.versionCode,
      downloadSize = candidate.downloadSize,
      fallback = source != primarySource,
    ))
    promise.resolve(state.toWritableMap())
  }

  @ReactMethod
  open fun checkForUpdate(promise: Promise) {
    runUpdateCheck(checkAllSources = false, promise = promise)
  }

  @ReactMethod
  open fun checkAllSources(promise: Promise) {
    runUpdateCheck(checkAllSources = true, promise = promise)
  }

  /**
   * Both public checks share this flow; checkAllSources only changes whether alternatives are
   * queried after a primary result.
   */
  private fun runUpdateCheck(checkAllSources: Boolean, promise: Promise) {
    val primary = primarySource
    if (primary == null) {
      // Clearing here means later selectUpdateSource or beginUpdate calls reject until a check
      // with a primary runs.
      candidates.clear()
      updateState(state.copy(
        availability = UpdateAvailability.IDLE,
        failure = FailureCategory.NONE,
      ))
      promise.resolve(state.toWritableMap())
      return
    }

    candidates.clear()
    // Resetting before any async step lets listeners see CHECKING and drops selection and fallback
    // data left by the previous check.
    updateState(state.copy(
      selectedSource = null,
      availability = UpdateAvailability.CHECKING,
      failure = FailureCategory.NONE,
      failureMessage = null,
      checkedSources = emptyList(),
      knownSources = emptyList(),
      progress = null,
      fallback = false,
    ))

    val client = clients.firstOrNull { it.source == primary }
    if (client == null) {
      finishNoSource(FailureCategory.INTERNAL, "Primary update client is missing", promise)
      return
    }

    // Walks the clients in order and stops at the first one with a pending, downloaded or failed update.
    fun resumeClientAt(index: Int, callback: (Pair<UpdateSource, UpdateCheckResult>?) -> Unit) {
      if (index >= clients.size) {
        callback(null)
        return
      }
      val resumeClient = clients[index]
      resumeClient.resume { result ->
        if (result.inProgress || result.downloaded || result.failure != FailureCategory.NONE) {
          callback(resumeClient.source to result)
        } else {
          resumeClientAt(index + 1, callback)
        }
      }
    }

    // Work that is pending, downloaded or failed takes priority over a fresh check: failures go to
    // reportResult as ERROR, anything else to applyResult.
    resumeClientAt(0) { resumed ->
      if (resumed != null) {
        val (source, result) = resumed
        result.candidate?.let { candidates[it.source] = it }
        if (result.failure != FailureCategory.NONE) {
          reportResult(source, result)
        } else {
          applyResult(source, result, fallback = source != primarySource)
        }
        promise.resolve(state.toWritableMap())
        return@resumeClientAt
      }

      // Connectivity is tested only after resuming, so a pending or downloaded update is still
      // reported while offline.
      if (!isOnline()) {
        updateState(state.copy(
          selectedSource = null,
          availability = UpdateAvailability.ERROR,
          failure = FailureCategory.OFFLINE,
          checkedSources = emptyList(),
          knownSources = emptyList(),
          fallback = false,
        ))
        promise.resolve(state.toWritableMap())
        return@resumeClientAt
      }

      fun checkPrimary(catalog: AndroidReleaseCatalog?) {
        client.check(catalog) { result ->
        val checked = listOf(client.source)
        // No candidate and nothing pending or downloaded means the primary has nothing to offer.
        if (result.candidate == null && !result.inProgress && !result.downloaded) {
          val critical = catalog?.critical == true
          // The policy is consulted only for RETRYABLE failures when hardUnavailable is false,
          // because || short-circuits.
          val shouldTryFallback = result.hardUnavailable ||
            (result.failure == FailureCategory.RETRYABLE &&
              failurePolicy.recordRetryableFailureAndCheck(client.source, critical))
          if (shouldTryFallback) {
            checkAlternatives(catalog, checked, result.failure, result.message, true, promise)
            return@check
          }
          // Non-retryable outcomes reset the policy for the primary; a retryable one that did not
          // trigger fallback leaves it untouched.
          if (result.failure != FailureCategory.RETRYABLE) failurePolicy.clear(client.source)
          // A newer catalog build whose staged-rollout grace has run out leads to an alternative
          // walk without a prompt, which ends UNAVAILABLE with STAGED_ROLLOUT as the failure.
          val stagedGraceExpired = catalog != null &&
              catalog.versionCode > BuildConfig.VERSION_CODE &&
              UpdateFailurePolicy.stagedRolloutGraceExpired(catalog.publishedAt, System.currentTimeMillis())
          if (stagedGraceExpired) {
            checkAlternatives(catalog, checked, FailureCategory.STAGED_ROLLOUT, null, false, promise)
            return@check
          }
          // Alternatives are still probed for the source list, but promptFallback=false means none
          // of them is recommended.
          if (checkAllSources) {
            checkAlternatives(catalog, checked, result.failure, result.message, false, promise)
          } else {
            // With no failure this is UNAVAILABLE and stamps the check time; with a failure it is
            // ERROR and keeps the earlier timestamp.
            updateState(state.copy(
              availability = if (result.failure == FailureCategory.NONE) UpdateAvailability.UNAVAILABLE else UpdateAvailability.ERROR,
              failure = result.failure,
              failureMessage = result.message,
              lastSuccessfulCheckAt = if (result.failure == FailureCategory.NONE) System.currentTimeMillis() else state.lastSuccessfulCheckAt,
              checkedSources = checked,
            ))
            promise.resolve(state.toWritableMap())
          }
          return@check
        }

        // Any usable primary result resets the failure policy for that source.
        failurePolicy.clear(client.source)
        val candidateSource = result.candidate?.source ?: client.source
        // A result that is in progress or downloaded but has no candidate gets one built from the
        // catalog, so beginUpdate and the version fields still have data.
        candidates[candidateSource] = result.candidate ?: catalogCandidate(client.source, catalog)
        if (checkAllSources) {
          // The primary result is applied only after every published alternative has been checked,
          // so checkedSources lists them all.
          probeAlternatives(catalog, checked.toMutableList()) { allChecked ->
            applyResult(client.source, result, fallback = false, checked = allChecked)
            promise.resolve(state.toWritableMap())
          }
        } else {
          applyResult(client.source, result, fallback = false, checked = checked)
          promise.resolve(state.toWritableMap())
        }
        }
      }

      // A catalog for another package name counts as missing. A DIRECT primary cannot proceed
      // without a catalog, while a store primary is checked with a null catalog.
      SignedReleaseMetadata.loadCatalog { result ->
        val catalog = result.getOrNull()?.takeIf { it.packageName == context.packageName }
        if (client.source == UpdateSource.DIRECT && catalog == null) {
          finishNoSource(
            FailureCategory.INVALID_METADATA,
            result.exceptionOrNull()?.message ?: "Signed release catalog is unavailable",
            promise,
          )
        } else {
          checkPrimary(catalog)
        }
      }
    }
  }

  /**
   * Queries published alternatives one at a time, adding each candidate found, then hands off to
   * finishAlternativeCheck; a null catalog publishes nothing, so it goes straight to finishing.
   */
  private fun checkAlternatives(
    catalog: AndroidReleaseCatalog?,
    checked: List<UpdateSource>,
    primaryFailure: FailureCategory,
    primaryFailureMessage: String?,
    promptFallback: Boolean,
    promise: Promise,
  ) {
    val alternatives = clients.filter { client -> client.source != primarySource && catalog?.channels?.get(client.source)?.published == true }

    fun check(index: Int, checkedSources: MutableList<UpdateSource>) {
      if (index >= alternatives.size) {
        finishAlternativeCheck(catalog, checkedSources, primaryFailure, primaryFailureMessage, promptFallback, promise)
        return
      }
      val client = alternatives[index]
      client.check(catalog) { result ->
        checkedSources.add(client.source)
        result.candidate?.let { candidates[client.source] = it }
        check(index + 1, checkedSources)
      }
    }
    check(0, checked.toMutableList())
  }

  /**
   * Same sequential walk as checkAlternatives, but it appends to the caller's list and returns
   * through the callback without touching state.
   */
  private fun probeAlternatives(catalog: AndroidReleaseCatalog?, checked: MutableList<UpdateSource>, callback: (List<UpdateSource>) -> Unit) {
    val alternatives = clients.filter { client -> client.source != primarySource && catalog?.channels?.get(client.source)?.published == true }
    fun probe(index: Int) {
      if (index >= alternatives.size) {
        callback(checked)
        return
      }
      val client = alternatives[index]
      client.check(catalog) { result ->
        checked.add(client.source)
        result.candidate?.let { candidates[client.source] = it }
        probe(index + 1)
      }
    }
    probe(0)
  }

  private fun finishAlternativeCheck(
    catalog: AndroidReleaseCatalog?,
    checked: List<UpdateSource>,
    primaryFailure: FailureCategory,
    primaryFailureMessage: String?,
    promptFallback: Boolean,
    promise: Promise,
  ) {
    val directPublished = catalog?.channels?.get(UpdateSource.DIRECT)?.published == true
    val rustorePublished = catalog?.channels?.get(UpdateSource.RUSTORE)?.published == true
    // With PLAY as primary, either DIRECT or RUSTORE being published counts, e.g. only RUSTORE
    // published gives true; with RUSTORE as primary only DIRECT counts.
    val emergencyPublished = when (primarySource) {
      UpdateSource.PLAY -> directPublished || rustorePublished
      UpdateSource.RUSTORE -> directPublished
      else -> false
    }
    // Offer the update center when an emergency channel carries a newer build.
    if (emergencyPublished && catalog != null && catalog.versionCode > BuildConfig.VERSION_CODE) {
      candidates[UpdateSource.UPDATE_CENTER] = UpdateCandidate(
        source = UpdateSource.UPDATE_CENTER,
        versionName = catalog.versionName,
        versionCode = catalog.versionCode,
        critical = catalog.critical,
      )
    }

    // The candidates map is cleared at check start, so alternatives inserted during the walk come
    // before UPDATE_CENTER, which is added last.
    val recommended = if (promptFallback) candidates.values.firstOrNull() else null
    updateState(state.copy(
      selectedSource = recommended?.source,
      availability = if (recommended != null) UpdateAvailability.AVAILABLE else UpdateAvailability.UNAVAILABLE,
      urgency = if (recommended?.critical == true) "critical" else "normal",
      availableVersionName = recommended?.versionName ?: catalog?.versionName,
      availableVersionCode = recommended?.versionCode ?: catalog?.versionCode,
      downloadSize = recommended?.downloadSize,
      failure = if (primaryFailure != FailureCategory.NONE) primaryFailure else FailureCategory.NO_ELIGIBLE_SOURCE,
      failureMessage = primaryFailureMessage,
      lastSuccessfulCheckAt = System.currentTimeMillis(),
      checkedSources = checked,
      knownSources = candidates.keys.toList(),
      fallback = recommended != null,
    ))
    promise.resolve(state.toWritableMap())
  }

  /**
   * Without a catalog, the candidate describes the installed build and is never critical.
   */
  private fun catalogCandidate(source: UpdateSource, catalog: AndroidReleaseCatalog?): UpdateCandidate = UpdateCandidate(
    source = source,
    versionName = catalog?.versionName ?: BuildConfig.VERSION_NAME,
    versionCode = catalog?.versionCode ?: BuildConfig.VERSION_CODE.toLong(),
    critical = catalog?.critical == true,
  )

  /**
   * checked defaults to just this source, which suits the resume and activity-result paths.
   */
  private fun applyResult(source: UpdateSource, result: UpdateCheckResult, fallback: Boolean, checked: List<UpdateSource> = listOf(source)) {
    val candidate = result.candidate ?: candidates[source]
    // Precedence is downloaded, then in progress, then a known candidate; a downloaded result
    // reads DOWNLOADED even when a candidate exists.
    val availability = when {
      result.downloaded -> UpdateAvailability.DOWNLOADED
      result.inProgress -> UpdateAvailability.IN_PROGRESS
      candidate != null -> UpdateAvailability.AVAILABLE
      else -> UpdateAvailability.UNAVAILABLE
    }
    updateState(state.copy(
      selectedSource = source,
      availability = availability,
      urgency = if (candidate?.critical == true || candidate?.immediate == true) "critical" else "normal",
      availableVersionName = candidate?.versionName,
      availableVersionCode = candidate?.versionCode,
      downloadSize = candidate?.downloadSize,
      failure = result.failure,
      failureMessage = result.message,
      lastSuccessfulCheckAt = System.currentTimeMillis(),
      checkedSources = checked,
      knownSources = candidates.keys.toList(),
      fallback = fallback,
    ))
  }

  @ReactMethod
  open fun beginUpdate(options: ReadableMap?, promise: Promise) {
    // Requires a selection backed by a candidate from the latest check, set by a check or by
    // selectUpdateSource.
    val source = state.selectedSource
    val candidate = source?.let(candidates::get)
    if (source == null || candidate == null) {
      promise.reject("E_UPDATE_SOURCE", "No eligible update source is selected")
      return
    }
    // UPDATE_CENTER has no client, so it opens an external page instead of starting an in-app
    // flow.
    if (source == UpdateSource.UPDATE_CENTER) {
      openUrl("https://updates.example/android-update", promise)
      return
    }
    val client = clients.firstOrNull { it.source == source }
    if (client == null) {
      promise.reject("E_UPDATE_CLIENT", "The selected update client is unavailable")
      return
    }
    // Progress starts at zero; clients move it forward through reportProgress.
    updateState(state.copy(availability = UpdateAvailability.IN_PROGRESS, progress = 0.0))
    // Metered downloads are allowed only when the key exists and is true. The promise settles when
    // the client's begin callback fires, which is not necessarily when installation ends.
    client.begin(candidate, candidate.immediate, options?.hasKey("allowMetered") == true && options.getBoolean("allowMetered")) { failure ->
      if (failure != null) {
        updateState(state.copy(availability = UpdateAvailability.ERROR, failure = failure))
        promise.reject("E_UPDATE_BEGIN", failure.wireName)
      } else {
        promise.resolve(state.toWritableMap())
      }
    }
  }

  @ReactMethod
  open fun completeUpdate(promise: Promise) {
    val source = state.selectedSource
    // Rejects when no client matches the selected source, including the UPDATE_CENTER case, which
    // has no client.
    val client = clients.firstOrNull { it.source == source }
    if (client == null) {
      promise.reject("E_UPDATE_CLIENT", "No completable update is selected")
      return
    }
    // Progress is set to full before the client completes; a failure turns the state to ERROR
    // while leaving progress at 1.0.
    updateState(state.copy(availability = UpdateAvailability.IN_PROGRESS, progress = 1.0))
    client.complete { failure ->
      if (failure != null) {
        updateState(state.copy(availability = UpdateAvailability.ERROR, failure = failure))
        promise.reject("E_UPDATE_COMPLETE", failure.wireName)
      } else {
        promise.resolve(null)
      }
    }
  }

  @ReactMethod
  open fun openUpdateSettings(promise: Promise) {
    // On API 26 and later this opens this package's install-unknown-apps page; earlier versions
    // open its app details screen.
    val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
    } else {
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    }
    try {
      context.startActivity(Intent(action, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      promise.resolve(null)
    } catch (reason: Throwable) {
      promise.reject("E_UPDATE_SETTINGS", reason)
    }
  }

  @ReactMethod
  open fun addListener(eventName: String) { listenerCount++ }

  @ReactMethod
  open fun removeListeners(count: Int) {
    // Clamped so extra removals cannot push the count below zero and block later events.
    listenerCount = (listenerCount - count).coerceAtLeast(0)
  }

  /**
   * Out-of-range values are clamped, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
   */
  protected fun reportProgress(progress: Double, downloaded: Boolean = false) {
    updateState(state.copy(
      availability = if (downloaded) UpdateAvailability.DOWNLOADED else UpdateAvailability.IN_PROGRESS,
      progress = progress.coerceIn(0.0, 1.0),
    ))
  }

  /**
   * Also called by subclasses and the activity listener. A failure leaves the version fields at
   * their previous values when no candidate is known, and clears progress.
   */
  protected fun reportResult(source: UpdateSource, result: UpdateCheckResult) {
    result.candidate?.let { candidates[it.source] = it }
    val candidate = result.candidate ?: candidates[source]
    if (result.failure != FailureCategory.NONE) {
      updateState(state.copy(
        selectedSource = source,
        availability = UpdateAvailability.ERROR,
        urgency = if (candidate?.critical == true || candidate?.immediate == true) "critical" else "normal",
        availableVersionName = candidate?.versionName ?: state.availableVersionName,
        availableVersionCode = candidate?.versionCode ?: state.availableVersionCode,
        downloadSize = candidate?.downloadSize ?: state.downloadSize,
        failure = result.failure,
        failureMessage = result.message,
        knownSources = candidates.keys.toList(),
        progress = null,
        fallback = source != primarySource,
      ))
      return
    }
    applyResult(source, result, fallback = source != primarySource)
  }

  /**
   * State is always replaced, even with no listeners or no active React instance; only the event
   * is skipped then.
   */
  private fun updateState(next: AndroidUpdateState) {
    state = next
    if (listenerCount > 0 && context.hasActiveReactInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("AndroidUpdateStateChanged", state.toWritableMap())
    }
  }

  /**
   * Resolves rather than rejects, so JS reads the failure from the returned state.
   */
  private fun finishNoSource(failure: FailureCategory, message: String, promise: Promise) {
    updateState(state.copy(availability = UpdateAvailability.ERROR, failure = failure, failureMessage = message))
    promise.resolve(state.toWritableMap())
  }

  private fun openUrl(url: String, promise: Promise) {
    try {
      val uri = Uri.parse(url)
      // A non-https URL makes require throw, which the catch turns into an E_UPDATE_CENTER
      // rejection.
      require(uri.scheme == "https")
      context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      promise.resolve(state.toWritableMap())
    } catch (reason: Throwable) {
      promise.reject("E_UPDATE_CENTER", reason)
    }
  }

  @Suppress("DEPRECATION")
  private fun isOnline(): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    // Requires a validated internet capability, so a connected network that has not passed
    // validation counts as offline.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
  }

  /**
   * Any exception, such as the package not being found, yields null instead of failing
   * construction.
   */
  private fun installerOfRecord(): String? = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getInstallerPackageName(context.packageName)
    }
  }.getOrNull()

  private fun installedCertificateSha256(): String? = runCatching {
    val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
    }
    val certificate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Only the first signer is hashed; a missing certificate returns null without computing a
      // digest.
      packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
    } else {
      @Suppress("DEPRECATION")
      packageInfo.signatures?.firstOrNull()?.toByteArray()
    } ?: return@runCatching null
    // Lower-case hex with two digits per byte, so a SHA-256 digest gives 64 characters.
    MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { "%02x".format(it) }
  }.getOrNull()

  override fun invalidate() {
    context.removeActivityEventListener(activityEventListener)
    // Each client is disposed after the listener is removed, so no activity result reaches a
    // disposed client.
    clients.forEach(StoreUpdateClient::dispose)
    super.invalidate()
  }
}
