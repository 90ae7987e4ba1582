/*
 * Prepares process-wide state before any screen runs. On Android P and later, each non-main
 * process gets its own WebView data directory. The Mobile Ads SDK starts only when the user is
 * unlocked on Android N and later, and then Core and an AppOpenManager are created. The
 * companion's bAdvSuccessInit records whether ads were started, and sendUDP sends a background
 * datagram to the debug server named in the current VPN config.
 */
package com.github.cytavel

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import android.os.UserManager
import android.webkit.WebView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.MobileAds

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class App : Application() {
    private var appOpenManager: AppOpenManager? = null
    companion object {
        /**
         * Stays false on pre-N devices, while the user is locked, or when any setup step throws;
         * it becomes true only after MobileAds.initialize returns.
         */
        var bAdvSuccessInit = false
        fun sendUDP(messageStr: String) {
            // Runs on the Default dispatcher so the caller never waits on the network; the
            // returned Deferred is not kept.
            GlobalScope.async(Dispatchers.Default) {
                var socket: DatagramSocket? = null
                try {
                    socket = DatagramSocket()
                    socket.broadcast = true
                    val sendData = messageStr.toByteArray()
                    // Host and port are read from the current VPN config each time a message is
                    // sent.
                    val currentConfig = VPNConfigService().GetCurrentConfig("")!!
                    val sendPacket = DatagramPacket(sendData, sendData.size, InetAddress.getByName(currentConfig.debugServer), currentConfig.debugServerPort)
                    socket.send(sendPacket)
                } catch (e: IOException) {
                } finally {
                    // Closing in finally releases the socket whether the send succeeded or threw.
                    socket?.close()
                }
            }
        }
    }
    public override fun onCreate() {
        super.onCreate()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName = getProcessName()
                // Android P and later forbid processes from sharing one WebView data directory, so
                // any process not named after the package adds its process name as a suffix.
                if (this.packageName != processName) {
                    WebView.setDataDirectorySuffix(processName)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Proceed as normal for users who have unlocked.
                val userManager = ContextCompat.getSystemService(Core.app, UserManager::class.java)
                // Before first unlock, credential-encrypted storage is unavailable, so ads are
                // skipped; a null UserManager falls through to initializing them.
                if (userManager != null && !userManager.isUserUnlocked()) {
                    bAdvSuccessInit = false
                } else {
                    MobileAds.initialize(this)
                    bAdvSuccessInit = true
                }
            } else {
                bAdvSuccessInit = false
            }
        } catch (e: Throwable) {
            // Catching Throwable lets Core initialization below still run after a WebView or ads
            // failure.
            bAdvSuccessInit = false
        }

        Core.init(this, MainActivity::class)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        appOpenManager = AppOpenManager(this)
    }

    /*
   * 加密(MD5)
   */
    fun encryptionMD5(byteStr: ByteArray): String {
        var messageDigest: MessageDigest? = null
        val md5StrBuff = StringBuffer()
        try {
            messageDigest = MessageDigest.getInstance("MD5")
            messageDigest.reset()
            messageDigest.update(byteStr)
            val digest = messageDigest.digest()
            for (i in digest.indices) {
                // Each byte is masked to 0..255 and padded to two lowercase hex digits, so 0x0A
                // gives "0a". The result has 32 characters, or is empty if MD5 is unavailable.
                if (Integer.toHexString(0xFF and digest[i].toInt()).length == 1)
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF and digest[i].toInt()))
                else
                    md5StrBuff.append(Integer.toHexString(0xFF and digest[i].toInt()))
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return md5StrBuff.toString()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Refresh the notification channels after a configuration change.
        Core.updateNotificationChannels()
    }

    fun bytesToHex(bytes: ByteArray): String {
        val hexArray = charArrayOf('0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            val v = bytes[j].toInt() and 0xFF
            // High nibble first, in uppercase: byte -1 masks to 255 and gives "FF".
            hexChars[j * 2] = hexArray[v.ushr(4)]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }
}
