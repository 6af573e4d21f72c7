/*
 * Handles notification taps that arrive through the popup activity. It rebuilds the same inbox
 * deep link as the receiver and hands it to MainActivity. Every callback then finishes the
 * activity so it never stays on screen.
 */
package com.garmenia.assist

import android.content.Intent
import android.net.Uri

import com.alibaba.sdk.android.push.AndroidPopupActivity

class AssistPushPopupActivity : AndroidPopupActivity() {
    override fun onSysNoticeOpened(title: String, summary: String, extMap: Map<String, String>) {
        val uri = Uri.Builder()
            .scheme("dazhiassist")
            .authority("inbox")
            .appendQueryParameter("message_id", extMap["message_id"] ?: "")
            .appendQueryParameter("user_id", extMap["user_id"] ?: "")
            .build()
        // NEW_TASK is not needed here because this is an activity context.
        startActivity(
            Intent(this, MainActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .setData(uri)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
        )
        finish()
    }

    override fun onNotPushData(intent: Intent) {
        super.onNotPushData(intent)
        finish()
    }

    override fun onParseFailed(intent: Intent) {
        super.onParseFailed(intent)
        finish()
    }
}
