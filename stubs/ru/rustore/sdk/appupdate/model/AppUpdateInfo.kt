// Stand-in for the RuStore app-update SDK's update info (ru.rustore.sdk.appupdate.model), which is
// served by no reachable registry. It describes what the store has for this app.
package ru.rustore.sdk.appupdate.model

class AppUpdateInfo(
  val updateAvailability: Int,
  val installStatus: Int,
  val availableVersionCode: Long,
  val packageName: String,
  val availableVersionName: String,
  val fileSize: Long,
  private val allowedUpdateTypes: Set<Int>,
) {
  fun isUpdateTypeAllowed(type: Int): Boolean = type in allowedUpdateTypes
}
