/*
 * Exposes an Expo native module that lets JavaScript check WeChat availability, start WeChat login
 * and open mini programs through the WeChat OpenSDK. Each function reads the app id with
 * wechatAppId and runs on the main queue. It creates a fresh API handle per call and detaches it
 * in a finally block, so no handle outlives its call. Login passes its promise to
 * WechatLoginRequest, while the two launch functions resolve with the boolean from sendReq.
 */
package com.garmenia.assist.nativebridge

import android.content.Context
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AssistWechatModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AssistWechat")

    AsyncFunction("availability") {
      val context = appContext.reactContext ?: error("应用尚未就绪")
      val appId = wechatAppId(context)

      // An empty id returns "unconfigured" before any API handle is created.
      if (appId.isEmpty()) {
        return@AsyncFunction "unconfigured"
      }

      val api = WXAPIFactory.createWXAPI(context, appId, true)
      try {
        if (api.isWXAppInstalled) "ready" else "not-installed"
      } finally {
        api.detach()
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("login") { promise: Promise ->
      val context = appContext.reactContext ?: error("应用尚未就绪")
      val appId = wechatAppId(context)
      // The id must be "wx" plus exactly 16 letters or digits, 18 characters in all; otherwise
      // require throws and the call fails.
      require(Regex("^wx[a-zA-Z0-9]{16}$").matches(appId)) { "微信登录尚未配置" }
      val api = WXAPIFactory.createWXAPI(context, appId, true)

      try {
        // Because || short-circuits, registerApp runs only when WeChat is installed.
        if (!api.isWXAppInstalled || !api.registerApp(appId)) {
          promise.reject(
            "WECHAT_UNAVAILABLE",
            "请先安装微信",
            null,
          )
          return@AsyncFunction
        }

        // When begin returns null, no request is sent.
        val state = WechatLoginRequest.begin(promise) ?: return@AsyncFunction
        val request = SendAuth.Req().apply {
          this.scope = "snsapi_userinfo"
          this.state = state
        }

        // After begin, failures go through WechatLoginRequest.finish rather than the promise, so
        // the pending login is ended in one place.
        if (!api.sendReq(request)) {
          WechatLoginRequest.finish(null, "未能打开微信授权")
        }
      } catch (_: Exception) {
        WechatLoginRequest.finish(null, "微信授权未完成，请重试")
      } finally {
        api.detach()
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("launch") { originalId: String, path: String ->
      val context = appContext.reactContext ?: error("应用尚未就绪")
      val appId = wechatAppId(context)

      require(Regex("^wx[a-zA-Z0-9]{16}$").matches(appId)) { "微信支付入口尚未配置" }
      // For example, "pages/pay/index?p=abc&s=app" passes, since p holds 1 to 64 safe characters
      // and the whole path stays within 256 characters.
      require(Regex("^gh_[a-zA-Z0-9]{1,61}$").matches(originalId) && path.length <= 256 &&
        Regex("^pages/[a-zA-Z0-9_/-]+\\?p=[a-zA-Z0-9_-]{1,64}&s=app$").matches(path)) {
        "微信支付入口无效"
      }

      val api = WXAPIFactory.createWXAPI(context, appId, true)
      try {
        if (!api.isWXAppInstalled || !api.registerApp(appId)) return@AsyncFunction false

        api.sendReq(WXLaunchMiniProgram.Req().apply {
          userName = originalId
          this.path = path
          miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        })
      } finally {
        api.detach()
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("launchCashier") { originalId: String, path: String, isTest: Boolean ->
      val context = appContext.reactContext ?: error("应用尚未就绪")
      val appId = wechatAppId(context)

      require(Regex("^wx[a-zA-Z0-9]{16}$").matches(appId)) { "微信支付入口尚未配置" }
      // The cashier path must end in a ticket of exactly 64 lowercase hex characters.
      require(Regex("^gh_[a-zA-Z0-9]{1,61}$").matches(originalId) && path.length <= 256 &&
        Regex("^pages/appPay/appPay\\?ticket=[a-f0-9]{64}$").matches(path)) {
        "微信支付入口无效"
      }

      val api = WXAPIFactory.createWXAPI(context, appId, true)
      try {
        if (!api.isWXAppInstalled || !api.registerApp(appId)) return@AsyncFunction false

        api.sendReq(WXLaunchMiniProgram.Req().apply {
          userName = originalId
          this.path = path
          // isTest chooses the preview type instead of release, and no other type can reach
          // sendReq here.
          miniprogramType = if (isTest) WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
          else WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        })
      } finally {
        api.detach()
      }
    }.runOnQueue(Queues.MAIN)
  }
}

/*
 * Reads the WeChat app id from the app's manifest meta-data, returning an empty string when it is
 * absent.
 */
internal fun wechatAppId(context: Context): String =
  context.packageManager
    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    .metaData
    ?.getString("assist.wechat.appid")
    .orEmpty()
