/*
 * Exercises the AssistUpdate module's download and install against a local HTTPS server on port
 * 443. Before each test the cache's updates folder is emptied and the installed package is set to
 * version 41 with a fixed signer. The server counts requests and can pause after 64 KB through
 * gate, so the cancel test can act mid-transfer. Tests cover progress, checksum and cache reuse,
 * address and package checks, cancel and busy, and both install outcomes.
 */
package com.garmenia.assist

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The release host downloads.example is this machine (the test JVM's hosts file), on 443. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
  /**
   * One million bytes of a repeating 0 to 250 pattern, and a correct download must match its hex
   * SHA-256.
   */
  private val apk = ByteArray(1_000_000) { (it % 251).toByte() }
  private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
  private val url = "https://downloads.example/assist/mobile/android/apk/42-0123456789ab/assist-cloud.apk"
  private val signer = Signature("30820102")
  private val updates get() = File(app().cacheDir, "updates")
  private val packages get() = shadowOf(app().packageManager)
  private var requests = 0
  /** When set, the server holds the rest of the file after its first 64 KB until it opens. */
  private var gate: CountDownLatch? = null
  private lateinit var server: HttpsServer

  @Before
  fun serve() {
    updates.deleteRecursively()
    packages.getInternalMutablePackageInfo(app().packageName).apply {
      // Version 41 is installed, so an archive of 42 is an upgrade and one of 41 is not.
      longVersionCode = 41
      signingInfo = signed(signer)
    }
    archive()
    val keys = KeyStore.getInstance("PKCS12").apply {
      File("src/test/resources/downloads.p12").inputStream().use { load(it, "changeit".toCharArray()) }
    }
    val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }
    server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
    server.createContext("/") { exchange ->
      requests++
      exchange.sendResponseHeaders(200, apk.size.toLong())
      exchange.responseBody.use {
        it.write(apk, 0, 65536)
        it.flush()
        // The first 65536 bytes are flushed before waiting, so the client can report progress
        // while the rest is held back.
        gate?.await()
        it.write(apk, 65536, apk.size - 65536)
      }
    }
    server.start()
  }

  @After
  fun stop() = server.stop(0)

  private fun signed(signature: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }

  /** What Android reads from the downloaded archive, wherever the module keeps it. */
  private fun archive(packageName: String = app().packageName, version: Long = 42, signature: Signature = signer) {
    val info = PackageInfo().apply {
      this.packageName = packageName
      longVersionCode = version
      signingInfo = signed(signature)
    }
    listOf("latest.part", "latest.apk").forEach { packages.setPackageArchiveInfo(File(updates, it).absolutePath, info) }
  }

  private fun download(address: String = url, sha: String = sha256, version: Long = 42, size: Long = 1_000_000) =
    host().call("AssistUpdate", "download", address, sha, version, size)

  @Test
  fun downloadReportsProgressVerifiesAndIsReusedFromTheCache() {
    val percents = Collections.synchronizedList(mutableListOf<Any?>())
    host().addListener { module, event, body -> if (module == "AssistUpdate" && event == "progress") percents += body["percent"] }
    assertEquals(mapOf("ready" to true), await(download()))
    // Progress must end at 100 and must never report the same percent twice.
    assertEquals(100, percents.last())
    assertEquals(percents.distinct(), percents)
    assertTrue(File(updates, "latest.apk").exists())
    assertFalse(File(updates, "latest.part").exists())
    assertEquals(mapOf("ready" to true), await(download()))
    // The second download is answered from latest.apk in the cache, so the server saw one request
    // only.
    assertEquals(1, requests)
  }

  @Test
  fun downloadRejectsUntrustedAddressesAndBadPackages() {
    // Each address is refused: plain HTTP, another host, a query string, another path segment, and
    // a version prefix that disagrees with the version argument 42.
    listOf(
      url.replace("https:", "http:"),
      url.replace("downloads.example", "updates.example"),
      "$url?v=1",
      url.replace("/apk/", "/files/"),
      url.replace("42-", "43-"),
    ).forEach { assertEquals(it, "更新地址不可信", rejection(download(address = it)).message) }
    // A size below the one served and a size above it give two different messages.
    assertEquals("安装包大小不正确", rejection(download(size = 999_999)).message)
    assertEquals("安装包大小与发布记录不一致", rejection(download(size = 1_000_001)).message)
    assertEquals("安装包校验失败，请重新下载", rejection(download(sha = "0".repeat(64))).message)
    archive(version = 41)
    // With the archive reporting 41, the same as the installed version, the version check fails
    // even though address and argument agree.
    assertEquals("安装包版本或包名不匹配", rejection(download(address = url.replace("42-", "41-"), version = 41)).message)
    archive(packageName = "com.example.other")
    assertEquals("安装包版本或包名不匹配", rejection(download()).message)
    archive(signature = Signature("30820103"))
    assertEquals("安装包签名不匹配", rejection(download()).message)
    assertFalse(File(updates, "latest.apk").exists())
  }

  @Test
  fun cancelStopsTheTransferAndASecondDownloadWaits() {
    // The gate holds the transfer open after its first chunk until the listener below has acted.
    gate = CountDownLatch(1)
    var second: Any? = null
    host().addListener { _, event, _ ->
      if (event == "progress" && gate!!.count > 0) {
        second = download()
        // get() throws once the second download is rejected, and runCatching only waits for it to
        // settle.
        runCatching { (second as CompletableFuture<*>).get() }
        host().call("AssistUpdate", "cancelDownload")
        // Opening the gate lets the server finish writing after the cancel, so the request handler
        // does not stay blocked.
        gate!!.countDown()
      }
    }
    assertEquals("已取消下载", rejection(download()).message)
    assertEquals("安装包正在下载", rejection(second).message)
    assertFalse(File(updates, "latest.apk").exists())
    assertFalse(File(updates, "latest.part").exists())
  }

  @Test
  fun installOpensTheInstallerOrAsksForThePermission() {
    await(download())
    packages.setCanRequestPackageInstalls(true)
    assertEquals(mapOf("status" to "installer-opened"), await(host().call("AssistUpdate", "install", sha256, 42L)))
    val installer = shadowOf(app()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    // The installer gets a content URI under the updates authority, readable through the grant
    // flag, rather than a file path.
    assertEquals("content://com.garmenia.assist.updates/updates/latest.apk", installer.dataString)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, installer.flags)

    packages.setCanRequestPackageInstalls(false)
    // Without install permission the module opens the unknown-sources settings for this package
    // instead.
    assertEquals(mapOf("status" to "permission-required"), await(host().call("AssistUpdate", "install", sha256, 42L)))
    val settings = shadowOf(app()).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.garmenia.assist", settings.dataString)

    // A checksum that doesn't match the cached file is refused at install too.
    assertEquals("安装包校验失败，请重新下载", rejection(host().call("AssistUpdate", "install", "0".repeat(64), 42L)).message)
  }
}
