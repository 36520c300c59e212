// The app's Expo module list, in the plain form that Expo's autolinking generates into the app.
package expo.modules

import dev.talrilin.composition.TalrilinCompositionModule
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module

class ExpoModulesPackageList : ModulesProvider {
  override fun getModulesList(): List<Class<out Module>> = listOf(TalrilinCompositionModule::class.java)
}
