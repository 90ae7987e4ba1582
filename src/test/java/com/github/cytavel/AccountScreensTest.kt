/*
 * Robolectric tests that drive the account screens end to end and check both what they show and
 * what they save. Each test starts a fresh ApiServer, points the app at it through a bare host
 * activity, and clears the static login state, so no test sees another's login. The screens answer
 * from background work, so every assertion first waits with waitFor on a visible change, such as
 * the screen finishing or an error or result text appearing.
 */
package com.github.cytavel

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.github.cytavel.stubs.ApiServer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// log in, servers, register, password reset, gift card, against the API server stand-in
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private lateinit var server: ApiServer
    /**
     * Used only as a Context, both for pointing the app at the server and for reading the saved
     * preferences.
     */
    private lateinit var host: Activity

    @Before
    fun setUp() {
        server = ApiServer.start()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.pointApp(host)
        // These statics outlive a single test in the same process, so they are reset before each
        // one.
        VPNUserLogin.currentLoginUserInfo = null
        MainActivity.login_UserID = null
        MainActivity.login_Password = null
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The null name opens the same preferences file the screens save LoginUserInfo, Login_Password
     * and Login_UserID to, which the assertions below rely on.
     */
    private fun prefs() = host.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Opens the login screen, fills both fields and taps log in. The answer arrives later, so
     * callers wait on the returned screen.
     */
    private fun logIn(email: String, password: String): LogonMemberShip {
        val screen = Robolectric.buildActivity(LogonMemberShip::class.java).setup().get()
        screen.type(R.id.txtemailaddress, email)
        screen.type(R.id.txtpassword, password)
        screen.click(R.id.btlogin)
        return screen
    }

    @Test
    fun logInOverHttpAndTcpAndAWrongPasswordShowsTheServersError() {
        val http = logIn("alice@example.com", "alice-pass")
        waitFor { http.isFinishing }
        assertEquals("alice@example.com", VPNUserLogin.currentLoginUserInfo!!.userID)
        assertEquals("alice@example.com", LoginUserInfo.fromJson(prefs().getString("LoginUserInfo", ""))!!.userID)
        assertEquals("alice-pass", prefs().getString("Login_Password", ""))
        assertEquals("alice@example.com", MainActivity.login_UserID)

        // Pointing the app at the server's TCP address makes the next login travel over TCP
        // instead of HTTP.
        server.pointApp(host, server.tcpUrl)
        // Cleared so that the assertion below can only pass if the TCP login sets it again.
        VPNUserLogin.currentLoginUserInfo = null
        val tcp = logIn("bob@example.com", "bob-pass")
        waitFor { tcp.isFinishing }
        assertEquals("bob@example.com", VPNUserLogin.currentLoginUserInfo!!.userID)
        assertTrue(server.served.contains("adlin"))

        val wrong = logIn("bob@example.com", "nope")
        // A refused login keeps the screen open and shows the server's error text.
        waitFor { wrong.text(R.id.txtlogin_error).isNotEmpty() }
        assertEquals("Wrong email or password", wrong.text(R.id.txtlogin_error))
        assertFalse(wrong.isFinishing)
    }

    @Test
    fun serverListShowsTheServersAndTheChosenOneIsSaved() {
        MainActivity.login_UserID = "alice@example.com"
        MainActivity.login_Password = "alice-pass"
        val screen = Robolectric.buildActivity(ServerSelect::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.serverlist)
        // The adapter is only set once the server list has arrived.
        waitFor { list.adapter != null }
        assertEquals(listOf("Tokyo 1  Japan", "Frankfurt 1  Germany"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Picking the second row must update both the in-memory login and the saved JSON, and then
        // close the screen.
        list.performItemClick(null, 1, 1)
        assertEquals("Frankfurt 1", VPNUserLogin.currentLoginUserInfo!!.OptionalServer.ServerName)
        assertEquals("Frankfurt 1", LoginUserInfo.fromJson(prefs().getString("LoginUserInfo", ""))!!.OptionalServer.ServerName)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun registerThenTheSameEmailAgainIsRefused() {
        fun register(): regist_member {
            val screen = Robolectric.buildActivity(regist_member::class.java).setup().get()
            screen.type(R.id.txtemailaddress, "carol@example.com")
            screen.type(R.id.txtpassword, "carol-pass")
            screen.click(R.id.bt_downloadfile)
            return screen
        }
        val first = register()
        waitFor { first.isFinishing }
        // The first registration finishes with RESULT_OK and saves the email as Login_UserID. The
        // second, with the same email, stays open and shows the Email_Exist text.
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        assertEquals("carol@example.com", prefs().getString("Login_UserID", ""))
        val again = register()
        waitFor { again.text(R.id.txtregist_error).isNotEmpty() }
        assertEquals(again.getString(R.string.Email_Exist), again.text(R.id.txtregist_error))
    }

    @Test
    fun passwordResetForAKnownAndAnUnknownEmail() {
        fun reset(email: String): String {
            val screen = Robolectric.buildActivity(findPassword::class.java).setup().get()
            screen.type(R.id.txtemailaddress, email)
            screen.click(R.id.btsendmail)
            waitFor { screen.text(R.id.txtfindpassword_result).isNotEmpty() }
            return screen.text(R.id.txtfindpassword_result)
        }
        assertEquals("A mail to reset the password was sent to alice@example.com", reset("alice@example.com"))
        assertEquals("No account uses this email", reset("nobody@example.com"))
        // Only the known email produced a mail; the unknown one got an error text and no mail.
        assertEquals(listOf("alice@example.com"), server.mails.toList())
    }

    @Test
    fun aTcpAddressWithoutAPortStillGetsEachJobAnAnswer() {
        // With a tcp address that has no port, each of the four requests must still call back, and
        // every answer has status -4.
        server.pointApp(host, "tcp://127.0.0.1")
        VPNConfigService().GetCurrentConfig("")!!.rootWebUrl = arrayOf() // need not match LoginUrl
        // A list that is safe to append to from any thread, so no answer from a callback is lost.
        val answers = CopyOnWriteArrayList<Int>()
        VPNUserLogin().login("bob@example.com", "bob-pass", ByteArray(16), "1", "", "", "", "", "", false) { answers += it.status }
        RefreshServer().login("bob@example.com", "bob-pass", "AAAAAAAAAAAAAAAAAAAAAA==", "1", "", "") { answers += it.status }
        regist_new_user().Regist("dan@example.com", "dan-pass", "", "1", "", "") { answers += it.status }
        Send_Mail_CheckCode().SendMail("dan@example.com", "en") { answers += it.status }
        waitFor { answers.size == 4 }
        assertEquals(List(4) { -4 }, answers)
    }

    @Test
    fun giftCardPaysOnceFromTheMembershipScreen() {
        MainActivity.login_UserID = "alice@example.com"
        VPNUserLogin.currentLoginUserInfo = LoginUserInfo.fromJson("""{"ExpireDate":"2030-01-01","UserLevel":"VIP1"}""")
        val membership = Robolectric.buildActivity(MembershipSub::class.java).setup().get()
        assertTrue(membership.text(R.id.txtexpiredate).endsWith("2030-01-01"))
        assertTrue(membership.text(R.id.txtuserlevel).endsWith("VIP1"))
        membership.click(R.id.btpaygiftcard)
        val intent = shadowOf(membership).nextStartedActivity
        val pay = Robolectric.buildActivity(PayByGiftCard::class.java, intent).setup().get()

        // Tapping pay with empty fields must neither write a log nor send a request to the server.
        pay.click(R.id.btpaybygift)
        assertEquals("", pay.text(R.id.PayLog))
        assertFalse(server.served.contains("paybygiftcard.aspx"))

        pay.type(R.id.txtpaycardid, "CARD-0001")
        pay.type(R.id.txtpaypassword, "1111")
        pay.click(R.id.btpaybygift)
        waitFor { pay.text(R.id.PayLog).isNotEmpty() }
        assertEquals("Success", pay.text(R.id.PayLog))
        // The log is cleared so that the wait below sees the second answer and not the first.
        pay.findViewById<TextView>(R.id.PayLog).text = ""
        // Paying again with the same card gets the already-used answer.
        pay.click(R.id.btpaybygift)
        waitFor { pay.text(R.id.PayLog).isNotEmpty() }
        assertEquals("This card has already been used", pay.text(R.id.PayLog))
    }
}
