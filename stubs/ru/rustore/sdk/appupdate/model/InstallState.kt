// Stand-in for the RuStore app-update SDK's install state (ru.rustore.sdk.appupdate.model), which is
// served by no reachable registry.
package ru.rustore.sdk.appupdate.model

class InstallState(
  val installStatus: Int,
  val bytesDownloaded: Long,
  val totalBytesToDownload: Long,
  val installErrorCode: Int,
)
