/*
 * Stand-in for the Aliyun push SDK's set-up (not served). There is no push server here: register
 * succeeds, with a device id made here, only after init with a non-empty key and secret, and
 * fails with NOT_INITIALIZED otherwise.
 */
package com.alibaba.sdk.android.push.noonesdk

import android.app.Application
import android.content.Context
import com.alibaba.sdk.android.push.CommonCallback
import java.util.UUID

class PushInitConfig private constructor(val appKey: String, val appSecret: String) {
  class Builder {
    private var appKey = ""
    private var appSecret = ""

    /** No push server is reached, so the application is not needed. */
    fun application(value: Application) = this
    fun appKey(value: String) = apply { appKey = value }
    fun appSecret(value: String) = apply { appSecret = value }
    fun build() = PushInitConfig(appKey, appSecret)
  }
}

interface CloudPushService {
  fun setLogLevel(level: Int)
  fun register(context: Context, callback: CommonCallback)
  fun turnOnPushChannel(callback: CommonCallback)
}

object PushServiceFactory {
  private var config: PushInitConfig? = null
  private val deviceId = UUID.randomUUID().toString().replace("-", "")

  private val service = object : CloudPushService {
    /** This stand-in writes no log for the level to filter. */
    override fun setLogLevel(level: Int) = Unit

    override fun register(context: Context, callback: CommonCallback) = answer(callback)

    override fun turnOnPushChannel(callback: CommonCallback) = answer(callback)

    private fun answer(callback: CommonCallback) {
      val config = config
      if (config == null || config.appKey.isEmpty() || config.appSecret.isEmpty()) {
        callback.onFailed("NOT_INITIALIZED", "init needs an app key and secret")
      } else {
        callback.onSuccess(deviceId)
      }
    }
  }

  fun init(config: PushInitConfig) {
    this.config = config
  }

  fun getCloudPushService(): CloudPushService = service
}
