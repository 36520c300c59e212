/*
 * Gives React Native a fixed list of native modules and a fixed list of view managers, built anew
 * on each call from the given context.
 */
package ru.talrilin.messenger.system

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import ru.talrilin.messenger.calling.ScreenShareViewManager

/**
 * Registers the app's system-level native modules and view managers.
 */
class SystemBarsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(
        SystemBarsModule(reactContext),
        DiagnosticsModule(reactContext),
        AppBadgeModule(reactContext),
        AppDistributionModule(reactContext),
        DeviceOrientationModule(reactContext),
    )

    /**
     * Neither view manager is given the context, unlike every module above.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext) = listOf(
        ScreenShareViewManager(),
        KeyboardOverlapViewManager(),
    )
}
