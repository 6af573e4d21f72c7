/*
 * Exposes the shared WeChat entry activity under this package, adding no behaviour.
 */
package com.garmenia.assist.wxapi

import com.garmenia.assist.nativebridge.AssistWechatEntryActivity

class WXEntryActivity : AssistWechatEntryActivity()
