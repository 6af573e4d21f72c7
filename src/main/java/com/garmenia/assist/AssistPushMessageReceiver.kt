package com.garmenia.assist

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.aliyun.ams.push.AliyunPushMessageReceiver

import org.json.JSONObject

class AssistPushMessageReceiver : AliyunPushMessageReceiver() {
    override fun onNotificationOpened(
        context: Context,
        title: String,
        summary: String,
        extraMap: String,
    ) {
        try {
            val map = JSONObject(extraMap)
            val messageId = map.optString("message_id")
            val userId = map.optString("user_id")
            // Regex.matches needs the whole string to match, so a missing key fails here, because
            // optString then returns an empty string.
            if (!Regex("[a-f0-9-]{36}").matches(messageId) || !Regex("[0-9]+").matches(userId)) return

            val uri = Uri.Builder()
                .scheme("dazhiassist")
                .authority("inbox")
                .appendQueryParameter("message_id", messageId)
                .appendQueryParameter("user_id", userId)
                .build()
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(uri)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
            )
        } catch (e: Exception) {
            return
        }
    }
}
