/*
 * Checks and requests the storage and install-package permissions that an APK download needs. It
 * also opens the system installer on a downloaded file through a FileProvider content Uri.
 */
package common.lib.core.download

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.FileProvider

import java.io.File

object InstallHelper {
    private val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES)

    fun ensureDownloadPermissions(activity: Activity): Boolean =
        PERMISSIONS.all { activity.checkCallingOrSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun requestDownloadPermissions(activity: Activity) {
        // Request code 100 identifies this request's answer in onRequestPermissionsResult.
        activity.requestPermissions(PERMISSIONS, 100)
    }

    fun installApk(context: Context, applicationId: String, filePath: String) {
        val uri = FileProvider.getUriForFile(context, "$applicationId.fileprovider", File(filePath))
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content Uri; NEW_TASK is needed when context
        // is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
