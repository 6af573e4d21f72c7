/*
 * Checks the push side of the app. Notification taps and the popup activity turn push extras into
 * an inbox deep link on MainActivity. The AssistNative module reads the push keys from meta-data
 * and registers with the push service. Before each test the module's static registration future is
 * reset and the push factory re-initialised, so each test starts as a fresh process would. Taps go
 * through a broadcast to the receiver, and popups through building the activity with push data.
 */
package com.garmenia.assist

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.aliyun.ams.push.AliyunPushMessageReceiver
import com.garmenia.assist.nativebridge.AssistNativeModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class PushTest {
  /**
   * A lowercase UUID, and the bad-data test shows that its uppercase form is refused.
   */
  private val id = "0123abcd-4567-89ab-cdef-0123456789ab"
  private val inbox = "dazhiassist://inbox?message_id=$id&user_id=42"
  /**
   * Both flags reuse the running MainActivity. A tap from the receiver must also add
   * FLAG_ACTIVITY_NEW_TASK, while a popup must not.
   */
  private val top = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
  private val keys = arrayOf("assist.push.key" to "key", "assist.push.secret" to "secret")

  @Before
  fun newProcess() {
    ReflectionHelpers.setStaticField(AssistNativeModule::class.java, "registration", null)
    PushServiceFactory.init(PushInitConfig.Builder().build())
  }

  private fun tap(extraMap: String): Intent? {
    // The receiver gets the ext data as the extra "extraMap". After the main looper idles, the
    // activity it started is returned, or null if none.
    app().sendBroadcast(Intent(AliyunPushMessageReceiver.ACTION_NOTIFICATION_OPENED).putExtra("extraMap", extraMap))
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(app()).nextStartedActivity
  }

  private fun popup(intent: Intent) = Robolectric.buildActivity(AssistPushPopupActivity::class.java, intent).create().get()

  private fun registration() =
    ReflectionHelpers.getStaticField<CompletableFuture<*>?>(AssistNativeModule::class.java, "registration")

  @Test
  fun notificationTapOpensTheInbox() {
    val intent = tap("""{"message_id":"$id","user_id":"42"}""")!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(inbox, intent.dataString)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or top, intent.flags)
  }

  @Test
  fun notificationTapWithBadDataOpensNothing() {
    // Each payload fails one check: an uppercase id, a user id with a letter, no user id, or text
    // that isn't JSON. The payload also serves as the assertion message.
    listOf(
      """{"message_id":"${id.uppercase()}","user_id":"42"}""",
      """{"message_id":"$id","user_id":"4a"}""",
      """{"message_id":"$id"}""",
      "not json",
    ).forEach { assertNull(it, tap(it)) }
  }

  @Test
  fun popupOpensTheInboxAndFinishes() {
    val data = JSONObject().put("title", "t").put("summary", "s")
      .put("ext", JSONObject().put("message_id", id).put("user_id", "42"))
    val activity = popup(Intent().putExtra(AndroidPopupActivity.EXTRA_PUSH_DATA, data.toString()))
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(inbox, intent.dataString)
    assertEquals(top, intent.flags)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun popupWithoutOrWithBrokenPushDataOnlyFinishes() {
    // Missing push data and unparsable push data both end in finish() with nothing started.
    listOf(Intent(), Intent().putExtra(AndroidPopupActivity.EXTRA_PUSH_DATA, "{")).forEach {
      val activity = popup(it)
      assertTrue(activity.isFinishing)
      assertNull(shadowOf(activity).nextStartedActivity)
    }
  }

  @Test
  fun pushConfigReadsTheMetaData() {
    // Without meta-data both values come back as empty strings rather than as missing keys.
    assertEquals(mapOf("appKey" to "", "appSecret" to ""), host().call("AssistNative", "pushConfig"))
    setMetaData(*keys)
    assertEquals(mapOf("appKey" to "key", "appSecret" to "secret"), host().call("AssistNative", "pushConfig"))
  }

  @Test
  fun registerPushSavesTheOptInAndRegistersOncePerProcess() {
    setMetaData(*keys)
    app().onCreate()
    // Keys alone do not register at startup, because that needs the saved opt-in.
    assertNull(registration())
    assertEquals(mapOf("code" to "10000"), await(host().call("AssistNative", "registerPush")))
    assertTrue(app().getSharedPreferences("assist_push", Context.MODE_PRIVATE).getBoolean("initialized", false))
    // A second registration would now fail: the first one's answer stands.
    PushServiceFactory.init(PushInitConfig.Builder().build())
    assertEquals(mapOf("code" to "10000"), await(host().call("AssistNative", "registerPush")))
  }

  @Test
  fun registerPushWithoutKeysResolvesTheFailureCode() {
    assertEquals(mapOf("code" to "NOT_INITIALIZED"), await(host().call("AssistNative", "registerPush")))
  }

  @Test
  fun nextLaunchReregistersBeforeJavaScript() {
    setMetaData(*keys)
    // commit() writes synchronously, so the opt-in is stored before onCreate reads it.
    app().getSharedPreferences("assist_push", Context.MODE_PRIVATE).edit().putBoolean("initialized", true).commit()
    app().onCreate()
    // The future is already present right after onCreate, before any call from JavaScript.
    assertEquals(mapOf("code" to "10000"), registration()!!.get())
  }
}
