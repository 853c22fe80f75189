/*
 * Exercises MainActivity's channels under Robolectric against a local HTTP server and a fake Play
 * services advertising service. Each test gets a fresh server on a free port and an activity
 * started from the package's launch intent. The server answers a redirect at /r, a 20000-byte APK
 * at /a.apk and 404 elsewhere. Calls go through callChannel, so an error answer shows in the list
 * as its error code.
 */
package org.prirera.cashadvance

import android.content.Intent
import android.os.Environment

import com.android.installreferrer.api.InstallReferrerClient
import com.facebook.FacebookSdk
import com.google.android.gms.ads.identifier.AdvertisingIdService
import com.sun.net.httpserver.HttpServer

import common.lib.core.AdvertisingIdClient
import common.lib.core.ReferrerEvent
import common.lib.core.download.FileDownloader

import java.io.File
import java.net.InetSocketAddress

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.simple.eventbus.EventBus
import org.simple.eventbus.Subscriber

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Byte i is i cut to a byte, so the content repeats every 256 bytes and a chunk written at the
     * wrong offset fails the comparison.
     */
    private val apk = ByteArray(20000) { it.toByte() }
    private val service = AdvertisingIdService()
    /**
     * Port 0 lets the system pick a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    private lateinit var activity: MainActivity
    /**
     * Filled by the download listener test and by the EventBus subscriber below.
     */
    private val events = ArrayList<String>()

    @Before
    fun setUp() {
        server.createContext("/") { exchange ->
            when (exchange.requestURI.path) {
                "/r" -> exchange.responseHeaders.add("Location", "https://example.org/b").also { exchange.sendResponseHeaders(302, -1) }
                "/a.apk" -> exchange.sendResponseHeaders(200, apk.size.toLong()).also { exchange.responseBody.write(apk) }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            // Closing ends each exchange, so the client's stream reaches end of file.
            exchange.close()
        }
        server.start()
        registerAdsService(service)
        val launcher = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("org.prirera.cashadvance")
        // setup runs the activity through onCreate, where the engine's channels are registered
        // before any test calls them.
        activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun call(channel: String, method: String, argument: Any? = null) =
        callChannel(activity, channel, method, argument)

    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun startConfiguresEngineAndChannels() {
        assertTrue(activity.application is CashAdvanceApplication)
        assertTrue(FacebookSdk.autoInit && FacebookSdk.autoLogAppEvents && FacebookSdk.advertiserIdCollection)
        assertEquals(7, activity.flutterEngine.dartExecutor.handlers.size)
        // The referrer channel has a handler, so this unknown method is answered by it with
        // notImplemented.
        assertEquals(listOf("notImplemented"), call("referrer", "other"))
    }

    @Test
    fun referrerAnswersTheStoresReferrer() {
        assertEquals(listOf("referrer"), call("referrer", "referrer"))
        // Recording a referrer for the app's package makes the stub's startConnection report OK.
        InstallReferrerClient.recorded["org.prirera.cashadvance"] = "utm_source=x"
        assertEquals(listOf("utm_source=x"), call("referrer", "referrer"))
    }

    @Test
    fun googleAdsIdComesFromPlayServices() {
        assertEquals(listOf(service.id), call("getGoogleAdsId", "getGoogleAdsId"))
        // The test runs on the main looper's thread, so a direct call fails the client's
        // main-thread check.
        assertThrows(IllegalStateException::class.java) { AdvertisingIdClient.getAdvertisingIdInfo(activity) }
        // Makes bindService fail, so the ads-ID call fails and answers with the code shown below.
        shadowOf(activity.application).declareActionUnbindable(ADS_INTENT.action)
        assertEquals(listOf("getGoogleAdsId"), call("getGoogleAdsId", "getGoogleAdsId"))
    }

    @Test
    fun isInstallLooksUpThePackage() {
        assertEquals(listOf(true), call("isInstall", "isInstall", "org.prirera.cashadvance"))
        assertEquals(listOf(false), call("isInstall", "isInstall", "com.example.missing"))
    }

    @Test
    fun systemInfoDescribesTheDisplay() {
        val info = call("systemInfo", "systemInfo", null)[0] as Map<*, *>
        assertEquals(setOf("time_zone", "language", "density", "scaled_density", "xdpi", "yd", "width", "height"), info.keys)
        assertEquals(activity.resources.displayMetrics.heightPixels.toString(), info["height"])
    }

    @Test
    fun downloadApkAsksPermissionsThenOpensTheInstaller() {
        assertEquals(listOf(true), call("downloadApk", "downloadApk", mapOf("apkUrl" to "$base/a.apk", "appName" to "demo")))
        assertEquals(100, shadowOf(activity).lastRequestedPermission.requestCode)
        allowPermissions(activity)
        // Discards anything started before the permission answer, so the wait below only sees what
        // the download starts.
        started()
        assertTrue(waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        val installer = started()
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "demo.apk")
        assertArrayEquals(apk, file.readBytes())
        assertEquals(
            listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content://org.prirera.cashadvance.fileprovider${file.path}"),
            listOf(installer.action, installer.type, installer.dataString)
        )
    }

    @Test
    fun fileDownloaderReportsProgressAndFailure() {
        // The 404 run comes first and must end with failure before the APK run starts.
        for ((path, end) in listOf("/missing" to "failure", "/a.apk" to "complete")) {
            FileDownloader(activity, base + path, "demo").apply {
                setDownloadListener(object : FileDownloader.DownloadListener {
                    override fun onPending() { events += "pending" }
                    // Logs progress only when the count reaches the total, so the log does not
                    // depend on how many reads the stream takes.
                    override fun onProgress(currentBytes: Int, totalBytes: Int) { if (currentBytes == totalBytes) events += "progress $totalBytes" }
                    override fun onComplete(filePath: String) { events += "complete" }
                    override fun onFailure() { events += "failure" }
                })
            }.start(activity)
            // Waits for this run's final callback, keeping the two runs' events in order in the
            // shared list.
            waitFor { events.lastOrNull() == end }
        }
        assertEquals(listOf("pending", "failure", "pending", "progress 20000", "complete"), events)
    }

    @Test
    fun getRedirectUrlReadsLocation() {
        assertEquals(listOf("https://example.org/b"), call("getRedirectUrl", "getRedirectUrl", "$base/r"))
        assertEquals(listOf("getRedirectUrl"), call("getRedirectUrl", "getRedirectUrl", "bad"))
    }

    @Test
    fun launchAppStartsTheLaunchIntent() {
        assertEquals(listOf(true), call("launchApp", "launchApp", "org.prirera.cashadvance"))
        assertEquals(MainActivity::class.java.name, started().component?.className)
        assertEquals(listOf(false), call("launchApp", "launchApp", "com.example.missing"))
    }

    @Test
    fun launchOpensUrlsInChromeBrowserAndStore() {
        assertEquals(listOf(true), call("launchApp", "launchChrome", "https://example.org/a"))
        assertEquals("com.android.chrome", started().component?.packageName)
        assertEquals(listOf(true), call("launchApp", "launchDefaultBrowser", "https://example.org/a"))
        assertEquals(Intent.ACTION_VIEW to "https://example.org/a", started().let { it.action to it.dataString })
        assertEquals(listOf(true), call("launchApp", "launchAppDetails", "market://details?id=x"))
        assertEquals("com.android.vending" to "market://details?id=x", started().let { it.`package` to it.dataString })
    }

    /**
     * Called by the EventBus stub's post for ReferrerEvents tagged InstallReferrer, once the test
     * registers this object.
     */
    @Subscriber(tag = "InstallReferrer")
    fun onReferrer(event: ReferrerEvent) {
        events += event.referrer
    }

    @Test
    fun referrerBroadcastPostsEvent() {
        EventBus.getDefault().register(this)
        // A broadcast without a referrer extra posts nothing, so only the second broadcast reaches
        // events.
        activity.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER"))
        activity.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x"))
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("utm_source=x"), events)
    }
}
