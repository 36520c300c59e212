// Stand-in for Expo's expo.modules.ExpoModulesPackage (expo-modules-core ships only uncompiled
// source): the ReactPackage through which an app's Expo modules reach JS. It takes the module
// classes from the app's generated expo.modules.ExpoModulesPackageList and registers each with
// ModuleRegistry; the registry, not React Native, serves them.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.ModuleRegistry
import expo.modules.kotlin.ModulesProvider

class ExpoModulesPackage(
  private val modulesProvider: ModulesProvider =
    Class.forName("expo.modules.ExpoModulesPackageList").getDeclaredConstructor().newInstance() as ModulesProvider,
) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    modulesProvider.getModulesList().forEach {
      ModuleRegistry.register(it.getDeclaredConstructor().newInstance(), reactContext)
    }
    return emptyList()
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
