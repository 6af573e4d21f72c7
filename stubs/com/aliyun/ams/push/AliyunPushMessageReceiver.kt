/*
 * Stand-in for the Aliyun push SDK's receiver (not served): a notification-opened broadcast, with
 * the extras "title", "summary" and "extraMap" (JSON), reaches onNotificationOpened.
 */
package com.aliyun.ams.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class AliyunPushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_NOTIFICATION_OPENED) return
    onNotificationOpened(
      context,
      intent.getStringExtra("title").orEmpty(),
      intent.getStringExtra("summary").orEmpty(),
      intent.getStringExtra("extraMap").orEmpty(),
    )
  }

  open fun onNotificationOpened(context: Context, title: String, summary: String, extraMap: String) = Unit

  companion object {
    const val ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED"
  }
}
