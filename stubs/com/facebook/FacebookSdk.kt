// Stand-in for the Facebook SDK: keeps the flags that the app sets.
package com.facebook

object FacebookSdk {
    var autoInit = false
    var autoLogAppEvents = false
    var advertiserIdCollection = false

    fun setAutoInitEnabled(flag: Boolean) {
        autoInit = flag
    }

    fun setAutoLogAppEventsEnabled(flag: Boolean) {
        autoLogAppEvents = flag
    }

    fun setAdvertiserIDCollectionEnabled(flag: Boolean) {
        advertiserIdCollection = flag
    }
}
