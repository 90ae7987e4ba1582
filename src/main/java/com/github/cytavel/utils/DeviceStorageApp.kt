/*
 * An Application backed by the given context's device-protected storage, returning itself as its
 * application context.
 */
package com.github.cytavel.utils

import android.app.Application
import android.content.Context

class DeviceStorageApp(context: Context) : Application() {
    init {
        attachBaseContext(context.createDeviceProtectedStorageContext())
    }

    override fun getApplicationContext(): DeviceStorageApp {
        return this
    }
}
