/*
 * Runs the AssistVoice module against a fake microphone. Each AudioRecord read takes the next
 * queued chunk of 1600 samples, or returns 0 when the queue is empty, and every "voice" event is
 * recorded. Tests queue speech and quiet chunks, call listen, then run the main looper until the
 * expected event arrives. Results are read from the event types, the volume codes and the WAV that
 * the audio event carries as a base64 data URI.
 */
package com.garmenia.assist

import android.Manifest
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
  /** The microphone: each read takes the next 100 ms chunk that the test queued, or nothing yet. */
  private val chunks = LinkedBlockingQueue<ShortArray>()
  private val events = Collections.synchronizedList(mutableListOf<Map<String, Any?>>())
  /**
   * chunk(900) and chunk(100) give an RMS of 900 and of 100. The tests expect 900 to count as
   * speech and 100 as quiet.
   */
  private val speech = chunk(900)
  private val quiet = chunk(100)

  @Before
  fun microphone() {
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        val chunk = chunks.poll() ?: return 0
        chunk.copyInto(data, offset)
        return chunk.size
      }
    })
    host().addListener { _, event, body -> if (event == "voice") events += body }
  }

  @After
  fun stop() {
    // Stopping after each test ends any turn still listening.
    await(host().call("AssistVoice", "stop"))
  }

  /** 1600 samples of +-level: an RMS of level. */
  private fun chunk(level: Int) = ShortArray(1600) { (if (it % 2 == 0) level else -level).toShort() }

  private fun feed(vararg runs: Pair<Int, ShortArray>) = runs.forEach { (count, chunk) -> repeat(count) { chunks += chunk } }

  private fun listen(releaseWhenStopped: Boolean = false) = await(host().call("AssistVoice", "listen", releaseWhenStopped))

  private fun types() = synchronized(events) { events.map { it["type"] } }

  /** Runs the main looper until [until] holds, or for a quarter of a second when nothing is awaited. */
  private fun settle(until: (() -> Boolean)? = null) {
    val end = System.currentTimeMillis() + if (until == null) 250 else 10_000
    while (until?.invoke() != true && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  private fun lastWav() = Base64.getDecoder().decode((events.last()["text"] as String).removePrefix("data:audio/wav;base64,"))

  /**
   * Keeps only the events that end a turn.
   */
  private fun ending() = types().filter { it != "listening" && it != "volume" }

  @Test
  fun turnEndsWithTheWavAfterSpeechAndSilence() {
    assertEquals(true, await(host().call("AssistVoice", "prepare")))
    feed(3 to speech, 12 to quiet)
    listen()
    settle { "audio" in types() }
    // Three speech and twelve quiet chunks give 15 volume events, and the turn ends after the
    // twelve quiet ones with the audio.
    assertEquals(listOf("listening") + List(15) { "volume" } + "audio", types())
    // Speech chunks report volume code 5 and quiet ones report 0.
    assertEquals(List(3) { 5 } + List(12) { 0 }, events.filter { it["type"] == "volume" }.map { it["code"] })
    val wav = lastWav()
    val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF", String(wav, 0, 4))
    // The RIFF size is 36 plus the data, where the data is 15 chunks × 1600 samples × 2 bytes =
    // 48000 bytes, mono at 16000 Hz and 16 bits.
    assertEquals(36 + 15 * 3200, header.getInt(4))
    assertEquals(1, header.getShort(22).toInt())
    assertEquals(16000, header.getInt(24))
    assertEquals(16, header.getShort(34).toInt())
    assertEquals(15 * 3200, header.getInt(40))
    // The first two samples are the speech chunk's +900 and -900, so the WAV keeps audio from the
    // start of the turn.
    assertEquals(900, header.getShort(44).toInt())
    assertEquals(-900, header.getShort(46).toInt())
  }

  @Test
  fun silenceAloneEndsAfter8sWithRecognitionError() {
    // 80 quiet chunks are 8 s at 100 ms each, and with no speech the turn ends in recognitionError
    // code 6.
    feed(80 to quiet)
    listen()
    settle { "recognitionError" in types() }
    assertEquals(listOf("recognitionError"), ending())
    assertEquals(6, events.last()["code"])
  }

  @Test
  fun holdingTurnIgnoresSilenceUntilFinishRecording() {
    feed(2 to speech, 20 to quiet)
    listen(releaseWhenStopped = true)
    // Waits until all 22 chunks are read, then a quarter second more, to show that 2 s of quiet do
    // not end a held turn.
    settle { chunks.isEmpty() }
    settle()
    assertEquals(listOf<Any?>(), ending())
    await(host().call("AssistVoice", "finishRecording"))
    settle { "audio" in types() }
    assertEquals(listOf("audio"), ending())
    // finishRecording keeps all 22 chunks: 44 header bytes plus 22 × 3200.
    assertEquals(44 + 22 * 3200, lastWav().size)
  }

  @Test
  fun stopBackgroundAndANewListenEndTheTurnSilently() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    feed(1 to speech)
    listen()
    settle()
    // After stop, twelve quiet chunks that would otherwise end the turn produce nothing, and the
    // same holds after pausing the activity.
    await(host().call("AssistVoice", "stop"))
    feed(12 to quiet)
    settle()
    chunks.clear()

    feed(1 to speech)
    listen()
    settle()
    activity.pause()
    feed(12 to quiet)
    settle()
    chunks.clear()
    assertEquals(listOf<Any?>(), ending())

    feed(1 to speech)
    listen()
    settle()
    // A second listen replaces the first turn, so only the new turn's speech and silence produce
    // one audio event.
    listen()
    feed(1 to speech, 12 to quiet)
    settle { "audio" in types() }
    assertEquals(listOf("audio"), ending())
  }

  @Test
  fun listenWithoutThePermissionRejects() {
    shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("请允许麦克风权限后再通话", rejection(host().call("AssistVoice", "listen", false)).message)
    // When listen is rejected for the missing permission, it emits no event at all.
    assertTrue(events.isEmpty())
  }
}
