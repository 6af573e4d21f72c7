/*
 * The Application entry point starts push, then React Native, then the Expo lifecycle listeners,
 * in that order. It also forwards configuration changes to Expo. The React host is built lazily
 * from the autolinked package list on first access.
 */
package com.garmenia.assist

import android.app.Application
import android.content.res.Configuration

import com.garmenia.assist.nativebridge.AssistNativeModule
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Push setup runs first, so a device that opted in earlier re-registers before any JavaScript
    // loads.
    AssistNativeModule.initialize(this)
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // "STABLE" parses to ReleaseLevel.STABLE, and the catch yields that same level if parsing
      // fails.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
