/*
 * Drives the AssistNumberAuth module's login through the Expo host and plays the carrier SDK by
 * calling the listeners the module left on it. login() starts the call and idles the looper so the
 * module has set those listeners, sdk() reads the module's private helper field, and answer()
 * feeds token JSON. The tests cover resolving, the distinct rejection codes, settling only once,
 * busy and teardown, the two timeouts, and the argument checks.
 */
package com.garmenia.assist

import android.os.Looper
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NumberAuthTest {
  private lateinit var activity: ActivityController<MainActivity>
  private val looper get() = shadowOf(Looper.getMainLooper())

  @Before
  fun resume() {
    // Login needs a live activity, and the config test destroys this one to get the rejection.
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** Starts a login as JavaScript does; the SDK then holds the module's listeners. */
  private fun login(sdkInfo: String = "sdk-info", privacyUrl: String = "https://example.com/privacy"): CompletableFuture<*> {
    val promise = host().call("AssistNumberAuth", "login", sdkInfo, "https://example.com/terms", privacyUrl)
    looper.idle()
    return promise as CompletableFuture<*>
  }

  private fun sdk() = ReflectionHelpers.getField<PhoneNumberAuthHelper>(host().modules.getValue("AssistNumberAuth").first, "helper")

  private fun answer(json: String) = sdk().tokenListener!!.onTokenSuccess(json)

  @Test
  fun loginWithoutMobileNetworkRejectsAndReleasesTheSdk() {
    val promise = login()
    val sdk = sdk()
    // The test answers nothing for 5 s, and the failure must also clear both listeners on the SDK.
    looper.idleFor(5, TimeUnit.SECONDS)
    val failed = rejection(promise)
    assertEquals("NUMBER_AUTH_FAILED", failed.code)
    assertEquals("本机号码认证未完成，请确认移动数据已开启，或使用微信、手机号登录", failed.message)
    assertNull(sdk.tokenListener)
    assertNull(sdk.clickListener)
  }

  @Test
  fun tokenResolvesAndABlankTokenRejects() {
    val promise = login()
    answer("""{"code":"600000","token":"carrier-token"}""")
    assertEquals("carrier-token", await(promise))
    val blank = login()
    answer("""{"code":"600000","token":" "}""")
    // A token of only whitespace counts as none, so code 600000 alone does not resolve the
    // promise.
    assertEquals("NUMBER_AUTH_FAILED", rejection(blank).code)
  }

  @Test
  fun cancelAndSwitchRejectOnceFromEitherListener() {
    val cancelled = login()
    val token = sdk().tokenListener!!
    // The click with 700000 settles the promise as cancelled, and the later token failure from the
    // same attempt must not settle it again.
    sdk().clickListener!!.onClick("700000", app(), "{}")
    token.onTokenFailed("""{"code":"700001"}""")
    assertEquals("NUMBER_AUTH_CANCELLED", rejection(cancelled).code)
    val switched = login()
    answer("""{"code":"700001"}""")
    assertEquals("NUMBER_AUTH_SWITCH", rejection(switched).code)
    // The first attempt's listener no longer reaches the next login.
    val next = login()
    token.onTokenSuccess("""{"code":"600000","token":"late"}""")
    looper.idle()
    assertFalse(next.isDone)
    // A second login while one is pending is refused at once, and destroying the host then rejects
    // the pending one as cancelled.
    assertEquals("NUMBER_AUTH_BUSY", rejection(host().call("AssistNumberAuth", "login", "sdk-info", "https://a", "https://b")).code)
    host().destroy()
    assertEquals("NUMBER_AUTH_CANCELLED", rejection(next).code)
  }

  @Test
  fun silenceTimesOutAfter15sOr180sOnceTheAuthPageShows() {
    val quick = login()
    // With the auth listener cleared, the test expects the module's own timer to settle the
    // promise after 15 s of silence.
    sdk().setAuthListener(null)
    looper.idleFor(15, TimeUnit.SECONDS)
    assertEquals("NUMBER_AUTH_TIMEOUT", rejection(quick).code)
    val slow = login()
    val token = sdk().tokenListener!!
    sdk().setAuthListener(null)
    // Code 600001 lengthens the limit to 180 s, which the test checks at 179 s and at 180 s.
    token.onTokenSuccess("""{"code":"600001"}""")
    looper.idleFor(179, TimeUnit.SECONDS)
    assertFalse(slow.isDone)
    looper.idleFor(1, TimeUnit.SECONDS)
    assertEquals("NUMBER_AUTH_TIMEOUT", rejection(slow).code)
  }

  @Test
  fun loginNeedsAnActivityInfoAndHttpsLinks() {
    assertEquals("NUMBER_AUTH_CONFIG", rejection(login(sdkInfo = " ")).code)
    assertEquals("NUMBER_AUTH_CONFIG", rejection(login(privacyUrl = "http://example.com/privacy")).code)
    activity.pause().stop().destroy()
    assertEquals("NUMBER_AUTH_CONFIG", rejection(login()).code)
  }
}
