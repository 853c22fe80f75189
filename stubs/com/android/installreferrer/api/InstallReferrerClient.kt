// Stand-in for the Play Store's Install Referrer library: answers the referrer that the store recorded for the package.
package com.android.installreferrer.api

import android.content.Context

class InstallReferrerClient(private val context: Context) {
    companion object {
        val recorded = HashMap<String, String>()

        fun newBuilder(context: Context) = Builder(context)
    }

    class Builder(private val context: Context) {
        fun build() = InstallReferrerClient(context)
    }

    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
    }

    val installReferrer: ReferrerDetails
        get() = ReferrerDetails(recorded.getValue(context.packageName))

    /**
     * Answers the listener at once, inside this call, whereas the real library answers only after
     * binding the store's service.
     */
    fun startConnection(listener: InstallReferrerStateListener) = listener.onInstallReferrerSetupFinished(
        if (context.packageName in recorded) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE
    )

    fun endConnection() {}
}

class ReferrerDetails(val installReferrer: String)

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)

    fun onInstallReferrerServiceDisconnected()
}
