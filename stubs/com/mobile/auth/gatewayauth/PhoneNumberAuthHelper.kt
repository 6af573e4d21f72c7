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

class AuthUIConfig private constructor(val values: Map<String, Any>) {
  class Builder {
    private val values = mutableMapOf<String, Any>()

    private fun set(key: String, value: Any) = apply { values[key] = value }

    fun setNavText(text: String) = set("navText", text)
    fun setLogoHidden(hidden: Boolean) = set("logoHidden", hidden)
    fun setLogBtnText(text: String) = set("logBtnText", text)
    fun setSwitchAccText(text: String) = set("switchAccText", text)
    fun setSwitchAccHidden(hidden: Boolean) = set("switchAccHidden", hidden)
    fun setPrivacyState(checked: Boolean) = set("privacyState", checked)
    fun setCheckboxHidden(hidden: Boolean) = set("checkboxHidden", hidden)
    fun setAppPrivacyOne(name: String, url: String) = set("privacyOne", name to url)
    fun setAppPrivacyTwo(name: String, url: String) = set("privacyTwo", name to url)
    fun setAppPrivacyColor(base: Int, link: Int) = set("privacyColor", base to link)
    fun create() = AuthUIConfig(values.toMap())
  }
}

class PhoneNumberAuthHelper private constructor() {
  var tokenListener: TokenResultListener? = null
    private set
  var clickListener: AuthUIControlClickListener? = null
    private set
  private var sdkInfo = ""
  private var uiConfig: AuthUIConfig? = null

  fun setAuthSDKInfo(info: String) {
    sdkInfo = info
  }

  fun setAuthListener(listener: TokenResultListener?) {
    tokenListener = listener
  }

  fun setUIClickListener(listener: AuthUIControlClickListener?) {
    clickListener = listener
  }

  fun setAuthUIConfig(config: AuthUIConfig) {
    uiConfig = config
  }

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
