/*
 * Stand-in for Expo's module API (Expo's module host needs React Native, which cannot run on a
 * JVM): the promise that an AsyncFunction settles, and the context the host gives each module.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.ExpoReactHost

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(val reactContext: Context?, internal val host: ExpoReactHost) {
  val currentActivity: Activity? get() = host.currentActivity
}
