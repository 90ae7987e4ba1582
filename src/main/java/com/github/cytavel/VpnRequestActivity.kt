/*
 * Obtains VPN permission, then starts the service. The activity finishes at once unless the
 * service mode is "vpn", and on a locked device it waits for the user-present broadcast before
 * asking. request() calls VpnService.prepare. Both the consent dialog's result and the
 * already-granted case end in onActivityResult, which starts the service on RESULT_OK or shows a
 * denial toast.
 */
package com.github.cytavel

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.github.cytavel.preference.DataStore
import com.github.cytavel.utils.broadcastReceiver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VpnRequestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DataStore.serviceMode != "vpn") {
            finish()
            return
        }
        val keyGuardManager = ContextCompat.getSystemService(this, KeyguardManager::class.java)!!
        if (keyGuardManager.isKeyguardLocked) {
            // wait until the device is unlocked before asking for VPN permission
            receiver = broadcastReceiver { _, _ -> request() }
            registerReceiver(receiver, IntentFilter(Intent.ACTION_USER_PRESENT))
        } else request()
    }

    /**
     * Only REQUEST_CONNECT is handled here, and the activity finishes after either outcome, so it
     * never stays on screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = when (requestCode) {
        REQUEST_CONNECT -> {
            if (resultCode == Activity.RESULT_OK) Core.startService()
            else {
                Toast.makeText(this, com.github.cytavel.core.R.string.vpn_permission_denied, Toast.LENGTH_LONG).show()
            }
            finish()
        }
        else -> super.onActivityResult(requestCode, resultCode, data)
    }

    private fun request() = try {
        val intent = VpnService.prepare(this)
        // A null intent means consent is already granted, so the result path is called directly
        // with RESULT_OK.
        if (intent != null) startActivityForResult(intent, REQUEST_CONNECT) else onActivityResult(
            REQUEST_CONNECT,
            Activity.RESULT_OK,
            null
        )
    } catch (e: Exception) {
        // If prepare throws, the same denial toast is shown and the activity finishes.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(this@VpnRequestActivity, com.github.cytavel.core.R.string.vpn_permission_denied, Toast.LENGTH_LONG).show()
        }
        finish()
    }

    /**
     * This is set only while waiting for unlock, so onDestroy unregisters only a receiver that was
     * registered.
     */
    private var receiver: BroadcastReceiver? = null
    override fun onDestroy() {
        super.onDestroy()
        receiver?.let { unregisterReceiver(it) }
    }

    companion object {
        private const val TAG = "VpnRequestActivity"
        private const val REQUEST_CONNECT = 1
    }
}
