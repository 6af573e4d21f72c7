/*
 * Stand-in for Expo's app host (it needs React Native, which cannot run on a JVM). ExpoReactHost
 * plays JavaScript's part: it creates each module that expo-module.config.json lists, calls their
 * functions by name, settles their promises, hands their events to listeners, and passes the
 * activity's lifecycle on to them.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Any>): ReactHost = ExpoReactHost(context)
}

/** Expo hands these to the lifecycle listeners of its packages; no such package is linked here. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onPause() = delegate.onPause()
  override fun onDestroy() = delegate.onDestroy()
  override fun onBackPressed() = delegate.onBackPressed()
}

/** How a promise was rejected: the code and message that JavaScript would see. */
class PromiseRejection(val code: String, message: String?) : Exception(message)

private class HostPromise : CompletableFuture<Any?>(), Promise {
  override fun resolve(value: Any?) {
    complete(value)
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    completeExceptionally(PromiseRejection(code, message))
  }
}

class ExpoReactHost(context: Context) : ReactHost {
  private val main = Handler(Looper.getMainLooper())
  private val appContext = AppContext(context.applicationContext, this)
  private val listeners = CopyOnWriteArrayList<(String, String, Map<String, Any?>) -> Unit>()
  var currentActivity: Activity? = null
    private set
  var mainComponentName: String? = null
    private set

  /** Each registered module under the name its definition gives, with that definition. */
  val modules: Map<String, Pair<Module, ModuleDefinitionBuilder>>

  init {
    val config = javaClass.classLoader!!.getResourceAsStream("expo-module.config.json")!!.reader().readText()
    val names = JSONObject(config).getJSONObject("android").getJSONArray("modules")
    modules = (0 until names.length()).associate {
      val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      definition.moduleName to (module to definition)
    }
  }

  fun addListener(listener: (module: String, event: String, body: Map<String, Any?>) -> Unit) {
    listeners += listener
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>) {
    val name = modules.entries.first { it.value.first === module }.key
    listeners.forEach { it(name, event, body) }
  }

  /**
   * Calls a function as JavaScript does. A Function returns its value; an AsyncFunction gives the
   * CompletableFuture of its promise and runs on the main looper under Queues.MAIN, else on a
   * thread of its own.
   */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val component = modules.getValue(module).second.functions.getValue(function)
    if (!component.async) return component.body(args.toList())
    val promise = HostPromise()
    val run = Runnable {
      try {
        val result = component.body(if (component.takesPromise) args.toList() + promise else args.toList())
        if (!component.takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (e: Exception) {
        promise.reject("ERR_UNEXPECTED", e.message, e)
      }
    }
    if (component.queue == Queues.MAIN) main.post(run) else Thread(run).start()
    return promise
  }

  override fun start(mainComponentName: String?) {
    this.mainComponentName = mainComponentName
  }

  override fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }

  override fun onHostPause(activity: Activity?) =
    modules.values.forEach { it.second.backgroundHandlers.forEach { handler -> handler() } }

  override fun onHostDestroy(activity: Activity?) {
    if (currentActivity === activity) currentActivity = null
  }

  /** Ends the host, as a reload does: each module's OnDestroy runs. */
  fun destroy() = modules.values.forEach { it.second.destroyHandlers.forEach { handler -> handler() } }
}
