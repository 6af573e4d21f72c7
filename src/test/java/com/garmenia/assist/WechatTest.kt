/*
 * Tests the AssistWechat module with WeChat installed as a package whose signature the SDK accepts
 * and whose content provider records mini-program launches. Logins go out as SendAuth requests to
 * WeChat's entry activity. Answers come back through the SDK's message channel to the app's
 * WXEntryActivity, which is built here so it hands the response to the module. Tests cover
 * availability, login results and timeouts, and the argument checks of launch and launchCashier.
 */
package com.garmenia.assist

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.net.Uri
import android.os.Looper
import com.garmenia.assist.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** WeChat's provider, which the SDK asks to open a mini program: it keeps each query's arguments. */
class WechatProvider : ContentProvider() {
  override fun onCreate() = true
  /**
   * Always returns no cursor, and each query records its last path segment and arguments for the
   * tests to compare.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    null.also { launches += "${uri.lastPathSegment} ${args!!.toList()}" }
  override fun getType(uri: Uri) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    /**
     * Static, so it outlives each provider instance, and installWechat clears it.
     */
    val launches = mutableListOf<String>()
  }
}

@RunWith(RobolectricTestRunner::class)
class WechatTest {
  private val payPath = "pages/pay/index?p=abc&s=app"
  /**
   * A 64-character lowercase hex ticket, and the cashier test shows that its uppercase form is
   * refused.
   */
  private val cashierPath = "pages/appPay/appPay?ticket=" + "0a".repeat(32)

  /**
   * Every test starts with a well-formed app id in meta-data.
   */
  @Before
  fun configure() = setMetaData("assist.wechat.appid" to "wx0123456789abcdef")

  /** WeChat with the certificate that the SDK checks, which stands in the SDK's own class file. */
  private fun installWechat() {
    val classFile = javaClass.classLoader!!
      .getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes()
    // The first run of 200 or more lowercase hex characters in the class file is taken as the
    // signature to install.
    val certificate = Regex("[0-9a-f]{200,}").find(String(classFile, Charsets.ISO_8859_1))!!.value
    shadowOf(app().packageManager).installPackage(PackageInfo().apply {
      packageName = "com.tencent.mm"
      signatures = arrayOf(Signature(certificate))
    })
    // Registers the recorder under the authority the SDK queries for launches.
    Robolectric.setupContentProvider(WechatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
    WechatProvider.launches.clear()
  }

  private fun call(function: String, vararg args: Any?) = await(host().call("AssistWechat", function, *args))

  private fun started(): Intent = shadowOf(app()).nextStartedActivity

  /** A login whose request went to WeChat: its promise and the state it carries. */
  private fun beginLogin(): Pair<CompletableFuture<*>, String> {
    // Clearing first makes sure started() returns the activity this login opened.
    shadowOf(app()).clearNextStartedActivities()
    val promise = host().call("AssistWechat", "login") as CompletableFuture<*>
    shadowOf(Looper.getMainLooper()).idle()
    val sent = started()
    assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent.component!!.className)
    // The request is rebuilt from the intent extras to read its scope and the state that the
    // answer must echo.
    val request = SendAuth.Req().apply { fromBundle(sent.extras) }
    assertEquals("snsapi_userinfo", request.scope)
    return promise to request.state
  }

  /** WeChat's answer, sent through the SDK's channel to the app's .wxapi.WXEntryActivity. */
  private fun answer(state: String, errCode: Int): WXEntryActivity {
    val bundle = Bundle().apply {
      SendAuth.Resp().also {
        it.state = state
        it.errCode = errCode
        it.code = "auth-code"
      }.toBundle(this)
      putString("wx_token_key", "com.tencent.mm.openapi.token")
    }
    shadowOf(app()).clearNextStartedActivities()
    MMessageActV2.send(app(), MMessageActV2.Args().apply {
      targetPkgName = app().packageName
      this.bundle = bundle
    })
    val intent = started()
    assertEquals(WXEntryActivity::class.java.name, intent.component!!.className)
    // Creating the entry activity is what passes the answer on, and the login test later checks
    // that it finishes.
    return Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()
  }

