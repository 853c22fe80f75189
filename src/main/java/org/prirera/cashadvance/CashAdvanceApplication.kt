/*
 * Flutter application whose base-context hook installs MultiDex right after the superclass
 * attaches the context.
 */
package org.prirera.cashadvance

import android.content.Context

import androidx.multidex.MultiDex

import io.flutter.app.FlutterApplication

class CashAdvanceApplication : FlutterApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }
}
