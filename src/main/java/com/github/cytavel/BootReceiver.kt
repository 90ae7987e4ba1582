/*
 * Starts the service after a reboot when DataStore asks for it, and lets other code switch this
 * receiver on or off. enabled reads and writes the receiver's component state through the package
 * manager. onReceive disables the receiver when persistAcrossReboot is off. Otherwise the
 * broadcast action decides whether to start now.
 */
package com.github.cytavel

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import androidx.core.content.ContextCompat
import com.github.cytavel.Core.app
import com.github.cytavel.preference.DataStore

class BootReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Only an explicit enabled state reads as true, so the default state reads as false.
         */
        var enabled: Boolean
            get() = app.packageManager.getComponentEnabledSetting(componentName) ==
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            set(value) = app.packageManager.setComponentEnabledSetting(componentName,
                    if (value) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)

        private val componentName by lazy { ComponentName(app, BootReceiver::class.java) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!DataStore.persistAcrossReboot) {
            enabled = false
            return
        }

        // Direct-boot-aware setups start on the locked-boot broadcast and the others on the normal
        // one. Any other action starts the service if the setup is direct-boot-aware, or if on API
        // 24+ the user is unlocked or UserManager is unavailable.
        when (intent.action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> DataStore.directBootAware
            Intent.ACTION_BOOT_COMPLETED -> !DataStore.directBootAware
            else -> DataStore.directBootAware || Build.VERSION.SDK_INT >= 24 && ContextCompat.getSystemService(
                    app, UserManager::class.java
            )?.isUserUnlocked != false
        }.apply { if (this) Core.startService() }
    }
}
