/*
 * Robolectric tests of connecting. They cover the connect button on the main screen, which server
 * DesktopFragment.go writes into the profile files, and the reasons the service reports when it
 * cannot connect. ServiceHost runs the VpnService in process and binds every caller to its binder.
 * It only runs a start when deliverStarts is called, so each test decides when the service acts.
 * saveLoginUserInfo clears the in-memory login before saving the JSON, so the screens read it
 * fresh.
 */
package com.github.cytavel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.github.cytavel.aidl.IShadowsocksService
import com.github.cytavel.aidl.ShadowsocksConnection
import com.github.cytavel.bg.BaseService.State
import com.github.cytavel.bg.VpnService
import com.github.cytavel.host.ShadowVpnServiceBuilder
import com.github.cytavel.utils.Action
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Runs the VPN service as the system would: binds callers to it and hands it the intents Core.startService sends. */
class ServiceHost {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildService(VpnService::class.java).create()
    private var startId = 0
    /**
     * Reads the state ordinal from the service binder and maps it back to a State.
     */
    fun state() = State.values()[(controller.get().onBind(Intent(Action.SERVICE)) as IShadowsocksService).state]

    /**
     * Every bindService call for VpnService is answered with the binder of this one service
     * instance.
     */
    init {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnService::class.java),
            controller.get().onBind(Intent(Action.SERVICE)))
    }

    /** Delivers the pending starts of the VPN service; gives how many there were. */
    fun deliverStarts(): Int {
        val starts = generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == VpnService::class.java.name }.toList()
        // Each start gets the next start id, as the system would number them; the looper idle then
        // runs the work those starts posted.
        starts.forEach { controller.withIntent(it).startCommand(0, ++startId) }
        shadowOf(Looper.getMainLooper()).idle()
        return starts.size
    }
}

private fun saveLoginUserInfo(context: Context, json: String) {
    VPNUserLogin.currentLoginUserInfo = null
    context.getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit().putString("LoginUserInfo", json).commit()
}

/**
 * A saved login with one chosen server. Its IV and Packet are Base64, and the go test expects both
 * written into the profile as hex.
 */
private const val LOGIN_WITH_SERVER = """{"UserID":"u1","IV":"AAEC","OptionalServer":{"ServerIPV4":"10.9.8.7",
    "ServerTCPPort":8443,"PacketHead":{"Packet":"/w=="},"PacketreturnHeadLen":4}}"""

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val conf get() = File(app.noBackupFilesDir, "shadowsocks.conf")

    /**
     * A null prepare result means VPN permission counts as already granted.
     */
    @Before
    fun setUp() = ShadowVpnService.setPrepareResult(null)

    @Test
    fun connectImageConnectsAndDisconnects() {
        saveLoginUserInfo(app, LOGIN_WITH_SERVER)
        val host = ServiceHost()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val status = main.findViewById<TextView>(R.id.networkstatus)
        assertEquals(app.getString(R.string.connectpressstr), status.text)

        // The first tap opens VpnRequestActivity. Building that activity sends the start, and
        // deliverStarts runs it.
        main.findViewById<View>(R.id.connectImgBut).performClick()
        val request = shadowOf(main).nextStartedActivity
        Robolectric.buildActivity(VpnRequestActivity::class.java, request).setup()
        assertEquals(1, host.deliverStarts())
        assertEquals(app.getString(R.string.connect_success), status.text)
        // The builder shadow keeps the last tunnel. Its session is the server address, and the
        // app's own package is kept out of the tunnel.
        val tun = ShadowVpnServiceBuilder.last
        assertEquals("10.9.8.7", tun.session)
        assertEquals(listOf(app.packageName), tun.disallowedApplications)

        // The second tap stops the service: the status text returns, the tunnel descriptor is
        // closed, and the service stopped itself.
        main.findViewById<View>(R.id.connectImgBut).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.connectpressstr), status.text)
        assertFalse(tun.descriptor.fileDescriptor.valid())
        assertTrue(shadowOf(host.controller.get()).isStoppedBySelf)

        // leaving the screen unbinds it and ends its repeating task
        val desktop = main.supportFragmentManager.fragments.filterIsInstance<DesktopFragment>().single()
        // logincounter is private, so it is read by reflection to check that destroying the screen
        // removes it from AutoLogonhandler.
        val chain = DesktopFragment::class.java.getDeclaredField("logincounter").apply { isAccessible = true }.get(desktop) as Runnable
        screen.destroy()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertFalse(DesktopFragment.AutoLogonhandler.hasCallbacks(chain))
    }

    @Test
    fun goWritesTheChosenServerOnly() {
        saveLoginUserInfo(app, LOGIN_WITH_SERVER)
        ServiceHost()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val desktop = main.supportFragmentManager.fragments.filterIsInstance<DesktopFragment>().single()
        // go writes both profile files from OptionalServer, with the same values in each.
        desktop.go()
        for (name in listOf("shadowsocks.conf", "privateprovpn.conf")) {
            val profile = JsonParser.parseString(File(app.noBackupFilesDir, name).readText()).asJsonObject
            assertEquals("10.9.8.7", profile["host"].asString)
            assertEquals(8443, profile["remotePort"].asInt)
            assertEquals("FF", profile["packetHead"].asString)
            assertEquals("000102", profile["IV"].asString)
        }

        conf.delete()
        File(app.noBackupFilesDir, "privateprovpn.conf").delete()
        // Without an OptionalServer, go must write neither file.
        saveLoginUserInfo(app, """{"UserID":"u1","IV":"AAEC"}""")
        desktop.go()
        assertFalse(conf.exists() || File(app.noBackupFilesDir, "privateprovpn.conf").exists())
    }

    @Test
    fun serviceStopsWithTheReasonWhenItCannotConnect() {
        val host = ServiceHost()
        val seen = mutableListOf<Pair<State, String?>>()
        var bound: IShadowsocksService? = null
        ShadowsocksConnection().connect(app, object : ShadowsocksConnection.Callback {
            override fun stateChanged(state: State, profileName: String?, msg: String?) { seen += state to msg }
            override fun onServiceConnected(service: IShadowsocksService) { bound = service }
        })
        shadowOf(Looper.getMainLooper()).idle()
        // A freshly bound service reports Stopped.
        assertEquals(State.Stopped.ordinal, bound!!.state)

        // With no profile file the start fails at once with the service_no_profile reason.
        conf.delete()
        Core.startService()
        host.deliverStarts()
        assertEquals(State.Stopped to app.getString(R.string.service_no_profile), seen.last())

        conf.writeText("""{"host":"10.9.8.7","remotePort":8443}""")
        // With a profile but a non-null prepare result, the start goes through Connecting and
        // Stopping to Stopped, with the service_no_interface reason.
        ShadowVpnService.setPrepareResult(Intent())
        Core.startService()
        host.deliverStarts()
        assertEquals(listOf(State.Connecting, State.Stopping, State.Stopped), seen.takeLast(3).map { it.first })
        assertEquals(app.getString(R.string.service_no_interface), seen.last().second)
    }
}
