/*
 * Stand-in for React Native's defaults (React Native cannot run on a JVM): the new-architecture
 * settings and the default activity delegate.
 */
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel = ReleaseLevel.STABLE
  val fabricEnabled = true
}

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String?,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
