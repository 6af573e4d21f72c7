/*
 * Tracks one WeChat login at a time: begin saves the promise, issues a random state and arms a
 * 120-second timeout; receive matches that state and hands the code or an error to finish, which
 * clears the state and settles the promise.
 */
package com.garmenia.assist.nativebridge

import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import expo.modules.kotlin.Promise
import java.util.UUID

object WechatLoginRequest {
  private val handler = Handler(Looper.getMainLooper())
  private var promise: Promise? = null
  private var state: String? = null
  private val timeout = Runnable {
    finish(null, "微信授权超时，请重试")
  }

  fun begin(value: Promise): String? {
    if (promise != null) {
      value.reject("WECHAT_BUSY", "请先完成当前微信授权", null)
      return null
    }
    promise = value
    state = UUID.randomUUID().toString()
    handler.postDelayed(timeout, 120_000)
    return state
  }

  fun receive(resp: SendAuth.Resp) {
    if (promise == null) return
    // A response with a different state is ignored, leaving the promise pending.
    if (resp.state != state) return
    if (resp.errCode == BaseResp.ErrCode.ERR_OK && !resp.code.isNullOrEmpty()) {
      finish(resp.code, null)
      return
    }
    finish(null, if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) "已取消微信登录" else "微信授权未完成，请重试")
  }

  fun finish(code: String?, error: String?) {
    // A call after the promise is settled returns here, so a late timeout or response does
    // nothing.
    val value = promise ?: return
    promise = null
    state = null
    handler.removeCallbacks(timeout)
    if (code != null) {
      value.resolve(code)
    } else {
      value.reject("WECHAT_AUTH", error ?: "微信授权未完成", null)
    }
  }

}
