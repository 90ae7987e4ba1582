/*
 * An activity with no UI that acts in one of two ways. If a launcher calls it with
 * ACTION_CREATE_SHORTCUT, it returns a "toggle" shortcut and finishes. Otherwise it binds through
 * ShadowsocksConnection, and when the service connects it stops a stoppable service or starts a
 * stopped one, then finishes. The binding made in onCreate is released in onDestroy.
 */
package com.github.cytavel

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.github.cytavel.aidl.IShadowsocksService
import com.github.cytavel.aidl.ShadowsocksConnection
import com.github.cytavel.bg.BaseService

@Suppress("DEPRECATION")
@Deprecated("This shortcut is inefficient and should be superseded by TileService for API 24+.")
class QuickToggleShortcut : Activity(), ShadowsocksConnection.Callback {
    private val connection: ShadowsocksConnection =
        ShadowsocksConnection()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The returned shortcut points back to this class with ACTION_MAIN, so tapping the
        // shortcut later takes the toggle branch.
        if (intent.action == Intent.ACTION_CREATE_SHORTCUT) {
            setResult(Activity.RESULT_OK, ShortcutManagerCompat.createShortcutResultIntent(this,
                ShortcutInfoCompat.Builder(this, "toggle")
                    .setIntent(
                        Intent(this, QuickToggleShortcut::class.java)
                            .setAction(Intent.ACTION_MAIN))
                    .setIcon(IconCompat.createWithResource(this, R.drawable.ic_qu_shadowsocks_launcher))
                    .setShortLabel(getString(R.string.quick_toggle))
                    .build()))
            finish()
        } else {
            connection.connect(this, this)

            // ShortcutManager.reportShortcutUsed exists only from API 25, so older devices skip
            // the usage report.
            if (Build.VERSION.SDK_INT >= 25) {
                ContextCompat.getSystemService(this, ShortcutManager::class.java)!!
                    .reportShortcutUsed("toggle")
            }
        }
    }

    /**
     * Empty because the toggle needs only the one state read in onServiceConnected.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) { }
    override fun onServiceConnected(service: IShadowsocksService) {
        // The service reports its state as an ordinal that indexes State.values().
        val state = BaseService.State.values()[service.state]
        // A state that is neither stoppable nor Stopped leaves the service alone, and the activity
        // still finishes.
        when {
            state.canStop -> Core.stopService()
            state == BaseService.State.Stopped -> Core.startService()
        }
        finish()
    }

    override fun onDestroy() {
        connection.disconnect(this)
        super.onDestroy()
    }
}
