/*
 * Records one microphone turn at a time as 16 kHz mono 16-bit PCM and sends it to JavaScript as a
 * base64 WAV data URI on the "voice" event. listen opens an AudioRecord on the main queue, and a
 * background thread reads from it, reports a 0–10 volume level and ends the turn on silence, a
 * time limit, a size cap or finishRecording. stop bumps the generation, so the thread leaves its
 * loop and its late events are dropped, and the thread releases the AudioRecord itself.
 */
package com.garmenia.assist.nativebridge

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt

class AssistVoiceModule : Module() {
    @Volatile private var recorder: AudioRecord? = null
    /**
     * Read by the capture loop on every pass; listen resets it, so an earlier finish request never
     * ends a new turn.
     */
    @Volatile private var finishCapture = false

    // Each stop bumps the generation, so events from an older recording
    // turn are dropped instead of being delivered.
    private val generation = AtomicInteger(0)
    private val main = Handler(Looper.getMainLooper())

    /**
     * The generation is checked when the post runs, so an event queued just before a stop is still
     * dropped.
     */
    private fun event(turn: Int, type: String, text: String = "", code: Int = 0) {
        main.post {
            if (generation.get() == turn) {
                sendEvent("voice", mapOf("type" to type, "text" to text, "code" to code))
            }
        }
    }

    /**
     * Only stops the AudioRecord; the capture thread's finally block releases it after seeing the
     * new generation.
     */
    private fun stop() {
        generation.incrementAndGet()
        try {
            recorder?.stop()
        } catch (_: Exception) {
        }
        recorder = null
    }

    /**
     * Canonical 44-byte header: byte rate 16000×1×16/8 = 32000, block align 2, RIFF size 36 plus
     * data length.
     */
    private fun wav(pcm: ByteArray): ByteArray {
        val sample = 16000
        val channels = 1
        val bits = 16
        val byteRate = sample * channels * bits / 8
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
            .putInt(36 + pcm.size)
            .put("WAVEfmt ".toByteArray())
            .putInt(16)
            .putShort(1)
            .putShort(channels.toShort())
            .putInt(sample)
            .putInt(byteRate)
            .putShort((channels * bits / 8).toShort())
            .putShort(bits.toShort())
            .put("data".toByteArray())
            .putInt(pcm.size)
        return header.array() + pcm
    }

    override fun definition() = ModuleDefinition {
        Name("AssistVoice")
        Events("voice")

        // Does not open the microphone; the permission is checked on the
        // first call to listen.
        AsyncFunction("prepare") { true }.runOnQueue(Queues.MAIN)

        AsyncFunction("listen") { releaseWhenStopped: Boolean ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("应用尚未就绪")
            val permission = Manifest.permission.RECORD_AUDIO
            if (context.checkSelfPermission(permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                throw IllegalStateException("请允许麦克风权限后再通话")
            }
            // Ends any previous turn; the generation read afterwards is the turn number that every
            // event and loop check of this turn compares against.
            stop()
            finishCapture = false
            val turn = generation.get()
            val sample = 16000
            val minimum = AudioRecord.getMinBufferSize(
                sample,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sample,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, sample / 5) * 2,
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                throw IllegalStateException("麦克风暂时不可用")
            }
            recorder = record
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                record.release()
                recorder = null
                throw IllegalStateException("无法开始录音")
            }
            event(turn, "listening")
            Thread {
                val bytes = ByteArrayOutputStream()
                // Each read takes 1600 samples, which is 100 ms.
                val data = ShortArray(sample / 10)
                var loudEnough = false
                var silence = 0
                val startedAt = SystemClock.elapsedRealtime()
                try {
                    // Caps: 640000 bytes (20 s at 32000 bytes/s) or 20000 ms. When
                    // releaseWhenStopped is false, a turn with no loud chunk also ends after 8000
                    // ms.
                    while (
                        generation.get() == turn &&
                        bytes.size() < sample * 40 &&
                        (SystemClock.elapsedRealtime() - startedAt).let {
                            !finishCapture &&
                                it < 20000 &&
                                (releaseWhenStopped || loudEnough || it < 8000)
                        }
                    ) {
                        // With non-blocking reads the exit conditions are rechecked about every 20
                        // ms. A negative count ends the turn through the catch.
                        val count = record.read(data, 0, data.size, AudioRecord.READ_NON_BLOCKING)
                        if (count < 0) throw IllegalStateException("录音数据读取失败")
                        if (count == 0) {
                            Thread.sleep(20)
                            continue
                        }
                        var square = 0.0
                        for (i in 0 until count) {
                            val value = data[i].toInt()
                            square += value * value
                            // Low byte first, matching the little-endian header.
                            bytes.write(value and 255)
                            bytes.write(value shr 8 and 255)
                        }
                        val amplitude = sqrt(square / count)
                        // RMS scaled to 0–10, e.g. 900 → 900/180 = 5, and 1800 or above → 10.
                        val level = (amplitude / 180).toInt().coerceIn(0, 10)
                        event(turn, "volume", code = level)
                        // Silence is counted in samples, and any chunk above 350 RMS resets it.
                        if (amplitude > 350) {
                            loudEnough = true
                            silence = 0
                        } else {
                            silence += count
                        }
                        // After speech, 19200 quiet samples (1.2 s) end the turn.
                        if (
                            !releaseWhenStopped &&
                            loudEnough &&
                            silence >= sample * 6 / 5
                        ) {
                            break
                        }
                        // Without speech, 256000 bytes (8 s) end the turn.
                        if (
                            !releaseWhenStopped &&
                            !loudEnough &&
                            bytes.size() >= sample * 16
                        ) {
                            break
                        }
                    }
                    // A stopped turn sends nothing. Otherwise audio is sent only if some chunk was
                    // loud; if none was, recognitionError with code 6 is sent.
                    if (generation.get() == turn) {
                        if (loudEnough) {
                            event(
                                turn,
                                "audio",
                                "data:audio/wav;base64," +
                                    Base64.encodeToString(wav(bytes.toByteArray()), Base64.NO_WRAP)
                            )
                        } else {
                            event(turn, "recognitionError", code = 6)
                        }
                    }
                } catch (_: Exception) {
                    event(turn, "error", "录音没有完成，请重试")
                } finally {
                    try {
                        record.stop()
                    } catch (_: Exception) {
                    }
                    record.release()
                    // Leaves the reference alone if a newer listen has replaced it.
                    if (recorder === record) recorder = null
                }
            }.start()
        }.runOnQueue(Queues.MAIN)

        // The loop ends at its next check and still sends the audio gathered so far if it
        // contained speech.
        AsyncFunction("finishRecording") {
            finishCapture = true
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("stop") {
            stop()
        }.runOnQueue(Queues.MAIN)

        // The bumped generation means this turn ends with no audio or error event.
        OnActivityEntersBackground { stop() }
        // Stops any running recording on the main thread when the module goes away.
        OnDestroy { main.post { stop() } }
    }
}
