/*
 * Holds the application, a storage context and the PendingIntent builder that VpnService uses, and
 * starts or stops that service. init must run before any other member, because the rest read
 * lateinit fields it sets and post to the channel it creates. Stopping goes by broadcast, which
 * VpnService's close receiver turns into stop().
 */
package com.github.cytavel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.github.cytavel.bg.VpnService
import com.github.cytavel.utils.Action
import com.github.cytavel.utils.DeviceStorageApp
import kotlin.reflect.KClass

object Core {
    const val CHANNEL_ID = "service-vpn"
    lateinit var app: Application
    lateinit var deviceStorage: Application
    lateinit var configureIntent: (Context) -> PendingIntent

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        // From API 24 on, DeviceStorageApp wraps the app, and VpnService.readProfile reads from it
        // while the user is still locked.
        deviceStorage = if (Build.VERSION.SDK_INT < 24) app else DeviceStorageApp(app)
        // The notification opens this screen.
        configureIntent = {
            PendingIntent.getActivity(it, 0, Intent(it, configureClass.java)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE)
        }
        updateNotificationChannels()
    }

    fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) ContextCompat.getSystemService(app, NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL_ID,
                app.getText(R.string.service_vpn), NotificationManager.IMPORTANCE_LOW))
    }

    fun startService() = ContextCompat.startForegroundService(app, Intent(app, VpnService::class.java))

    fun stopService() = app.sendBroadcast(Intent(Action.CLOSE).setPackage(app.packageName))
}
