/*
 * Sets up the React Native host for the app: which native packages are registered, which JS entry
 * is loaded, and which build flags turn on developer support, the new architecture and Hermes.
 * onCreate then sets the release level and prepares the native libraries, in that order, before
 * the call eligibility setup runs.
 */
package ru.talrilin.messenger

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.oney.WebRTCModule.WebRTCModulePackage
import expo.modules.ExpoModulesPackage
import ru.talrilin.messenger.calling.NativeCallForegroundEligibility
import ru.talrilin.messenger.system.SystemBarsPackage
import ru.talrilin.messenger.updates.AndroidUpdatePackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // This list holds the app's own packages, WebRTC and the Expo modules package; a native
        // package left out of it is not reachable from JS.
        override fun getPackages(): List<ReactPackage> =
            listOf(
                SystemBarsPackage(), AndroidUpdatePackage(), TalrilinAppPackage(), WebRTCModulePackage(),
                ExpoModulesPackage())

        // The entry module that Expo's Metro setup serves, used in place of an index file.
        override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

        // Developer support, such as the dev menu and loading from Metro, is on only in debug
        // builds.
        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

        override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
        override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
      }

  /**
   * Built from reactNativeHost on each read, so it uses the packages and flags set above.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Set before SoLoader.init and load(). The configured name is uppercased to match a
    // ReleaseLevel constant, and a name that matches none makes valueOf throw, so the app fails to
    // start.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        ReleaseLevel.valueOf(AppRuntimeConfig.REACT_NATIVE_RELEASE_LEVEL.uppercase())
    // Native libraries must be set up with the merged mapping before load() loads new-architecture
    // native code through SoLoader.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
    NativeCallForegroundEligibility.initialize(this)
  }
}
