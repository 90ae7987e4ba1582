package com.github.cytavel.aidl

/**
 * What the VPN service's binder offers; the binder is local (same process), so no AIDL stub.
 */
interface IShadowsocksService {
    /** BaseService.State's ordinal. */
    val state: Int
    fun registerCallback(cb: ShadowsocksConnection.Callback)
    fun unregisterCallback(cb: ShadowsocksConnection.Callback)
}
