/* What the tests share: the app, its Expo host, a settled promise, the deployment's meta-data. */
package com.garmenia.assist

import android.os.Looper
import expo.modules.ExpoReactHost
import expo.modules.PromiseRejection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

fun app() = RuntimeEnvironment.getApplication() as MainApplication

fun host() = app().reactHost as ExpoReactHost

/** Runs the main looper until the promise that [call] gave settles: its value, or the rejection. */
fun await(promise: Any?): Any? {
  val future = promise as CompletableFuture<*>
  val end = System.currentTimeMillis() + 20_000
  while (!future.isDone && System.currentTimeMillis() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(2)
  }
  return try {
    future.get(0, java.util.concurrent.TimeUnit.SECONDS)
  } catch (e: ExecutionException) {
    e.cause
  }
}

fun rejection(promise: Any?) = await(promise) as PromiseRejection

fun setMetaData(vararg values: Pair<String, String>) {
  val info = shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName)
  values.forEach { info.applicationInfo!!.metaData.putString(it.first, it.second) }
}
