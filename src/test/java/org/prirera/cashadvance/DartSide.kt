/*
 * Drives MainActivity's method channels under Robolectric from a script in system properties, and
 * prints each answer and each started activity. The property "calls" holds calls separated by
 * semicolons, each "channel method [arguments]". The property "referrer", if set, becomes the
 * store's referrer. The top-level helpers are shared with MainActivityTest: they fake Play
 * services binding, pump the main looper until a condition holds, call a channel and grant a
 * pending permission request.
 */
package org.prirera.cashadvance

import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.gms.ads.identifier.AdvertisingIdService

import io.flutter.plugin.common.MethodChannel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val ADS_INTENT: Intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")

fun registerAdsService(service: AdvertisingIdService) = shadowOf(RuntimeEnvironment.getApplication())
    .setComponentNameAndServiceForBindServiceForIntent(ADS_INTENT, ComponentName("com.google.android.gms", "Ads"), service)

/**
 * Idles the main looper between checks so posted callbacks run, gives up after 10 seconds and
 * returns the final check.
 */
fun waitFor(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return done()
}

fun callChannel(activity: MainActivity, channel: String, method: String, argument: Any?): List<Any?> {
    val answers = ArrayList<Any?>()
    // Each Result callback adds one entry: error adds its code and notImplemented adds that word.
    // The list therefore has one element once answered, or is empty after a timeout.
    activity.flutterEngine.dartExecutor.call("org.prirera.cashadvance.$channel", method, argument, object : MethodChannel.Result {
        override fun success(result: Any?) { answers.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode) }
        override fun notImplemented() { answers.add("notImplemented") }
    })
    waitFor { answers.isNotEmpty() }
    return answers
}

fun allowPermissions(activity: MainActivity): String? {
    val request = shadowOf(activity).lastRequestedPermission ?: return null
    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    // Every entry of the new IntArray is 0, which is PERMISSION_GRANTED, so the activity sees all
    // permissions granted.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    return "${request.requestCode} ${request.requestedPermissions.joinToString()}"
}

@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun play() {
        registerAdsService(AdvertisingIdService())
        System.getProperty("referrer")?.let { InstallReferrerClient.recorded["org.prirera.cashadvance"] = it }
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val app = shadowOf(activity.application)
        // Drains and prints every activity started so far.
        val printStarted = { while (true) (app.nextStartedActivity ?: break).let { println("started: ${it.action} ${it.toUri(0)}") } }
        for (line in System.getProperty("calls", "").split(';')) {
            val words = line.trim().split(' ').filter { it.isNotEmpty() }
            if (words.size < 2) continue
            val arguments = words.drop(2)
            // One argument is passed as a plain string and several as a map split at '=', e.g.
            // "downloadApk downloadApk apkUrl=u appName=a" passes {apkUrl=u, appName=a}.
            val argument = if (arguments.size > 1) arguments.associate { it.substringBefore('=') to it.substringAfter('=') } else arguments.firstOrNull()
            println("${line.trim()} -> ${callChannel(activity, words[0], words[1], argument).joinToString()}")
            if (words[1] == "downloadApk") {
                allowPermissions(activity)?.let { println("permission request answered: $it") }
                printStarted()
                // Waits for the now permitted download to start another activity, which the next
                // printStarted shows.
                waitFor { app.peekNextStartedActivity() != null }
            }
            printStarted()
        }
    }
}
