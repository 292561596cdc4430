// Stand-in for the Expo modules API (expo-modules-core), the host that creates a module inside an
// Expo app on a device. It keeps only what SelteRenModule calls: the module's AppContext and a
// definition whose functions can be called by name, run here directly on the caller's thread.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (Array<out Any?>) -> Any?>,
  val onDestroy: () -> Unit,
) {
  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args)
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = HashMap<String, (Array<out Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) {
    // Here arguments are cast unchecked and never converted, and too few of them throw on
    // indexing. Expo instead converts each JavaScript value to the declared type and rejects a
    // wrong argument count.
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
