// Stand-in for the RuStore app-update SDK's manager, which is served by no reachable registry. The
// real manager asks the RuStore app on the device; this one answers for the device as it is: with
// no RuStore app installed every call fails with RuStoreNotInstalledException, and with the app
// installed the store has no update for this app (the installed version is the available one).
package ru.rustore.sdk.appupdate.manager

import android.content.Context
import android.content.pm.PackageManager
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import ru.rustore.sdk.core.tasks.Task

class RuStoreAppUpdateManager internal constructor(private val context: Context) {
  // No download ever starts here, so registered listeners are kept but never called.
  private val listeners = mutableSetOf<InstallStateUpdateListener>()

  fun getAppUpdateInfo(): Task<AppUpdateInfo> = storeTask {
    val installed = context.packageManager.getPackageInfo(context.packageName, 0)
    AppUpdateInfo(
      updateAvailability = UPDATE_NOT_AVAILABLE,
      installStatus = INSTALL_STATUS_UNKNOWN,
      availableVersionCode = installed.longVersionCode,
      packageName = context.packageName,
      availableVersionName = installed.versionName.orEmpty(),
      fileSize = 0L,
      allowedUpdateTypes = emptySet(),
    )
  }

  fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> =
    storeTask { throw IllegalStateException("RuStore has no update for ${context.packageName}") }

  fun completeUpdate(options: AppUpdateOptions): Task<Unit> =
    storeTask { throw IllegalStateException("RuStore has no downloaded update for ${context.packageName}") }

  fun registerListener(listener: InstallStateUpdateListener) {
    listeners += listener
  }

  fun unregisterListener(listener: InstallStateUpdateListener) {
    listeners -= listener
  }

  private fun <T> storeTask(answer: () -> T): Task<T> =
    Task(if (isStoreInstalled()) runCatching(answer) else Result.failure(RuStoreNotInstalledException()))

  private fun isStoreInstalled(): Boolean = try {
    context.packageManager.getPackageInfo(STORE_PACKAGE, 0)
    true
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }

  private companion object {
    const val STORE_PACKAGE = "ru.vk.store"
    const val UPDATE_NOT_AVAILABLE = 1
    const val INSTALL_STATUS_UNKNOWN = 0
  }
}
