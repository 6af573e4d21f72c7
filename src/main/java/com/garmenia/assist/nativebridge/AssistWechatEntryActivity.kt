/*
 * Receives WeChat SDK callbacks. It hands incoming intents to the IWXAPI, passes sign-in responses
 * to WechatLoginRequest, brings the app's launcher activity back to the front and then closes
 * itself.
 */
package com.garmenia.assist.nativebridge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

open class AssistWechatEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = wechatAppId(this)
        // Without an app id there is no API to pass the intent to, so the activity just closes.
        if (appId.isEmpty()) {
            finish()
            return
        }
        val local = WXAPIFactory.createWXAPI(this, appId, true)
        api = local
        if (local?.handleIntent(intent, this) != true) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the intent handled here.
        setIntent(intent)
        if (api?.handleIntent(intent, this) != true) finish()
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) WechatLoginRequest.receive(resp)
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            // CLEAR_TOP with SINGLE_TOP reuses the running launcher activity instead of stacking a
            // new one above this one.
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
        finish()
    }

    override fun onDestroy() {
        api?.detach()
        super.onDestroy()
    }
}
