/*
 * Reads the Google advertising ID straight from Play services over a raw binder, without the Play
 * services client library. getAdvertisingIdInfo binds to the identifier service and waits on a
 * one-slot queue for the binder that the connection callback hands over. It then sends one
 * transaction through transact and unbinds in a finally block.
 */
package common.lib.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.Parcel

import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object AdvertisingIdClient {
    class AdInfo(val id: String?)

    fun getAdvertisingIdInfo(context: Context): AdInfo? {
        /**
         * ServiceConnection callbacks arrive on the main thread, so blocking that thread in poll
         * below would only ever time out.
         */
        check(Looper.myLooper() != Looper.getMainLooper()) { "Cannot be called from the main thread" }
        val binders = LinkedBlockingQueue<IBinder>(1)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                binders.offer(service)
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw IOException("Google Play services not available")
            }
            // Waits at most 10 seconds; poll gives null when no binder arrived in time.
            val binder = binders.poll(10, TimeUnit.SECONDS) ?: throw IOException("Google Play services did not answer")
            return AdInfo(transact(binder, 1).readString())
        } finally {
            context.unbindService(connection)
        }
    }

    private fun transact(binder: IBinder, code: Int): Parcel {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
        binder.transact(code, data, reply, 0)
        data.recycle()
        // Rethrows any exception the service wrote into the reply, so the caller's readString only
        // sees a successful answer.
        reply.readException()
        return reply
    }
}
