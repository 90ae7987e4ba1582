/*
 * Runs the tun interface's lifecycle. onStartCommand registers the close receiver once, reports
 * Connecting, goes to the foreground, reads the profile and establishes the interface, then
 * reports Connected with the host. stop() undoes each step and reports Stopped. All of these share
 * state, which the binder exposes as an ordinal; callbacks hold the bound clients that changeState
 * notifies.
 */
package com.github.cytavel.bg

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.UserManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.github.cytavel.BootReceiver
import com.github.cytavel.Core
import com.github.cytavel.R
import com.github.cytavel.aidl.IShadowsocksService
import com.github.cytavel.aidl.ShadowsocksConnection
import com.github.cytavel.database.NewProfile
import com.github.cytavel.preference.DataStore
import com.github.cytavel.utils.Action
import com.github.cytavel.utils.broadcastReceiver
import com.google.gson.Gson
import java.io.File
import android.net.VpnService as BaseVpnService

/**
 * The VPN service: builds the tun interface from the profile that DesktopFragment.go() wrote and
 * reports its state to the bound callbacks. The tunnel engine that would forward the interface's
 * packets through the server is not part of this app, so no packets are forwarded.
 */
class VpnService : BaseVpnService() {
    companion object {
        private const val NOTIFICATION_ID = 1
    }

    private var state = BaseService.State.Stopped
    /**
     * A set, so registering the same callback twice keeps one entry.
     */
    private val callbacks = mutableSetOf<ShadowsocksConnection.Callback>()
    private var conn: ParcelFileDescriptor? = null
    private var closeReceiverRegistered = false
    private val closeReceiver = broadcastReceiver { _, _ -> stop() }

    private val binder = object : Binder(), IShadowsocksService {
        override val state get() = this@VpnService.state.ordinal
        override fun registerCallback(cb: ShadowsocksConnection.Callback) { callbacks.add(cb) }
        override fun unregisterCallback(cb: ShadowsocksConnection.Callback) { callbacks.remove(cb) }
    }

    /**
     * Only Action.SERVICE gets the local binder; other actions, such as the system's VPN binding,
     * go to the base class.
     */
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == Action.SERVICE) binder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        BootReceiver.enabled = DataStore.persistAcrossReboot
        // A start while Connecting or Connected is ignored.
        if (state.canStop) return START_NOT_STICKY
        if (!closeReceiverRegistered) {
            if (Build.VERSION.SDK_INT >= 33) {
                // From API 33, a runtime receiver must declare whether it is exported. Not
                // exported fits Core.stopService's broadcast, which is limited to this package.
                registerReceiver(closeReceiver, IntentFilter(Action.CLOSE), Context.RECEIVER_NOT_EXPORTED)
            } else registerReceiver(closeReceiver, IntentFilter(Action.CLOSE))
            closeReceiverRegistered = true
        }
        changeState(BaseService.State.Connecting)
        // startForeground must follow Core.startService's startForegroundService call promptly.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.service_connecting)))
        // state is Connecting here, so stop() goes ahead and reports the message with Stopped.
        val profile = readProfile() ?: return stop(getString(R.string.service_no_profile))
        conn = Builder()
            .setSession(profile.host)
            .setConfigureIntent(Core.configureIntent(this))
            .setMtu(1500)
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("8.8.8.8")
            .addDisallowedApplication(packageName)
            .establish() ?: return stop(getString(R.string.service_no_interface))
        changeState(BaseService.State.Connected, profile.host)
        startForeground(NOTIFICATION_ID, notification(profile.host))
        return START_NOT_STICKY
    }

    // The same storage DesktopFragment.go() writes to.
    private fun readProfile(): NewProfile? {
        // Before API 24, or when the user is unlocked or UserManager is unavailable, Core.app's
        // credential storage is read; while the user is locked, Core.deviceStorage is read.
        val storage = if (Build.VERSION.SDK_INT < 24 || ContextCompat.getSystemService(
                this, UserManager::class.java)?.isUserUnlocked != false) Core.app else Core.deviceStorage
        val file = File(storage.noBackupFilesDir, "shadowsocks.conf")
        return try {
            // A missing file or bad JSON yields null.
            Gson().fromJson(file.readText(), NewProfile::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private fun notification(text: String) = NotificationCompat.Builder(this, Core.CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_service_active)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)
        .setContentIntent(Core.configureIntent(this))
        .setOngoing(true)
        .build()

    private fun changeState(state: BaseService.State, profileName: String? = null, msg: String? = null) {
        this.state = state
        // Iterates over a copy, so a callback may unregister during the loop.
        callbacks.toList().forEach { it.stateChanged(state, profileName, msg) }
    }

    private fun stop(msg: String? = null): Int {
        // Only Connecting and Connected can stop, so onRevoke and onDestroy do nothing after an
        // earlier stop.
        if (!state.canStop) return START_NOT_STICKY
        changeState(BaseService.State.Stopping)
        // Closing the descriptor takes the tun interface down.
        conn?.close()
        conn = null
        if (closeReceiverRegistered) {
            unregisterReceiver(closeReceiver)
            closeReceiverRegistered = false
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        changeState(BaseService.State.Stopped, msg = msg)
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stop()
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }
}
