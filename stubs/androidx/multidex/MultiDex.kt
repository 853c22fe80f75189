// Stand-in for androidx.multidex: from API 21 (the minSdk) the runtime loads every dex file itself.
package androidx.multidex

import android.content.Context

object MultiDex {
    fun install(context: Context) {}
}
