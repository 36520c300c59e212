/*
 * Checks for, downloads, verifies and installs a newer APK distributed outside an app store,
 * behind the StoreUpdateClient interface. check authenticates the release manifest against the
 * catalog and a stored version floor and keeps it in memory; begin enqueues a DownloadManager
 * request and polls it on the main looper, reporting progress through onProgress; complete runs on
 * a single-thread executor, copying the download to the cache, checking size, SHA-256, package,
 * version and signing certificate, then committing a PackageInstaller session. SharedPreferences
 * holds the download id, the last candidate and the install status read by resume, so state
 * outlives this object. begin and complete need check to have stored a manifest for the same
 * version code first.
 */
package ru.talrilin.messenger.updates

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import ru.talrilin.messenger.BuildConfig

/**
 * onProgress receives a fraction from 0.0 to 1.0 and whether the download has finished.
 */
class DirectUpdateClient(private val context: ReactApplicationContext, private val onProgress: (Double, Boolean) -> Unit): StoreUpdateClient {
  override val source = UpdateSource.DIRECT
  private val preferences = context.getSharedPreferences("talrilin_android_updates", Context.MODE_PRIVATE)
  private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  private val executor = Executors.newSingleThreadExecutor()
  private val handler = Handler(Looper.getMainLooper())
  private var manifest: DirectReleaseManifest? = null
  /**
   * A stored download id survives process restarts; the -1 default means none, and takeIf turns it
   * into null.
   */
  private var activeDownloadId: Long? = preferences.getLong(DOWNLOAD_ID, -1L).takeIf { it >= 0 }
  /**
   * Holds begin's callback until polling reaches a final state; it is cleared before being
   * invoked, so it fires at most once per begin.
   */
  private var beginCallback: ((FailureCategory?) -> Unit)? = null

  override fun check(catalog: AndroidReleaseCatalog?, callback: (UpdateCheckResult) -> Unit) {
    val channel = catalog?.channels?.get(UpdateSource.DIRECT)
    // Only offer a published direct release that is newer than the installed build
    if (catalog == null || channel == null || !channel.published || catalog.versionCode <= BuildConfig.VERSION_CODE) {
      // An empty result means no update is offered.
      callback(UpdateCheckResult()); return
    }
    SignedReleaseMetadata.loadDirectManifest(channel.url, "https://im.example/downloads/android-release-catalog.v2.json") { result ->
      result.exceptionOrNull()?.let { failure -> callback(UpdateCheckResult(null, false, false, FailureCategory.INVALID_METADATA, true, failure.message)); return@loadDirectManifest }
      // Cannot throw, because a failed result already returned above.
      val accepted = result.getOrThrow()
      // The floor is the highest version code ever authenticated; with 120 stored, a manifest for
      // 118 is rejected as a rollback even if it matches the catalog.
      val floor = preferences.getLong(HIGHEST_AUTHENTICATED_VERSION, 0L)
      // All four fields must agree, so the signed manifest and the catalog have to describe the
      // same release.
      if (accepted.versionCode < floor || accepted.versionCode != catalog.versionCode || accepted.versionName != catalog.versionName || accepted.minimumSupportedVersionCode != catalog.minimumSupportedVersionCode) {
        callback(UpdateCheckResult(null, false, false, FailureCategory.INVALID_METADATA, true, "Direct metadata mismatch or rollback")); return@loadDirectManifest
      }
      // The accepted code is never below the floor here, so the stored floor only rises.
      preferences.edit().putLong(HIGHEST_AUTHENTICATED_VERSION, accepted.versionCode).apply()
      manifest = accepted
      // A download kept from an earlier candidate holds another release's APK, so it is dropped
      // instead of being reported for this one.
      if (preferences.getLong(LAST_CANDIDATE_VERSION_CODE, 0L) != accepted.versionCode) {
        activeDownloadId = null
        preferences.edit().remove(DOWNLOAD_ID).apply()
      }
      // Null when no download is kept or DownloadManager no longer has a row for the id.
      val currentStatus = activeDownloadId?.let(::queryDownload)?.first
      // For example, an installed build 100 with minimum supported 105 is critical even when both
      // the manifest and catalog flags are false.
      val critical = accepted.mandatory || catalog.critical || BuildConfig.VERSION_CODE < catalog.minimumSupportedVersionCode
      val candidate = UpdateCandidate(source, accepted.versionName, accepted.versionCode, critical, critical, accepted.size)
      // Persisted so lastCandidate can rebuild this candidate in resume without a new check.
      preferences.edit().putString(LAST_CANDIDATE_VERSION_NAME, candidate.versionName).putLong(LAST_CANDIDATE_VERSION_CODE, candidate.versionCode).putBoolean(LAST_CANDIDATE_CRITICAL, candidate.critical).putLong(LAST_CANDIDATE_SIZE, accepted.size).apply()
      // Pending or running counts as downloading and successful as downloaded; a paused download
      // sets neither flag.
      callback(UpdateCheckResult(candidate, currentStatus == DownloadManager.STATUS_PENDING || currentStatus == DownloadManager.STATUS_RUNNING, currentStatus == DownloadManager.STATUS_SUCCESSFUL))
    }
  }

