// Stand-in for the RuStore app-update SDK's install error (ru.rustore.sdk.appupdate.errors), which
// is served by no reachable registry. It carries the store's numeric error code.
package ru.rustore.sdk.appupdate.errors

class RuStoreInstallException(val code: Int) : RuntimeException("RuStore install error $code")
