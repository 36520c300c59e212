// Stand-in for the RuStore SDK's exceptions (ru.rustore.sdk.core.exception), which are served by no
// reachable registry. The update client tells them apart by type alone.
package ru.rustore.sdk.core.exception

class RuStoreNotInstalledException : RuntimeException("RuStore is not installed on this device")

class RuStoreOutdatedException : RuntimeException("RuStore on this device is outdated")

class RuStoreFeatureUnavailableException : RuntimeException("RuStore feature is unavailable")

class RuStoreFeatureAvailabilityException : RuntimeException("RuStore feature availability is unknown")

class RuStoreUserUnauthorizedException : RuntimeException("RuStore user is not signed in")

class RuStoreUserBannedException : RuntimeException("RuStore user is banned")

class RuStoreApplicationBannedException : RuntimeException("Application is banned in RuStore")
