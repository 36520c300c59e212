// Stand-in for Expo's module DSL in expo.modules.kotlin.modules (expo-modules-core ships only
// uncompiled source): a Module builds its definition with ModuleDefinition { Name, Constants,
// AsyncFunction }, and ModuleRegistry runs it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by ModuleRegistry when the module is registered. */
  var appContext: AppContext = AppContext(null)
    internal set

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, Any?>,
  val asyncFunctions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val constants = LinkedHashMap<String, Any?>()

  @PublishedApi
  internal val asyncFunctions = LinkedHashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(vararg constants: Pair<String, Any?>) {
    this.constants.putAll(constants)
  }

  /** An asynchronous JS function with one argument, converted to the body's parameter type. */
  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) {
    asyncFunctions[name] = { args ->
      require(args.size == 1) { "$name takes 1 argument, got ${args.size}" }
      val arg = args[0]
      require(arg is P0) { "Argument 0 of $name must be ${P0::class.java.simpleName}" }
      body(arg)
    }
  }

  fun build(): ModuleDefinitionData =
    ModuleDefinitionData(
      checkNotNull(name) { "Module definition has no Name" },
      constants.toMap(),
      asyncFunctions.toMap(),
    )
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
