/*
 * Launches MainActivity under Robolectric through the package's launcher intent, then checks the
 * started app. It checks the resumed lifecycle, theme and fragment factory, and the Expo host with
 * its root component and five native modules. It also checks how the back button behaves at
 * different Android versions. Each test launches its own activity, and the two back tests differ
 * only in the SDK level seen while onBackPressed runs.
 */
package com.garmenia.assist

import android.os.Build
import androidx.lifecycle.Lifecycle
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * setup() drives create, start and resume, so the returned activity is already resumed.
   */
  private fun launch() = Robolectric.buildActivity(
    MainActivity::class.java,
    app().packageManager.getLaunchIntentForPackage(app().packageName),
  ).setup().get()

  @Test
  fun launcherResumesMainActivityWithTheFiveModules() {
    val activity = launch()
    val host = host()
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    assertEquals("main", host.mainComponentName)
    assertSame(activity, host.currentActivity)
    assertEquals(
      setOf("AssistNative", "AssistWechat", "AssistNumberAuth", "AssistUpdate", "AssistVoice"),
      host.modules.keys,
    )
    // Each module value is a pair, and its first element must see the application itself as its
    // React context.
    host.modules.values.forEach { assertSame(app(), it.first.appContext.reactContext) }
    println("Started ${app().javaClass.name}; ${activity.javaClass.name} ${activity.lifecycle.currentState}, " +
      "root component \"${host.mainComponentName}\"; Expo modules: ${host.modules.keys.joinToString()}")
  }

  @Test
  fun backOnAndroidROrOlderMovesTheTaskBack() {
    val activity = launch()
    // SDK_INT is overwritten for this one call only, and the finally block writes 35 back even if
    // onBackPressed throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertFalse(activity.isFinishing)
  }

  @Test
  fun backOnAndroidSAndLaterFinishes() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
