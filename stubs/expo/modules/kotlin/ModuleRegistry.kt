// Stand-in for Expo's module registry and its JS bridge (expo-modules-core ships only uncompiled
// source): holds the registered modules by name, answers their constants and runs an AsyncFunction
// by module and function name, as JS would.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.ConcurrentHashMap

object ModuleRegistry {
  private val modules = ConcurrentHashMap<String, ModuleDefinitionData>()

  /** Gives the module its context, builds its definition and registers it under its Name. */
  fun register(module: Module, reactContext: Context?): String {
    module.appContext = AppContext(reactContext)
    val definition = module.definition()
    modules[definition.name] = definition
    return definition.name
  }

  fun moduleNames(): List<String> = modules.keys.sorted()

  fun constants(moduleName: String): Map<String, Any?> = definition(moduleName).constants

  /** Runs the AsyncFunction and returns its result; what the function throws is the rejection. */
  fun callAsync(moduleName: String, functionName: String, args: List<Any?>): Any? {
    val function = definition(moduleName).asyncFunctions[functionName]
      ?: throw IllegalArgumentException("No AsyncFunction $moduleName.$functionName")
    return function(args)
  }

  private fun definition(moduleName: String): ModuleDefinitionData =
    modules[moduleName] ?: throw IllegalArgumentException("No Expo module $moduleName")
}