  override fun resume(callback: (UpdateCheckResult) -> Unit) {
    // MIN_VALUE stands for no stored status.
    val installStatus = preferences.getInt(DirectInstallResultReceiver.INSTALL_STATUS, Integer.MIN_VALUE)
    // This status is left stored, so every resume keeps reporting the install as in progress until
    // another status replaces it.
    if (installStatus == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      callback(UpdateCheckResult(lastCandidate(), true)); return
    }
    if (installStatus == PackageInstaller.STATUS_FAILURE_ABORTED) {
      // Aborted and blocked statuses are removed once read, so each is reported only once.
      preferences.edit().remove(DirectInstallResultReceiver.INSTALL_STATUS).apply()
      callback(UpdateCheckResult(lastCandidate(), false, false, FailureCategory.USER_CANCELLED, false, "INSTALL_ABORTED")); return
    }
    if (installStatus == PackageInstaller.STATUS_FAILURE_BLOCKED) {
      preferences.edit().remove(DirectInstallResultReceiver.INSTALL_STATUS).apply()
      callback(UpdateCheckResult(null, false, false, FailureCategory.INSTALL_PERMISSION, false, "INSTALL_BLOCKED")); return
    }
    // Without a kept download there is nothing to report.
    val id = activeDownloadId ?: return callback(UpdateCheckResult())
    val state = queryDownload(id)
    // A failed download maps to INVALID_ARTIFACT; an id DownloadManager no longer knows yields no
    // flags and NONE.
    callback(UpdateCheckResult(lastCandidate(), state?.first == DownloadManager.STATUS_PENDING || state?.first == DownloadManager.STATUS_RUNNING, state?.first == DownloadManager.STATUS_SUCCESSFUL, if (state?.first == DownloadManager.STATUS_FAILED) FailureCategory.INVALID_ARTIFACT else FailureCategory.NONE))
  }

  override fun begin(candidate: UpdateCandidate, immediate: Boolean, allowMetered: Boolean, callback: (FailureCategory?) -> Unit) {
    val verified = manifest
    // The manifest lives only in memory, so a new instance must run check before begin can
    // succeed.
    if (verified == null || verified.versionCode != candidate.versionCode) {
      callback(FailureCategory.INVALID_METADATA); return
    }
    val fileName = "talrilin-${verified.versionCode}.apk"
    val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    // Any earlier file with this name is removed before the new download is enqueued to the same
    // path.
    directory?.resolve(fileName)?.takeIf(File::exists)?.delete()
    // Without allowMetered the request is limited to Wi-Fi; with it, mobile networks are allowed
    // too, never while roaming.
    val request = DownloadManager.Request(Uri.parse(verified.downloadUrl))
      .setTitle("Искра ${verified.versionName}")
      .setDescription("Загрузка проверенного обновления")
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setAllowedOverRoaming(false)
      .setAllowedOverMetered(allowMetered)
      .setAllowedNetworkTypes(if (allowMetered) DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE else DownloadManager.Request.NETWORK_WIFI)
      .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
    // If enqueuing throws, nothing is stored and the caller may retry.
    val id = runCatching { downloadManager.enqueue(request) }.getOrElse { callback(FailureCategory.RETRYABLE); return }
    activeDownloadId = id
    beginCallback = callback
    // Clearing the install status keeps resume from reporting the outcome of an earlier install
    // attempt.
    preferences.edit().putLong(DOWNLOAD_ID, id).remove(DirectInstallResultReceiver.INSTALL_STATUS).apply()
    // The first poll runs on the calling thread; later rounds run on the main looper.
    pollDownload(id, verified)
  }