  @Test
  fun availabilityTellsUnconfiguredNotInstalledAndReady() {
    assertEquals("not-installed", call("availability"))
    installWechat()
    assertEquals("ready", call("availability"))
    setMetaData("assist.wechat.appid" to "")
    // A blank app id reports unconfigured even with WeChat installed.
    assertEquals("unconfigured", call("availability"))
  }

  @Test
  fun loginResolvesTheCodeAndBringsTheAppBack() {
    installWechat()
    val (promise, state) = beginLogin()
    val entry = answer(state, ErrCode.ERR_OK)
    assertEquals("auth-code", await(promise))
    val back = started()
    assertEquals(MainActivity::class.java.name, back.component!!.className)
    // Only the two reuse flags are compared, and any other bits on the intent are masked off.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    assertTrue(entry.isFinishing)
  }

  @Test
  fun loginRejectsBusyCancelledFailedAndTimedOut() {
    installWechat()
    val (first, state) = beginLogin()
    assertEquals("WECHAT_BUSY", rejection(host().call("AssistWechat", "login")).code)
    // An answer whose state isn't the pending login's state is ignored.
    answer("another-state", ErrCode.ERR_OK)
    assertFalse(first.isDone)
    answer(state, ErrCode.ERR_USER_CANCEL)
    assertEquals("已取消微信登录", rejection(first).message)

    val (second, secondState) = beginLogin()
    answer(secondState, ErrCode.ERR_AUTH_DENIED)
    assertEquals("微信授权未完成，请重试", rejection(second).message)

    val (third, _) = beginLogin()
    // Login times out at 120 s, which the test checks at 119 s and at 120 s.
    shadowOf(Looper.getMainLooper()).idleFor(119, TimeUnit.SECONDS)
    assertFalse(third.isDone)
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    assertEquals("微信授权超时，请重试", rejection(third).message)
  }

  @Test
  fun loginNeedsAValidAppIdAndWechat() {
    // Without WeChat installed the code is WECHAT_UNAVAILABLE, and a short app id gets the
    // not-configured message.
    assertEquals("WECHAT_UNAVAILABLE", rejection(host().call("AssistWechat", "login")).code)
    setMetaData("assist.wechat.appid" to "wx0123")
    assertEquals("微信登录尚未配置", rejection(host().call("AssistWechat", "login")).message)
  }

  @Test
  fun launchOpensTheMiniProgramPath() {
    // Launch resolves false without WeChat rather than rejecting.
    assertEquals(false, call("launch", "gh_abc123", payPath))
    installWechat()
    assertEquals(true, call("launch", "gh_abc123", payPath))
    // The provider gets the app id, username, path, type 0 and an empty string.
    assertEquals(listOf("launchWXMiniprogram [wx0123456789abcdef, gh_abc123, $payPath, 0, ]"), WechatProvider.launches)
    // Three inputs are refused: a username without the gh_ prefix, a path without s=app, and a
    // path with an extra parameter. Each rejection is read back as an Exception.
    listOf("abc123" to payPath, "gh_abc123" to "pages/pay/index?p=abc", "gh_abc123" to "$payPath&x=1").forEach {
      assertEquals("微信支付入口无效", (call("launch", it.first, it.second) as Exception).message)
    }
  }

  @Test
  fun launchCashierOpensTheTicketPathAsTestOrRelease() {
    assertEquals(false, call("launchCashier", "gh_abc123", cashierPath, false))
    installWechat()
    assertEquals(true, call("launchCashier", "gh_abc123", cashierPath, false))
    assertEquals(true, call("launchCashier", "gh_abc123", cashierPath, true))
    // false sends type 0 and true sends type 2.
    assertEquals(
      listOf(0, 2).map { "launchWXMiniprogram [wx0123456789abcdef, gh_abc123, $cashierPath, $it, ]" },
      WechatProvider.launches,
    )
    assertEquals("微信支付入口无效", (call("launchCashier", "gh_abc123", cashierPath.uppercase(), false) as Exception).message)
  }
}
