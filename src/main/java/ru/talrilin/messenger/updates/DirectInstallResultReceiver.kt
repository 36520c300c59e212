/*
 * Receives the installer's result broadcast and records its status and message in private shared
 * preferences. When the installer asks for user confirmation, it launches the confirmation screen
 * the installer supplies.
 */
package ru.talrilin.messenger.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

internal class DirectInstallResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing status extra counts as failure.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      .edit()
      .putInt(INSTALL_STATUS, status)
      .putString(INSTALL_MESSAGE, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
      .apply()

    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      @Suppress("DEPRECATION")
      val confirmation =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
          intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }
      // A receiver context is not an activity, so starting an activity from it needs a new task.
      confirmation?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      confirmation?.let(context::startActivity)
    }
  }

  companion object {
    const val ACTION = "ru.talrilin.messenger.DIRECT_INSTALL_RESULT"
    const val PREFERENCES = "talrilin_android_updates"
    const val INSTALL_STATUS = "direct_install_status"
    const val INSTALL_MESSAGE = "direct_install_message"
  }
}
