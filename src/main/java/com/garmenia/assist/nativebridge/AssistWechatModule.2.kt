/*
 * Reads the WeChat app id from the app's manifest meta-data, returning an empty string when it is
 * absent.
 */
package com.garmenia.assist.nativebridge

import android.content.Context
import android.content.pm.PackageManager

internal fun wechatAppId(context: Context): String =
  context.packageManager
    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    .metaData
    ?.getString("assist.wechat.appid")
    .orEmpty()
