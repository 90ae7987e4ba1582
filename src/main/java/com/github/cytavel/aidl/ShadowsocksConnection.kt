/*
 * Binds to the VPN service in this app's package and relays its state changes. connect binds once;
 * onServiceConnected casts the local binder to IShadowsocksService, registers serviceCallback and
 * tells the client. serviceCallback posts each state change to the handler and reads callback only
 * when the post runs, so changes arriving after disconnect are dropped. disconnect unregisters,
 * unbinds and clears the connection fields, so the object can connect again.
 */
package com.github.cytavel.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.github.cytavel.bg.BaseService
import com.github.cytavel.utils.Action

/**
 * Binds to the VPN service in this process; its callbacks run on [handler].
 * [listenForDeath] asks to hear of the binder's death through Callback.onBinderDied.
 */
class ShadowsocksConnection(private val handler: Handler = Handler(Looper.getMainLooper()),
                            private val listenForDeath: Boolean = false) : ServiceConnection, IBinder.DeathRecipient {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun trafficPersisted(profileId: Long) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private var connectionActive = false
    private var callback: Callback? = null
    private var binder: IBinder? = null
    private var service: IShadowsocksService? = null

    // Registered with the service: hands each state change on to the callback on the handler.
    private val serviceCallback = object : Callback {
        override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
            handler.post { callback?.stateChanged(state, profileName, msg) }
        }
        override fun onServiceConnected(service: IShadowsocksService) {}
    }

    fun connect(context: Context, callback: Callback) {
        // A second connect before disconnect is ignored, even with a different callback.
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        context.bindService(Intent(Action.SERVICE).setPackage(context.packageName), this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        service?.unregisterCallback(serviceCallback)
        // unbindService throws IllegalArgumentException when no binding is registered; that case
        // is ignored.
        if (connectionActive) try {
            context.unbindService(this)
        } catch (_: IllegalArgumentException) { }
        connectionActive = false
        if (listenForDeath) binder?.unlinkToDeath(this, 0)
        binder = null
        service = null
        callback = null
    }

    // The binder is null only where a host binds to nothing (Robolectric without the service).
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A null binder returns before any field is set.
        val service = (binder ?: return) as IShadowsocksService
        this.binder = binder
        this.service = service
        // The link is made only when listenForDeath is set, which matches the unlink in
        // disconnect.
        if (listenForDeath) binder.linkToDeath(this, 0)
        service.registerCallback(serviceCallback)
        callback?.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
        binder = null
        // Not posted, because ServiceConnection callbacks already run on the main thread.
        callback?.onServiceDisconnected()
    }

    override fun binderDied() {
        service = null
        // Death notices arrive on a binder thread, so the callback is posted to the handler.
        handler.post { callback?.onBinderDied() }
    }
}
