/*
 * Downloads a URL into an APK file in the app's external Downloads folder on a new thread. It
 * reports each step to one listener on the activity's UI thread: onPending first, then one
 * onProgress per buffer written, then either onComplete with the file path or onFailure on an
 * IOException.
 */
package common.lib.core.download

import android.app.Activity
import android.content.Context
import android.os.Environment

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class FileDownloader(private val context: Context, private val url: String?, private val appName: String?) {
    interface DownloadListener {
        fun onPending()

        fun onProgress(currentBytes: Int, totalBytes: Int)

        fun onComplete(filePath: String)

        fun onFailure()
    }

    private var listener: DownloadListener? = null

    fun setDownloadListener(listener: DownloadListener) {
        this.listener = listener
    }

    fun start(activity: Activity) {
        Thread {
            activity.runOnUiThread { listener?.onPending() }
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // Any status outside 2xx, such as 404, goes to onFailure through this IOException.
                if (conn.responseCode / 100 != 2) throw IOException("HTTP ${conn.responseCode}")
                // contentLength is -1 when the length is unknown or too large for an Int, so
                // totalBytes can be -1.
                val total = conn.contentLength
                val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$appName.apk")
                var current = 0
                conn.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read: Int
                        while (input.read(buffer).also { read = it } >= 0) {
                            output.write(buffer, 0, read)
                            current += read
                            // Copies the running count so each posted callback reports the count
                            // at its own read, not a later one.
                            val bytes = current
                            activity.runOnUiThread { listener?.onProgress(bytes, total) }
                        }
                    }
                }
                activity.runOnUiThread { listener?.onComplete(file.path) }
            } catch (e: IOException) {
                activity.runOnUiThread { listener?.onFailure() }
            }
        }.start()
    }
}