  override fun complete(callback: (FailureCategory?) -> Unit) {
    val id = activeDownloadId ?: return callback(FailureCategory.INVALID_ARTIFACT)
    val verified = manifest ?: return callback(FailureCategory.INVALID_ARTIFACT)
    // The callback is invoked on the executor thread, not the main thread.
    executor.execute { verifyAndInstall(id, verified, callback) }
  }

  /**
   * Success and failure hand the outcome to beginCallback once; running, paused and pending report
   * progress and poll again every POLL_INTERVAL_MS; a vanished row ends with RETRYABLE.
   */
  private fun pollDownload(id: Long, verified: DirectReleaseManifest) {
    val state = queryDownload(id)
    when {
      state?.first == DownloadManager.STATUS_SUCCESSFUL -> { onProgress(1.0, true); val pending = beginCallback; beginCallback = null; pending?.invoke(null) }
      state?.first == DownloadManager.STATUS_FAILED -> { val pending = beginCallback; beginCallback = null; pending?.invoke(FailureCategory.INVALID_ARTIFACT) }
      state != null && (state.first == DownloadManager.STATUS_RUNNING || state.first == DownloadManager.STATUS_PAUSED || state.first == DownloadManager.STATUS_PENDING) -> { onProgress(state.second, false); handler.postDelayed({ pollDownload(id, verified) }, POLL_INTERVAL_MS) }
      else -> { val pending = beginCallback; beginCallback = null; pending?.invoke(FailureCategory.RETRYABLE) }
    }
  }

