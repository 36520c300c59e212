// Stand-in for the RuStore app-update SDK's install-state listener, which is served by no reachable
// registry.
package ru.rustore.sdk.appupdate.listener

import ru.rustore.sdk.appupdate.model.InstallState

fun interface InstallStateUpdateListener {
  fun onStateUpdated(state: InstallState)
}
