// Stand-in for the RuStore app-update SDK's flow options (ru.rustore.sdk.appupdate.model), which are
// served by no reachable registry.
package ru.rustore.sdk.appupdate.model

class AppUpdateOptions private constructor(internal val appUpdateType: Int) {
  class Builder {
    private var appUpdateType = 0

    fun appUpdateType(type: Int): Builder = apply { appUpdateType = type }

    fun build(): AppUpdateOptions = AppUpdateOptions(appUpdateType)
  }
}