  /**
   * Returns the status with a completed fraction, or null when the id has no row.
   */
  private fun queryDownload(id: Long): Pair<Int, Double>? = downloadManager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
    if (!cursor.moveToFirst()) return null
    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
    val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
    // For example 3,145,728 of 12,582,912 bytes gives 0.25; an unknown total gives 0.0.
    status to (if (total > 0) downloaded.toDouble() / total.toDouble() else 0.0)
  }

  private fun verifyAndInstall(id: Long, verified: DirectReleaseManifest, callback: (FailureCategory?) -> Unit) {
    val uri = downloadManager.getUriForDownloadedFile(id) ?: return callback(FailureCategory.INVALID_ARTIFACT)
    // The checks and the install session both read this copy, so the bytes installed are the bytes
    // hashed.
    val copy = context.cacheDir.resolve("verified-update-${verified.versionCode}.apk")
    val digest = MessageDigest.getInstance("SHA-256")
    runCatching {
      var streamedBytes = 0L
      // A single pass both hashes and copies the stream.
      requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
        copy.outputStream().use { output ->
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            streamedBytes += read
          }
        }
      }
      // Any failed require throws inside runCatching and ends in the failure branch below.
      require(streamedBytes == verified.size) { "APK size mismatch" }
      // Lowercase hex, two digits per byte, so the manifest hash must use the same form to compare
      // equal.
      val calculated = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
      require(calculated == verified.apkSha256) { "APK checksum mismatch" }
      verifyArchive(copy, verified)
      installArchive(copy, streamedBytes)
    }.onSuccess { callback(null) }.onFailure { error ->
      copy.delete()
      // Only the SecurityException from installArchive maps to INSTALL_PERMISSION; every mismatch
      // maps to INVALID_ARTIFACT. A null result on success means the session was committed, not
      // that the install finished.
      callback(if (error is SecurityException) FailureCategory.INSTALL_PERMISSION else FailureCategory.INVALID_ARTIFACT)
    }
  }

  private fun verifyArchive(file: File, verified: DirectReleaseManifest) {
    // The flag is chosen by API level, since signing certificates are only available from P
    // onward.
    val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, archive) ?: throw IllegalArgumentException("Unreadable APK")
    require(info.packageName == context.packageName) { "APK package mismatch" }
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    // The archive must match the manifest exactly and be newer than the installed build.
    require(versionCode == verified.versionCode && versionCode > BuildConfig.VERSION_CODE) { "APK version mismatch" }
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // The history covers earlier certificates of a rotated lineage; when it is absent the list
      // is empty and the check below fails.
      info.signingInfo?.signingCertificateHistory?.toList().orEmpty()
    } else {
      @Suppress("DEPRECATION") info.signatures?.toList().orEmpty()
    }
    val actual = signatures.map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { byte -> "%02x".format(byte) }
    }
    // The manifest's certificate digest may match any certificate in the list.
    require(verified.signingCertificateSha256 in actual) { "APK signing lineage mismatch" }
  }

  private fun installArchive(file: File, size: Long) {
    // Before O there is no per-app permission to check here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) throw SecurityException("Unknown-source permission is required")
    val installer = context.packageManager.packageInstaller
    val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
      setAppPackageName(context.packageName)
      setSize(size)
      // From S the system is asked to always require user confirmation.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
    }
    val sessionId = installer.createSession(parameters)
    installer.openSession(sessionId).use { activeSession ->
      file.inputStream().use { input ->
        activeSession.openWrite("talrilin-update.apk", 0, size).use { output ->
          input.copyTo(output)
          activeSession.fsync(output)
        }
      }
      // Using the session id as request code keeps intents of different sessions distinct;
      // FLAG_MUTABLE lets the installer add its status extras.
      val pending = PendingIntent.getBroadcast(
        context,
        sessionId,
        Intent(context, DirectInstallResultReceiver::class.java).setAction(DirectInstallResultReceiver.ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
      )
      // Commit returns before the install completes; the outcome goes to
      // DirectInstallResultReceiver, and resume reads the status stored under its key.
      activeSession.commit(pending.intentSender)
    }
  }

  /**
   * Pending polls are dropped and a running verification interrupted, so a waiting beginCallback
   * is never invoked.
   */
  override fun dispose() { handler.removeCallbacksAndMessages(null); executor.shutdownNow() }
  /**
   * Returns null once the stored code is not newer than the installed build, for example after the
   * update was applied, or when no name is stored; a stored size of 0 becomes null.
   */
  private fun lastCandidate(): UpdateCandidate? {
    val code = preferences.getLong(LAST_CANDIDATE_VERSION_CODE, 0L)
    val name = preferences.getString(LAST_CANDIDATE_VERSION_NAME, null)
    if (code <= BuildConfig.VERSION_CODE || name.isNullOrBlank()) return null
    val critical = preferences.getBoolean(LAST_CANDIDATE_CRITICAL, false)
    return UpdateCandidate(source, name, code, critical, critical, preferences.getLong(LAST_CANDIDATE_SIZE, 0L).takeIf { it > 0 })
  }

  companion object {
    private const val DOWNLOAD_ID = "direct_download_id"
    private const val HIGHEST_AUTHENTICATED_VERSION = "direct_highest_authenticated_version_code"
    private const val LAST_CANDIDATE_VERSION_CODE = "direct_last_candidate_version_code"
    private const val LAST_CANDIDATE_VERSION_NAME = "direct_last_candidate_version_name"
    private const val LAST_CANDIDATE_CRITICAL = "direct_last_candidate_critical"
    private const val LAST_CANDIDATE_SIZE = "direct_last_candidate_size"
    private const val POLL_INTERVAL_MS = 750L
  }
}
