/*
 * Robolectric tests of starting the VPN service without the main screen: through the home-screen
 * shortcut, the boot receiver and the permission screen. Each test builds a ServiceHost, so that
 * starts sent to the service are counted and then delivered. Each test also clears the VPN prepare
 * result, so permission counts as granted unless the test sets one.
 */
package com.github.cytavel

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import com.github.cytavel.bg.BaseService.State
import com.github.cytavel.database.NewProfile
import com.github.cytavel.preference.DataStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BootAndShortcutTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: ServiceHost

    @Before
    fun setUp() {
        ShadowVpnService.setPrepareResult(null)
        host = ServiceHost()
    }

    @Test
    fun shortcutIsCreatedAndTogglesTheService() {
        val create = Robolectric.buildActivity(QuickToggleShortcut::class.java,
            Intent("android.intent.action.CREATE_SHORTCUT")).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        // The created shortcut must launch QuickToggleShortcut again with ACTION_MAIN.
        val shortcut = shadowOf(create).resultIntent.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
        assertEquals(Intent.ACTION_MAIN, shortcut.action)
        assertEquals(QuickToggleShortcut::class.java.name, shortcut.component!!.className)

        // A saved profile must exist before the toggle can connect.
        File(app.noBackupFilesDir, "shadowsocks.conf").writeText(NewProfile(host = "10.9.8.7").toJson())
        // The toggle finishes at once. With the service stopped it sends exactly one start, which
        // connects.
        assertTrue(Robolectric.buildActivity(QuickToggleShortcut::class.java, shortcut).setup().get().isFinishing)
        assertEquals(1, host.deliverStarts())
        assertEquals(State.Connected, host.state())
        // A second launch while the service is connected stops it; the looper idle lets that stop
        // run.
        Robolectric.buildActivity(QuickToggleShortcut::class.java, shortcut).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(State.Stopped, host.state())
    }

    @Test
    fun bootStartsTheServiceOnlyWhenAskedTo() {
        // A plain boot turns the receiver off and starts nothing while persistAcrossReboot is
        // false.
        BootReceiver.enabled = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertFalse(BootReceiver.enabled)
        assertEquals(0, host.deliverStarts())

        DataStore.persistAcrossReboot = true
        // With persistAcrossReboot set, the locked boot still starts nothing, while the normal
        // boot starts the service once and keeps the receiver on.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals(0, host.deliverStarts())
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, host.deliverStarts())
        assertTrue(BootReceiver.enabled)
    }

    @Test
    fun permissionIsAskedOnlyInVpnMode() {
        // In proxy mode no VPN permission is asked and the screen closes at once.
        DataStore.serviceMode = "proxy"
        val other = Robolectric.buildActivity(VpnRequestActivity::class.java).setup().get()
        assertTrue(other.isFinishing)
        assertNull(shadowOf(other).nextStartedActivityForResult)
        DataStore.serviceMode = "vpn"

        // While the keyguard is locked the screen waits. The user-present broadcast lets it finish
        // and start the service once.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val waiting = Robolectric.buildActivity(VpnRequestActivity::class.java).setup().get()
        assertFalse(waiting.isFinishing)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(waiting.isFinishing)
        assertEquals(1, host.deliverStarts())

        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        // A non-null prepare result means permission must be asked. Refusing it shows the denied
        // toast, closes the screen and starts nothing.
        ShadowVpnService.setPrepareResult(Intent("ask"))
        val refused = Robolectric.buildActivity(VpnRequestActivity::class.java).setup().get()
        val ask = shadowOf(refused).nextStartedActivityForResult
        assertNotNull(ask)
        shadowOf(refused).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
        assertEquals(0, host.deliverStarts())
    }
}
