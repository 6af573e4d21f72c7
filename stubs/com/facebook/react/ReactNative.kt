/*
 * Stand-in for React Native's application side (its JavaScript engine and native libraries cannot
 * run on a JVM): the application and host interfaces, the autolinked package list (nothing is
 * linked here), the loader and the activity delegate, which hands the activity's lifecycle to the
 * application's ReactHost.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactHost {
  fun start(mainComponentName: String?)
  fun onHostResume(activity: Activity?)
  fun onHostPause(activity: Activity?)
  fun onHostDestroy(activity: Activity?)
}

class PackageList(application: Application) {
  val packages = ArrayList<Any>()
}

object ReactNativeApplicationEntryPoint {
  /** The real one loads the native libraries; there are none to load here. */
  fun loadReactNative(application: Application) = Unit
}

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val host get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = host.start(mainComponentName)
  open fun onResume() = host.onHostResume(activity)
  open fun onPause() = host.onHostPause(activity)
  open fun onDestroy() = host.onHostDestroy(activity)
  /** True when JavaScript takes the press; no JavaScript runs here. */
  open fun onBackPressed() = false
}
