/*
 * Supplies AndroidUpdateModule to React Native on request by name, and describes it through a
 * module-info map.
 */
package ru.talrilin.messenger.updates

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AndroidUpdatePackage : BaseReactPackage() {
    /**
     * Any other name yields null, so this package serves no other module.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        when (name) {
            "AndroidUpdateModule" -> AndroidUpdateModule(reactContext)
            else -> null
        }

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        // Key and name must match the @ReactModule name; the false flags mean no override, no
        // eager init, not C++, not TurboModule.
        mapOf(
            "AndroidUpdateModule" to ReactModuleInfo(
                "AndroidUpdateModule",
                AndroidUpdateModule::class.java.name,
                false,
                false,
                false,
                false,
            )
        )
    }
}
