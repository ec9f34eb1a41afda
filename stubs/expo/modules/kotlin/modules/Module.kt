/*
 * Stand-in for the part of expo-modules-core that BgDownloadModule calls. The real package is the
 * host that loads the module in a React Native app; this one keeps the module's name and functions
 * so that a host, or a test playing one, can call a function by name.
 */
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun <P0, R> Function(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }

  fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }

  fun call(function: String, vararg args: Any?) = functions.getValue(function)(args)
}
