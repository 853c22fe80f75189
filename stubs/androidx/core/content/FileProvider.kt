// Stand-in for androidx.core's FileProvider: gives a file's content Uri under the authority.
package androidx.core.content

import android.content.Context
import android.net.Uri

import java.io.File

object FileProvider {
    fun getUriForFile(context: Context, authority: String, file: File): Uri =
        Uri.Builder().scheme("content").authority(authority).path(file.path).build()
}
