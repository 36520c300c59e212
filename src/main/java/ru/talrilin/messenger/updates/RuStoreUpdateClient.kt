/*
 * Connects the RuStore app update SDK to the StoreUpdateClient contract. check and resume ask the
 * store for update info, turn it into an UpdateCandidate and report it through callbacks. begin
 * and complete start and finish the store's update flow. An install listener, registered in init
 * and removed in dispose, pushes download progress and failures out through the constructor
 * callbacks. check and resume store the latest AppUpdateInfo and candidate, which begin needs and
 * the listener attaches to failures, so begin must follow a successful check or resume.
 */
package ru.talrilin.messenger.updates

import android.app.Activity
import com.facebook.react.bridge.ReactApplicationContext
import ru.rustore.sdk.appupdate.errors.RuStoreInstallException
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.core.exception.RuStoreApplicationBannedException
import ru.rustore.sdk.core.exception.RuStoreFeatureAvailabilityException
import ru.rustore.sdk.core.exception.RuStoreFeatureUnavailableException
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import ru.rustore.sdk.core.exception.RuStoreOutdatedException
import ru.rustore.sdk.core.exception.RuStoreUserBannedException
import ru.rustore.sdk.core.exception.RuStoreUserUnauthorizedException
import ru.talrilin.messenger.BuildConfig

/**
 * onProgress receives a fraction and whether the download is finished; onResult receives failures
 * raised by the install listener outside any check call.
 */
