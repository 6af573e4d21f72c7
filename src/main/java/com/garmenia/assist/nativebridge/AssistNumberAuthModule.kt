package com.garmenia.assist.nativebridge

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class AssistNumberAuthModule : Module() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Promise of the login in progress. While it is non-null the module counts as busy, and finish
   * clears it, so each login settles at most once.
   */
  private var pending: Promise? = null
  private var helper: PhoneNumberAuthHelper? = null
  /**
   * Bumped at every start and every finish. Callbacks capture the value at start and drop
   * themselves if it has changed, so late events from an earlier attempt do nothing.
   */
  private var generation = 0

  /**
   * Posted 15 s after the start and re-posted for 180 s on code 600001. When it fires, it rejects
   * whatever login is still pending.
   */
  private val timeout = Runnable {
    finish(token = null, code = "NUMBER_AUTH_TIMEOUT", message = "本机号码认证超时，请使用微信或手机号登录")
  }

  override fun definition() = ModuleDefinition {
    Name("AssistNumberAuth")

    AsyncFunction("login") { sdkInfo: String, userAgreementUrl: String, privacyUrl: String, promise: Promise ->
      if (pending != null) {
        promise.reject("NUMBER_AUTH_BUSY", "请先完成当前登录", null)
        return@AsyncFunction
      }
      val activity = appContext.currentActivity
      if (
        activity == null ||
        activity.isFinishing ||
        sdkInfo.isBlank() ||
        !userAgreementUrl.startsWith("https://") ||
        !privacyUrl.startsWith("https://")
      ) {
        promise.reject("NUMBER_AUTH_CONFIG", "本机号码认证尚未就绪，请使用其他方式登录", null)
        return@AsyncFunction
      }

      pending = promise
      generation += 1
      // Snapshot of the generation that the listener closures compare against.
      val currentGeneration = generation
      try {
        val listener = object : TokenResultListener {
          override fun onTokenSuccess(value: String?) = receive(value)
          override fun onTokenFailed(value: String?) = receive(value)

          private fun receive(value: String?) {
            // Posting moves each SDK callback onto the main looper, where all of this module's
            // fields are read and written.
            handler.post {
              if (currentGeneration != generation || pending == null) return@post
              val result = try {
                // A null or malformed payload becomes an empty object, so optString returns "" and
                // the else branch rejects.
                JSONObject(value ?: "{}")
              } catch (_: Exception) {
                JSONObject()
              }
              when (result.optString("code")) {
                // Auth page is shown: give the user more time before timing out
                "600001" -> {
                  // If this code arrives 4 s in, the remaining 11 s of the first timeout are
                  // replaced by a fresh 180 s.
                  handler.removeCallbacks(timeout)
                  handler.postDelayed(timeout, 180_000)
                }
                "600000" -> {
                  val token = result.optString("token")
                  // Code 600000 with a blank token still rejects.
                  if (token.isNotBlank()) finish(token, "", "") else finish(null, "NUMBER_AUTH_FAILED", "未能确认本机号码，请使用其他方式登录")
                }
                "700000" -> finish(null, "NUMBER_AUTH_CANCELLED", "已取消一键登录")
                "700001" -> finish(null, "NUMBER_AUTH_SWITCH", "使用其他手机号登录")
                else -> finish(null, "NUMBER_AUTH_FAILED", "本机号码认证未完成，请确认移动数据已开启，或使用微信、手机号登录")
              }
            }
          }
        }

        val authHelper = PhoneNumberAuthHelper.getInstance(activity.applicationContext, listener)
        helper = authHelper
        authHelper.setAuthSDKInfo(sdkInfo)
        authHelper.setAuthListener(listener)
        // Codes 700000 and 700001 can arrive here and through the token listener. Whichever runs
        // second finds pending null and does nothing.
        authHelper.setUIClickListener(AuthUIControlClickListener { code, _, _ ->
          handler.post {
            if (currentGeneration != generation) return@post
            when (code) {
              "700000" -> finish(null, "NUMBER_AUTH_CANCELLED", "已取消一键登录")
              "700001" -> finish(null, "NUMBER_AUTH_SWITCH", "使用其他手机号登录")
            }
          }
        })
        authHelper.setAuthUIConfig(
          AuthUIConfig.Builder()
            .setNavText("登录大志")
            .setLogoHidden(true)
            .setLogBtnText("本机号码一键登录")
            .setSwitchAccText("使用其他手机号登录")
            .setSwitchAccHidden(false)
            .setPrivacyState(false)
            .setCheckboxHidden(false)
            .setAppPrivacyOne("《用户协议》", userAgreementUrl)
            .setAppPrivacyTwo("《隐私政策》", privacyUrl)
            .setAppPrivacyColor(Color.DKGRAY, Color.rgb(181, 93, 61))
            .create()
        )
        // If getLoginToken throws, the catch calls finish, which removes this timeout again.
        handler.postDelayed(timeout, 15_000)
        // This 5 s value goes to the SDK and is separate from the module's own 15 s timeout.
        authHelper.getLoginToken(activity, 5_000)
      } catch (_: Exception) {
        finish(null, "NUMBER_AUTH_FAILED", "本机号码认证暂不可用，请使用其他方式登录")
      }
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      // When no login is pending, finish returns at once.
      handler.post { finish(null, "NUMBER_AUTH_CANCELLED", "已取消一键登录") }
    }
  }

  private fun finish(token: String?, code: String, message: String) {
    // This early return makes repeated calls from the timeout, listeners and OnDestroy harmless.
    val promise = pending ?: return
    pending = null
    // Invalidates callbacks that were already posted but have not yet run.
    generation += 1
    handler.removeCallbacks(timeout)
    try {
      helper?.hideLoginLoading()
      helper?.quitLoginPage()
      helper?.setAuthListener(null)
      helper?.setUIClickListener(null)
    } catch (_: Exception) {
    }
    helper = null
    if (token != null) promise.resolve(token) else promise.reject(code, message, null)
  }
}
