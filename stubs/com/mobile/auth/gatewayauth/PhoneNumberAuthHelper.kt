/*
 * Stand-in for the Aliyun number auth SDK (not served; a carrier sign-in service). It answers as a
 * device with no mobile network does: the carrier is never reached, so once the timeout given to
 * getLoginToken has passed, it reports a failure code in JSON to the token listener set then. It
 * never makes up a token.
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

interface TokenResultListener {
  fun onTokenSuccess(value: String?)
  fun onTokenFailed(value: String?)
}

fun interface AuthUIControlClickListener {
  fun onClick(code: String, context: Context, jsonString: String)
}

/** The login page's look; this stand-in shows no page, so it keeps none of it. */
class AuthUIConfig private constructor() {
  class Builder {
    fun setNavText(text: String) = this
    fun setLogoHidden(hidden: Boolean) = this
    fun setLogBtnText(text: String) = this
    fun setSwitchAccText(text: String) = this
    fun setSwitchAccHidden(hidden: Boolean) = this
    fun setPrivacyState(checked: Boolean) = this
    fun setCheckboxHidden(hidden: Boolean) = this
    fun setAppPrivacyOne(name: String, url: String) = this
    fun setAppPrivacyTwo(name: String, url: String) = this
    fun setAppPrivacyColor(base: Int, link: Int) = this
    fun create() = AuthUIConfig()
  }
}

class PhoneNumberAuthHelper private constructor() {
  var tokenListener: TokenResultListener? = null
    private set
  var clickListener: AuthUIControlClickListener? = null
    private set

  /** The carrier is never reached, so the key that it would check is not needed. */
  fun setAuthSDKInfo(info: String) = Unit

  fun setAuthListener(listener: TokenResultListener?) {
    tokenListener = listener
  }

  fun setUIClickListener(listener: AuthUIControlClickListener?) {
    clickListener = listener
  }

  fun setAuthUIConfig(config: AuthUIConfig) = Unit

  fun getLoginToken(context: Context, timeout: Int) {
    Handler(Looper.getMainLooper()).postDelayed({
      tokenListener?.onTokenFailed(JSONObject().put("code", "600008").put("msg", "移动网络未开启").toString())
    }, timeout.toLong())
  }

  fun hideLoginLoading() = Unit

  fun quitLoginPage() = Unit

  companion object {
    private val instance = PhoneNumberAuthHelper()

    fun getInstance(context: Context, listener: TokenResultListener?) = instance.apply { tokenListener = listener }
  }
}