internal class RuStoreUpdateClient(
    context: ReactApplicationContext,
    private val onProgress: (Double, Boolean) -> Unit,
    private val onResult: (UpdateCheckResult) -> Unit,
) : StoreUpdateClient {
    override val source = UpdateSource.RUSTORE
    /**
     * The listener registered on this manager in init stays attached until dispose is called.
     */
    private val manager: RuStoreAppUpdateManager = RuStoreAppUpdateManagerFactory.create(context)

    // Install status 2: downloading, 1: downloaded, 3: failed
    private val listener = InstallStateUpdateListener { state ->
        when (state.installStatus) {
            2 -> onProgress(
                if (state.totalBytesToDownload > 0) {
                    // Fraction of bytes done, for example 25 of 100 bytes gives 0.25; the guard
                    // keeps a zero or negative total from producing a non-finite or negative
                    // fraction.
                    state.bytesDownloaded.toDouble() / state.totalBytesToDownload.toDouble()
                } else {
                    0.0
                },
                false,
            )

            // Reports the download as finished at full progress.
            1 -> onProgress(1.0, true)
            // Listener failures reach onResult as retryable, with the store's error code in the
            // message. They carry whichever candidate the last check, resume or begin stored,
            // which may be null.
            3 -> onResult(
                UpdateCheckResult(
                    failure = FailureCategory.RETRYABLE,
                    message = "RUSTORE_UPDATE_FAILED_${state.installErrorCode}",
                    candidate = cachedCandidate,
                ),
            )
        }
    }
    /**
     * Last AppUpdateInfo from check or resume; begin reads it and reports INTERNAL while it is
     * null.
     */
    private var cachedInfo: AppUpdateInfo? = null
    /**
     * Last candidate built or passed to begin; resume reuses it so that a catalog-derived version
     * name and critical flag survive, and the listener attaches it to failures.
     */
    private var cachedCandidate: UpdateCandidate? = null

    init {
        manager.registerListener(listener)
    }

    /**
     * The catalog only enriches the candidate. Store failures are classified here, unlike resume,
     * which turns them into an empty result.
     */
    override fun check(catalog: AndroidReleaseCatalog?, callback: (UpdateCheckResult) -> Unit) {
        manager.getAppUpdateInfo()
            .addOnSuccessListener { info ->
                cachedInfo = info
                // May be null when the store offers no newer build for this package.
                val candidate = candidateFrom(info, catalog)
                cachedCandidate = candidate
                // Only availability 2 and 3 produce a candidate result, and 3 is reported as
                // already in progress; any other value gives an empty result with no candidate.
                when (info.updateAvailability) {
                    2 -> callback(UpdateCheckResult(candidate))
                    3 -> callback(UpdateCheckResult(candidate, inProgress = true))
                    else -> callback(UpdateCheckResult())
                }
            }
            .addOnFailureListener { error -> callback(classifyFailure(error)) }
    }

    /**
     * Picks up an update started earlier: a finished download is reported as downloaded,
     * availability 3 relaunches the flow, and other in-progress install statuses are only
     * reported. A failed query yields an empty result rather than a failure.
     */
    override fun resume(callback: (UpdateCheckResult) -> Unit) {
        manager.getAppUpdateInfo()
            .addOnSuccessListener { info ->
                cachedInfo = info
                // With no cached candidate it is rebuilt without a catalog, so critical and
                // immediate are false and the version name comes from the store.
                val candidate = cachedCandidate ?: candidateFrom(info, null)
                cachedCandidate = candidate
                when {
                    // Checked first, so a finished download wins over the availability and status
                    // branches below.
                    info.installStatus == 1 ->
                        callback(UpdateCheckResult(candidate, downloaded = true))

                    info.updateAvailability == 3 -> {
                        val options = AppUpdateOptions.Builder()
                            .appUpdateType(1)
                            .build()
                        // Reopens the store flow with type 1, named immediate by the comment in
                        // begin; the result code decides whether the update counts as running,
                        // cancelled or retryable.
                        manager.startUpdateFlow(info, options)
                            .addOnSuccessListener { resultCode ->
                                when (resultCode) {
                                    Activity.RESULT_OK ->
                                        callback(UpdateCheckResult(candidate, inProgress = true))

                                    Activity.RESULT_CANCELED ->
                                        callback(
                                            UpdateCheckResult(
                                                failure = FailureCategory.USER_CANCELLED,
                                                message = "RUSTORE_UPDATE_CANCELLED",
                                                candidate = candidate,
                                            ),
                                        )

                                    else ->
                                        callback(
                                            UpdateCheckResult(
                                                failure = FailureCategory.RETRYABLE,
                                                message = "RUSTORE_UPDATE_RESULT_$resultCode",
                                                candidate = candidate,
                                            ),
                                        )
                                }
                            }
                            .addOnFailureListener { error ->
                                callback(classifyFailure(error).copy(candidate = candidate))
                            }
                    }

                    // Reached only when the download is not finished and availability is not 3;
                    // for example, status 5 reports in progress without launching anything.
                    info.installStatus in IN_PROGRESS_INSTALL_STATUSES ->
                        callback(UpdateCheckResult(candidate, inProgress = true))

                    else -> callback(UpdateCheckResult())
                }
            }
            .addOnFailureListener { callback(UpdateCheckResult()) }
    }

    /**
     * Unlike resume, any result code other than RESULT_CANCELED counts as success here, and
     * failures return only their category.
     */
    override fun begin(
        candidate: UpdateCandidate,
        immediate: Boolean,
        allowMetered: Boolean,
        callback: (FailureCategory?) -> Unit,
    ) {
        // Without info stored by a prior check or resume, no flow can be started.
        val info = cachedInfo ?: run {
            callback(FailureCategory.INTERNAL)
            return
        }
        // Stored so that listener failures and a later resume refer to the candidate the caller
        // chose.
        cachedCandidate = candidate
        // Update type 1 is immediate, 0 is flexible
        val requestedType = if (immediate && info.isUpdateTypeAllowed(1)) 1 else 0
        // Falls back to type 0 when immediate is requested but the store disallows type 1; for
        // example, immediate=true with type 1 not allowed gives 0.
        val options = AppUpdateOptions.Builder().appUpdateType(requestedType).build()
        manager.startUpdateFlow(info, options)
            .addOnSuccessListener { resultCode ->
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback(FailureCategory.USER_CANCELLED)
                } else {
                    callback(null)
                }
            }
            .addOnFailureListener { error -> callback(classifyFailure(error).failure) }
    }

    /**
     * Always requests type 0; success reports null and any failure is reduced to its category.
     */
    override fun complete(callback: (FailureCategory?) -> Unit) {
        val options = AppUpdateOptions.Builder()
            .appUpdateType(0)
            .build()
        manager.completeUpdate(options)
            .addOnSuccessListener { callback(null) }
            .addOnFailureListener { error -> callback(classifyFailure(error).failure) }
    }

    override fun dispose() {
        manager.unregisterListener(listener)
    }

    /**
     * Maps an SDK error to a failure result. The store-missing, unsupported, unauthorized and
     * not-owned cases set hardUnavailable; everything else is retryable.
     */
    private fun classifyFailure(throwable: Throwable): UpdateCheckResult {
        // Walks the cause chain to its innermost throwable, so a wrapper whose root cause is
        // RuStoreNotInstalledException still maps to STORE_MISSING.
        val cause = generateSequence(throwable) { it.cause }.last()
        // Only the class name is kept as the message, for example RuStoreOutdatedException.
        val diagnostic = cause.javaClass.simpleName
        return when (cause) {
            is RuStoreNotInstalledException ->
                UpdateCheckResult(failure = FailureCategory.STORE_MISSING, message = diagnostic, hardUnavailable = true)
            is RuStoreOutdatedException,
            is RuStoreFeatureUnavailableException,
            is RuStoreFeatureAvailabilityException,
            ->
                UpdateCheckResult(failure = FailureCategory.UNSUPPORTED, message = diagnostic, hardUnavailable = true)
            is RuStoreUserUnauthorizedException,
            is RuStoreUserBannedException,
            is RuStoreApplicationBannedException,
            ->
                UpdateCheckResult(failure = FailureCategory.UNAUTHORIZED, message = diagnostic, hardUnavailable = true)
            is RuStoreInstallException ->
                if (cause.code == 4008) {
                    // Only this install error code is treated as not owned; other
                    // RuStoreInstallException codes fall through to retryable.
                    UpdateCheckResult(failure = FailureCategory.APP_NOT_OWNED, message = diagnostic, hardUnavailable = true)
                } else {
                    UpdateCheckResult(failure = FailureCategory.RETRYABLE, message = diagnostic)
                }
            else -> UpdateCheckResult(failure = FailureCategory.RETRYABLE, message = diagnostic)
        }
    }

    /**
     * Returns null for another package or for a version code not above this build; for example,
     * installed 10 with store 10 gives null, while store 12 gives a candidate.
     */
    private fun candidateFrom(info: AppUpdateInfo, catalog: AndroidReleaseCatalog?): UpdateCandidate? {
        val remoteVersionCode = info.availableVersionCode
        // Only offer updates for this package that are newer than the installed build
        if (info.packageName != BuildConfig.APPLICATION_ID ||
            remoteVersionCode <= BuildConfig.VERSION_CODE
        ) {
            return null
        }
        // Catalog data is used only for the exact store version; a catalog for 11 while the store
        // offers 12 leaves critical false and takes the name from the store.
        val catalogMatches = catalog != null && catalog.versionCode == remoteVersionCode
        val immediateAllowed = info.isUpdateTypeAllowed(1)
        // The candidate is critical when the catalog describes this same version code and is
        // critical or has a minimum supported code above this build; only then is the immediate
        // type asked for, where the store allows it. The catalog!! only runs after catalogMatches
        // held, so catalog is non-null there.
        val critical = catalogMatches &&
                (
                    catalog?.critical == true ||
                        BuildConfig.VERSION_CODE < catalog!!.minimumSupportedVersionCode
                    )
        // Worked case: installed 10, store 12 and catalog 12 with minimumSupportedVersionCode 11
        // gives critical true, and immediate also needs type 1 to be allowed. downloadSize is null
        // unless the store reports a positive size.
        return UpdateCandidate(
            source = source,
            versionName = catalog?.takeIf { catalogMatches }?.versionName ?: info.availableVersionName,
            versionCode = remoteVersionCode,
            critical = critical,
            immediate = critical && immediateAllowed,
            downloadSize = info.fileSize.takeIf { it > 0 },
        )
    }

    companion object {
        // Install statuses: pending, downloading, installing
        private val IN_PROGRESS_INSTALL_STATUSES = setOf(5, 2, 4)
    }
}
