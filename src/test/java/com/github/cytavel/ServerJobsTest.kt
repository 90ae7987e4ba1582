/*
 * Tests app jobs against an ApiServer that setUp starts fresh for each test and points the app at,
 * through the VPNConfig preference of a bare Activity. The jobs answer on server and app threads,
 * so tests that wait poll through waitFor, and a few then sleep briefly to catch a late duplicate.
 * tearDown sets VPNConfigService.stopUpdate and then stops the server.
 */
package com.github.cytavel

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.security.NetworkSecurityPolicy
import android.view.View
import android.widget.TextView
import com.github.cytavel.bg.onlinemessagemanage
import com.github.cytavel.stubs.ApiServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.security.KeyPairGenerator
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** Runs the main looper until done() holds, for at most ten seconds; the server answers on its own threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // A condition still false after ten seconds fails here instead of hanging the test.
    assertTrue(done())
}

// config, online messages, ad-failure report, apk download and share, and the reset mail's task count
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private lateinit var server: ApiServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server = ApiServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.pointApp(activity)
        // Cleared so each test starts with no active web URL; the first test expects a newly
        // accepted config to fill it.
        VPNConfigService.activeWebUrl = ""
    }

    @After
    fun tearDown() {
        VPNConfigService.stopUpdate = true
        server.stop()
    }

    /**
     * Reads the same preference file and key that pointApp writes and gives the ticket of the
     * config stored there, or null if fromJson gives null.
     */
    private fun savedTicket() =
        ConfigVersion.fromJson(activity.getSharedPreferences("", Context.MODE_PRIVATE).getString("VPNConfig", ""))?.configTimeTicket

    @Test
    fun newerSignedConfigReplacesTheCurrentOne() {
        // Raising the served ticket to 200 makes the config newer than the stored one, which the
        // next test shows to be 100.
        server.config.addProperty("ConfigTimeTicket", "200")
        // startCommand delivers one start intent; the service is then expected to fetch the config
        // by itself, and the test waits only for the saved ticket to read 200.
        val service = Robolectric.buildService(VPNConfigService::class.java).create().startCommand(0, 1).get()
        waitFor { savedTicket() == "200" }
        // a restart of the sticky service brings no intent
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 2))
        // Accepting the config sets the web URL to the bare host, with no scheme or port, both in
        // the static field and in the ActiveWebUrl preference.
        assertEquals("127.0.0.1", VPNConfigService.activeWebUrl)
        assertEquals("127.0.0.1", activity.getSharedPreferences("", Context.MODE_PRIVATE).getString("ActiveWebUrl", ""))
        // A fresh VPNConfigService instance returns the new ticket, so the accepted config lives
        // in shared state, not in the instance that downloaded it.
        assertEquals("200", VPNConfigService().GetCurrentConfig("")!!.configTimeTicket)
    }

    @Test
    fun badSignatureAndOlderConfigChangeNothing() {
        val key = server.signKey
        // Reads the current config before any download; the checks below expect its ticket, 100,
        // to survive both downloads.
        VPNConfigService().GetCurrentConfig("")
        server.config.addProperty("ConfigTimeTicket", "200")
        // A freshly generated RSA key signs the newer (200) config, so the signature cannot match,
        // and download must reject the config despite its higher ticket.
        server.signKey = KeyPairGenerator.getInstance("RSA").genKeyPair().private
        VPNConfigService().download(server.configUrl)
        assertEquals("100", savedTicket())
        assertEquals("100", VPNConfigService().GetCurrentConfig("")!!.configTimeTicket)
        assertEquals("", VPNConfigService.activeWebUrl)

        // Validly signed again but older, 50 against 100, so this config must be rejected too, and
        // activeWebUrl stays empty.
        server.config.addProperty("ConfigTimeTicket", "50")
        server.signKey = key
        VPNConfigService().download(server.configUrl)
        assertEquals("100", savedTicket())
        assertEquals("", VPNConfigService.activeWebUrl)
    }

    @Test
    fun onlineMessagesBecomeNotificationsThatOpenTheirText() {
        val service = Robolectric.buildService(onlinemessagemanage::class.java).create().startCommand(0, 1)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Counts only notifications that carry a text; the test waits for exactly two.
        fun shown() = notifications.allNotifications.filter { !it.extras.getCharSequence(Notification.EXTRA_TEXT).isNullOrEmpty() }
        waitFor { shown().size == 2 }
        for (n in shown()) {
            // Each notification's content intent is replayed into displaynotifymsg, which must
            // show the same title and text as the notification.
            val screen = Robolectric.buildActivity(displaynotifymsg::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
            assertEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), screen.findViewById<TextView>(R.id.notifymsgtitle).text.toString())
            assertEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), screen.findViewById<TextView>(R.id.notifymsgcontent).text.toString())
        }
        service.destroy()
    }

    @Test
    fun lastAdLoadFailureReachesTheDebugServer() {
        // With no ad server the load ends in failure, and the app is expected to report that
        // failure by UDP to the debug server named in the config; ApiServer collects those
        // reports.
        AppOpenManager(RuntimeEnvironment.getApplication() as App).fetchAd()
        waitFor { server.adReports.isNotEmpty() }
        // The pause gives a second report time to arrive, so the size check catches a duplicate
        // send.
        Thread.sleep(200)
        assertEquals(1, server.adReports.size)
        assertTrue(server.adReports[0].contains("YOUR_NORMAL_AD_UNIT_ID"))
    }

    @Test
    fun downloadButtonSavesTheServersFileAndShareHandsItOn() {
        val screen = Robolectric.buildActivity(shareappinstallapk::class.java).setup().get()
        // The path the screen is expected to save to, in its external cache directory.
        val saved = File(screen.externalCacheDir, "dawnvpn.apk")
        // a download cut off midway leaves nothing to share
        val cut = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // The socket sends headers and one 3-byte chunk, "abc", then closes without the closing
        // zero-length chunk, so the client gets a truncated body and must not keep the file.
        thread { cut.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n".toByteArray()) } }
        val url = shareappinstallapk.downloadUrl
        shareappinstallapk.downloadUrl = "http://127.0.0.1:${cut.localPort}/dawnvpn.apk"
        screen.findViewById<View>(R.id.bt_downloadfile).performClick()
        // InDownloadapk turning false marks the attempt as over, whether it succeeded or failed.
        waitFor { !screen.InDownloadapk }
        assertFalse(saved.exists())
        // Restores the URL that pointApp set in setUp, which ApiServer serves from its seed files.
        shareappinstallapk.downloadUrl = url
        screen.findViewById<View>(R.id.bt_downloadfile).performClick()
        waitFor { saved.exists() && !screen.InDownloadapk }
        // The saved bytes must equal a fresh fetch of the same URL, which shows the whole body was
        // written.
        assertArrayEquals(URL(shareappinstallapk.downloadUrl).readBytes(), saved.readBytes())
        assertEquals(screen.getString(R.string.file_downloaded), screen.findViewById<TextView>(R.id.informsg).text.toString())

        screen.findViewById<View>(R.id.bt_share_file).performClick()
        val chooser = shadowOf(screen).nextStartedActivity // the latest: the one with the file
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT; this typed
        // getParcelableExtra overload exists from API 33.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream must be a content URI under this authority, and reading it through the
        // content resolver must give the saved bytes.
        assertEquals("content://com.github.cytavel.fileprovider", "${uri.scheme}://${uri.authority}")
        assertArrayEquals(saved.readBytes(), screen.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // The share click must not have started any other activity.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun resetMailGoesOncePerAddressAndFailingAddressesStillAnswer() {
        var answer: ObjectAjax<Boolean>? = null
        // The callback sets answer, and waitFor polls until it is non-null.
        Send_Mail_CheckCode().SendMail("alice@example.com", "en") { answer = it }
        waitFor { answer != null }
        // The pause lets a duplicate send arrive; the mail list must still hold the address only
        // once.
        Thread.sleep(300)
        assertEquals(listOf("alice@example.com"), server.mails)

        // With the login URLs pointed at a udp URL the request cannot be sent, and the callback is
        // expected to get status -4.
        server.pointApp(activity, "udp://127.0.0.1:9")
        answer = null
        Send_Mail_CheckCode().SendMail("alice@example.com", "en") { answer = it }
        waitFor { answer != null }
        assertEquals(-4, answer!!.status)

        // The answer is read right after SendMail returns, without waitFor, so with cleartext
        // traffic denied the -4 failure must reach the callback before SendMail returns.
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false)
        answer = null
        Send_Mail_CheckCode().SendMail("alice@example.com", "en") { answer = it }
        // Cleartext is permitted again before the assertion, so a failing check cannot leave it
        // denied for other tests.
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true)
        assertEquals(-4, answer!!.status)
    }
}
