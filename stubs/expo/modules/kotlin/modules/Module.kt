/*
 * Stand-in for Expo's module definition API (Expo's module host needs React Native, which cannot
 * run on a JVM): a module, and the builder of its name, events, functions and lifecycle handlers
 * that ExpoReactHost calls.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.host.emit(this, name, body)
}

/** A function's body takes its arguments, the promise last where it settles the promise itself. */
class FunctionComponent(val async: Boolean, val takesPromise: Boolean, val body: (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var moduleName = ""
  val functions = mutableMapOf<String, FunctionComponent>()
  val destroyHandlers = mutableListOf<() -> Unit>()
  val backgroundHandlers = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    moduleName = name
  }

  /** Any name may be sent here, so the declared ones need no keeping. */
  fun Events(vararg names: String) = Unit

  fun OnDestroy(body: () -> Unit) {
    destroyHandlers += body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    backgroundHandlers += body
  }

  fun addFunction(name: String, async: Boolean, takesPromise: Boolean, body: (List<Any?>) -> Any?) =
    FunctionComponent(async, takesPromise, body).also { functions[name] = it }

  fun Function(name: String, body: () -> Any?) = addFunction(name, false, false) { body() }

  fun AsyncFunction(name: String, body: () -> Any?) = addFunction(name, true, false) { body() }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    addFunction(name, true, P0::class == Promise::class) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    addFunction(name, true, P1::class == Promise::class) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = addFunction(name, true, P2::class == Promise::class) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = addFunction(name, true, P3::class == Promise::class) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}
