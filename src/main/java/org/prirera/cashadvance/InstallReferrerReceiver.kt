/*
 * Broadcast receiver that reads the "referrer" string extra from the incoming intent and, when it
 * is present, forwards it through the default event bus.
 */
package org.prirera.cashadvance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import common.lib.core.ReferrerEvent

import org.simple.eventbus.EventBus

class InstallReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val referrer = intent?.getStringExtra("referrer")
        if (referrer != null) {
            Log.e("referrer", "referrer ===> $referrer")
            // Subscribers must listen on the "InstallReferrer" tag; a null intent or a missing
            // extra posts nothing.
            EventBus.getDefault().post(ReferrerEvent(referrer), "InstallReferrer")
        }
    }
}
