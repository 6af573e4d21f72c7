/*
 * Exposes push setup to JavaScript as the AssistNative Expo module and also starts the push SDK at
 * launch. Both paths read the key and secret from manifest meta-data. registerPush stores an
 * opt-in flag and joins the shared registration. On later launches, initialize sees that flag and
 * registers again before JavaScript asks.
 */
package com.garmenia.assist.nativebridge

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.CompletableFuture

class AssistNativeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AssistNative")

    Function("pushConfig") {
      val context = appContext.reactContext ?: throw IllegalStateException("应用尚未就绪")
      val metaData = context.packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA
      ).metaData
      // Missing meta-data or keys yield empty strings, never null.
      mapOf(
        "appKey" to (metaData?.getString("assist.push.key") ?: ""),
        "appSecret" to (metaData?.getString("assist.push.secret") ?: "")
      )
    }

    AsyncFunction("registerPush") { promise: Promise ->
      val context = appContext.reactContext ?: throw IllegalStateException("应用尚未就绪")
      // commit writes synchronously, so the flag is on disk before registration begins.
      context.getSharedPreferences("assist_push", Context.MODE_PRIVATE).edit()
        .putBoolean("initialized", true)
        .commit()
      val application = context.applicationContext as Application
      // The promise always resolves, and failures arrive as codes inside the map.
      register(application).thenAccept { promise.resolve(it) }
    }
  }

  companion object {
    private var registration: CompletableFuture<Map<String, String>>? = null

    fun initialize(application: Application) {
      val appInfo = application.packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
      val key = appInfo.metaData?.getString("assist.push.key") ?: ""
      val secret = appInfo.metaData?.getString("assist.push.secret") ?: ""
      // Without both values the SDK is never initialized and nothing registers from here.
      if (key.isEmpty() || secret.isEmpty()) return
      PushServiceFactory.init(
        PushInitConfig.Builder()
          .application(application)
          .appKey(key)
          .appSecret(secret)
          .build()
      )
      PushServiceFactory.getCloudPushService().setLogLevel(-1)
      if (application.getSharedPreferences("assist_push", Context.MODE_PRIVATE).getBoolean("initialized", false)) {
        register(application)
      }
    }

    @Synchronized
    private fun register(application: Application): CompletableFuture<Map<String, String>> {
      // @Synchronized together with this early return gives one future per process. A failed
      // result stays cached, so later calls get the same code.
      registration?.let { return it }
      return CompletableFuture<Map<String, String>>().also { future ->
        registration = future
        try {
          val pushService = PushServiceFactory.getCloudPushService()
          pushService.register(application, object : CommonCallback {
            override fun onSuccess(registerInfo: String?) {
              // Success is reported as "10000", and failure carries the SDK error code or
              // "UNKNOWN".
              future.complete(mapOf("code" to "10000"))
            }

            override fun onFailed(errorCode: String?, reason: String?) {
              future.complete(mapOf("code" to (errorCode ?: "UNKNOWN")))
            }
          })
          // Channel results are ignored and never touch the future.
          pushService.turnOnPushChannel(object : CommonCallback {
            override fun onSuccess(response: String?) = Unit
            override fun onFailed(errorCode: String?, reason: String?) = Unit
          })
        } catch (e: Exception) {
          // Completing the future here keeps the JavaScript promise from hanging when the SDK
          // throws.
          future.complete(mapOf("code" to "INIT_FAILED"))
        }
      }
    }
  }
}
