// Stand-in for Google Play services' advertising-ID service: answers one random ID.
package com.google.android.gms.ads.identifier

import android.os.Binder
import android.os.Parcel

import java.util.UUID

class AdvertisingIdService : Binder() {
    /**
     * A new random ID for each instance; Play services keeps one ID per device until it is reset.
     */
    val id = UUID.randomUUID().toString()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
        reply!!.writeNoException()
        when (code) {
            1 -> reply.writeString(id)
            else -> return false
        }
        return true
    }
}
