/*
 * Expo native module that downloads, verifies and installs an APK update for the running app.
 * `download` checks the URL against per-build origin rules and the size against fixed bounds, then
 * either reuses a cached file or streams into a temporary file, sending progress events, and
 * renames it after validation. `install` re-validates the cached file and opens either the system
 * installer or the unknown-sources settings screen. The `downloading` flag allows only one
 * download at a time, `canceled` lets another call stop it, and `install` depends on `download`
 * having left `updates/latest.apk` in the cache directory.
 */
package com.garmenia.assist.nativebridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

class AssistUpdateModule : Module() {
  /**
   * Claimed with compareAndSet at the start of `download` and cleared in its outer finally, so a
   * second concurrent call throws instead of sharing the files.
   */
  private val downloading = AtomicBoolean(false)
  /**
   * Reset at the start of every download and polled before each read, so a cancel request stops
   * the transfer at the next chunk.
   */
  private val canceled = AtomicBoolean(false)
  private val productionUpdateOrigin = "https://updates.example"
  private val productionApkHost = "downloads.example"

  private fun context() = appContext.reactContext ?: throw IllegalStateException("应用尚未就绪")

  /**
   * Reads in 64 KB chunks and renders each byte as two lowercase hex digits, so a 32-byte hash
   * becomes a 64-character string comparable to the caller's hash.
   */
  private fun digest(file: File): String =
    MessageDigest.getInstance("SHA-256").also { md ->
      file.inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
        while (true) {
          val size = input.read(buffer)
          if (size < 0) break
          md.update(buffer, 0, size)
        }
      }
    }.digest().joinToString("") { "%02x".format(it) }

  /**
   * The hash must be 64 lowercase hex characters, so an uppercase hash always fails. The archive
   * must carry this package name and exactly `versionCode`, which must be strictly above the
   * installed one: installed 41 with candidate 42 passes, 41 is rejected.
   */
  private fun validate(file: File, sha256: String, versionCode: Long) {
    if (!Regex("[a-f0-9]{64}").matches(sha256) || digest(file) != sha256)
      throw IllegalArgumentException("安装包校验失败，请重新下载")
    val context = context()
    val manager = context.packageManager
    val current = manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    val candidate = manager.getPackageArchiveInfo(
      file.absolutePath,
      PackageManager.GET_SIGNING_CERTIFICATES
    ) ?: throw IllegalStateException("安装包损坏")
    if (
      candidate.packageName != context.packageName ||
      candidate.longVersionCode != versionCode ||
      versionCode <= current.longVersionCode
    ) throw IllegalArgumentException("安装包版本或包名不匹配")
    // Signers are compared as sets of strings, so order is ignored; an installed app with no
    // readable signers rejects every candidate.
    fun signers(info: PackageInfo) = info.signingInfo
      ?.apkContentsSigners
      ?.map { it.toCharsString() }
      ?.toSet()
    val currentSigners = signers(current)
    if (
      currentSigners.isNullOrEmpty() ||
      currentSigners != signers(candidate)
    ) throw IllegalArgumentException("安装包签名不匹配")
  }

  override fun definition() = ModuleDefinition {
    Name("AssistUpdate")
    Events("progress")
    Function("cancelDownload") { canceled.set(true) }
    AsyncFunction("download") { url: String, sha256: String, versionCode: Long, size: Long ->
      val context = context()
      if (!downloading.compareAndSet(false, true)) throw IllegalStateException("安装包正在下载")
      canceled.set(false)
      val directory = File(context.cacheDir, "updates").apply { mkdirs() }
      val target = File(directory, "latest.apk")
      val temp = File(directory, "latest.part")
      try {
        // getIdentifier returns 0 when the resource is absent; the empty origin then fails both
        // trust branches below.
        val resourceId = context.resources.getIdentifier("assist_update_origin", "string", context.packageName)
        val expectedOrigin = if (resourceId != 0) context.getString(resourceId) else ""
        val parsedUrl = URL(url)
        val productionBuild = context.packageName == "com.garmenia.assist"
        // Production builds only accept versioned APK paths on the release host;
        // other builds accept any APK under the configured origin.
        val trustedOrigin = if (productionBuild) {
          // For versionCode 42 an accepted path looks like
          // /assist/mobile/android/apk/42-0123456789ab/assist-cloud.apk, with exactly 12 lowercase
          // hex characters.
          expectedOrigin == productionUpdateOrigin &&
            versionCode > 0 &&
            parsedUrl.authority == productionApkHost &&
            Regex("/assist/mobile/android/apk/$versionCode-[a-f0-9]{12}/assist-cloud\\.apk")
              .matches(parsedUrl.path)
        } else {
          expectedOrigin.isNotEmpty() &&
          "${parsedUrl.protocol}://${parsedUrl.authority}" == expectedOrigin &&
          parsedUrl.path.endsWith("/assist-cloud.apk")
        }
        // Besides the origin rules, the URL must be https and carry no user info, query or
        // fragment.
        if (
          parsedUrl.protocol != "https" ||
          parsedUrl.userInfo != null ||
          parsedUrl.query != null ||
          parsedUrl.ref != null ||
          !trustedOrigin
        ) throw IllegalArgumentException("更新地址不可信")
        // Bounds are inclusive, from 1,000,000 to 200,000,000 bytes.
        if (size !in 1_000_000L..200_000_000L)
          throw IllegalArgumentException("安装包大小不正确")
        // Reuse a previously downloaded package when it still matches
        if (
          target.exists() &&
          target.length() == size &&
          digest(target) == sha256
        ) {
          // Even a hash match is fully re-validated, so package name, version and signers are
          // rechecked before reuse.
          validate(target, sha256, versionCode)
          return@AsyncFunction mapOf("ready" to true)
        }
        // Clearing both files before any network access means a failed download never leaves an
        // older package behind.
        target.delete()
        temp.delete()
        val connection = (parsedUrl.openConnection() as HttpsURLConnection).apply {
          // With redirects off, any 3xx answer fails the 200 check.
          instanceFollowRedirects = false
          connectTimeout = 15_000
          readTimeout = 30_000
        }
        try {
          if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IllegalArgumentException("安装包下载暂时不可用")
          // contentLengthLong is -1 when no length is declared, which never equals a size of at
          // least 1,000,000.
          if (connection.contentLengthLong != size)
            throw IllegalArgumentException("安装包大小与发布记录不一致")
          val startedAt = SystemClock.elapsedRealtime()
          var written = 0L
          var last = -1
          connection.inputStream.use { input ->
            temp.outputStream().use { output ->
              val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
              while (true) {
                if (canceled.get()) throw IllegalStateException("已取消下载")
                // This wall-clock cap covers the whole transfer, while readTimeout only limits a
                // single read.
                if (SystemClock.elapsedRealtime() - startedAt >= 15 * 60_000L)
                  throw IllegalStateException("下载超时，请稍后重试")
                val read = input.read(buffer)
                if (read < 0) break
                written += read
                if (written > size)
                  throw IllegalArgumentException("安装包超出发布大小")
                output.write(buffer, 0, read)
                // With size 2,000,000 and 500,000 bytes written this gives 25; an event is sent
                // only when the integer changes, so at most 101 are sent.
                val percent = (written * 100 / size).toInt()
                if (percent != last) {
                  sendEvent("progress", mapOf("percent" to percent))
                  last = percent
                }
              }
            }
          }
          if (written != size)
            throw IllegalArgumentException("下载不完整，请重试")
          validate(temp, sha256, versionCode)
          // The target name only ever receives a file that has already passed validation.
          if (!temp.renameTo(target)) throw IllegalStateException("无法保存安装包")
        } finally {
          connection.disconnect()
        }
        mapOf("ready" to true)
      } finally {
        // Runs on every exit; after a successful rename the temporary file no longer exists.
        temp.delete()
        downloading.set(false)
      }
    }
    // The caller must supply the same hash and version used for the download, because the cached
    // file is validated again here.
    AsyncFunction("install") { sha256: String, versionCode: Long ->
      val context = context()
      val target = File(context.cacheDir, "updates/latest.apk")
      validate(target, sha256, versionCode)
      val allowed =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
      val intent = if (!allowed)
        Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}")
        )
      else Intent(Intent.ACTION_VIEW)
        .setDataAndType(
          FileProvider.getUriForFile(context, "${context.packageName}.updates", target),
          "application/vnd.android.package-archive"
        )
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // Needed because the module starts the activity from a non-Activity context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
      // "permission-required" tells the caller that the settings screen was opened instead, so
      // install must be called again after the user grants access.
      mapOf("status" to if (allowed) "installer-opened" else "permission-required")
    }
  }
}
