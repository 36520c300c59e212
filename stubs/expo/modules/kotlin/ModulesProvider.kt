// Stand-in for Expo's expo.modules.kotlin.ModulesProvider (expo-modules-core ships only uncompiled
// source): the list of an app's Expo module classes, which autolinking generates.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}
