/*
 * Stand-in for the Aliyun push SDK (not served): the callback, and the activity that vendor
 * channels open for a notification tap. The push data is the intent's extra "push_data", JSON of
 * {"title", "summary", "ext": {key: value}}.
 */
package com.alibaba.sdk.android.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

interface CommonCallback {
  fun onSuccess(response: String?)
  fun onFailed(errorCode: String?, errorMessage: String?)
}

abstract class AndroidPopupActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val data = intent.getStringExtra(EXTRA_PUSH_DATA) ?: return onNotPushData(intent)
    val json = try {
      JSONObject(data)
    } catch (e: JSONException) {
      return onParseFailed(intent)
    }
    val ext = json.optJSONObject("ext") ?: JSONObject()
    val extMap = ext.keys().asSequence().associateWith { ext.optString(it) }
    onSysNoticeOpened(json.optString("title"), json.optString("summary"), extMap)
  }

  abstract fun onSysNoticeOpened(title: String, summary: String, extMap: Map<String, String>)

  open fun onNotPushData(intent: Intent) = Unit

  open fun onParseFailed(intent: Intent) = Unit

  companion object {
    const val EXTRA_PUSH_DATA = "push_data"
  }
}
