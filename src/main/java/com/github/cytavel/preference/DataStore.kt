/*
 * Service settings held in a private preferences file named service under Core.deviceStorage. Each
 * property reads or writes its key on every access, and setters save with apply, which does not
 * wait for the disk.
 */
package com.github.cytavel.preference

import android.content.Context
import android.content.SharedPreferences
import com.github.cytavel.Core

/**
 * Service settings, kept in device storage so that they can be read before the user unlocks.
 */
object DataStore {
    private val store: SharedPreferences
        get() = Core.deviceStorage.getSharedPreferences("service", Context.MODE_PRIVATE)

    /**
     * Stored under the key isAutoConnect, and false until it is first set.
     */
    var persistAcrossReboot: Boolean
        get() = store.getBoolean("isAutoConnect", false)
        set(value) = store.edit().putBoolean("isAutoConnect", value).apply()
    var directBootAware: Boolean
        get() = store.getBoolean("directBootAware", false)
        set(value) = store.edit().putBoolean("directBootAware", value).apply()
    /**
     * Reads as vpn while the key is missing.
     */
    var serviceMode: String
        get() = store.getString("serviceMode", null) ?: "vpn"
        set(value) = store.edit().putString("serviceMode", value).apply()
}
