/*
 * Drives the app's informational screens under Robolectric. Each test builds a screen with open(),
 * clicks views by id and reads what the click started through next(). Some screens read static
 * fields of MainActivity and VPNConfigService, so the tests set those fields before open(). The
 * tester-button check shows this order matters: it changes login_UserID and then opens a fresh
 * screen.
 */
package com.github.cytavel

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * setup() takes the activity through create, start and resume, so views are laid out and click
     * listeners are bound before the test touches them.
     */
    private fun <T : Activity> open(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().get()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Each call consumes one started intent from the shadow's record, so every click checked below
     * must start exactly one activity.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun supportUpdateDialogLinksAndTesterButton() {
        // login_UserID decides whether the tester button shows: the assertions below expect
        // VISIBLE for this address and INVISIBLE for another.
        MainActivity.login_UserID = "tester@mail.example"
        MainActivity.checkFirstServer = "127.0.0.1:80 ok"
        val support = open(supportactivity::class.java)
        assertEquals("127.0.0.1:80 ok", support.text(R.id.txtsupportserver1))
        // Maps each view id to the exact data URI its click must start; each view must also show
        // non-blank text.
        val links = mapOf(R.id.twitterc to "https://twitter.com/example_support", R.id.telec to "https://t.me/example_channel",
            R.id.youtuc to "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID",
            R.id.GoogleAddress to "https://play.google.com/store/apps/details?id=com.example.app",
            R.id.tinystonseweb to "https://www.vendor.example/download.aspx?target=Android")
        for ((id, address) in links) {
            assertTrue(support.text(id).isNotBlank())
            support.click(id)
            assertEquals(address, support.next().data.toString())
        }
        assertTrue(support.text(R.id.midservice).isNotBlank())

        // this build is not signed with the release key: the dialog says so
        support.click(R.id.appupdate)
        // getLatestDialog gives the dialog most recently shown, here the one the appupdate click
        // opened.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(support.getString(R.string.Update_New_Version_Found), dialog.findViewById<TextView>(R.id.txtmsgTitle).text)
        // The expected content is the string resource with each ';' replaced by CRLF, so a
        // resource "a;b" must show as "a\r\nb".
        assertEquals(support.getString(R.string.Update_Wrong_Version).replace(";", "\r\n"), dialog.findViewById<TextView>(R.id.txtContent).text)
        dialog.findViewById<Button>(R.id.btGo).performClick()
        // Only the action of the intent started by btGo is checked, not its target.
        assertEquals(Intent.ACTION_VIEW, support.next().action)

        assertEquals(View.VISIBLE, support.findViewById<View>(R.id.btGoTest).visibility)
        support.click(R.id.btGoTest)
        assertEquals(network_check_tools::class.java.name, support.next().component!!.className)
        MainActivity.login_UserID = "someone@mail.example"
        // A screen opened after login_UserID changed hides the button, so the check uses a fresh
        // screen rather than the one already open.
        assertEquals(View.INVISIBLE, open(supportactivity::class.java).findViewById<View>(R.id.btGoTest).visibility)
        // Resets the static so tests that run after this one see no login.
        MainActivity.login_UserID = null
    }

    @Test
    fun policiesShowTheirAssetsAndAboutShowsVersion() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val asset = { name: String -> app.assets.open(name).bufferedReader().use { it.readText() } }
        // The policy screens must show the asset's whole text prefixed by two ideographic spaces
        // (U+3000).
        assertEquals("　　" + asset("privatepolice.txt"), open(ShowPrivatePolice::class.java).text(R.id.msgContent))
        val terms = open(ShowServicePolice::class.java)
        assertEquals("　　" + asset("servicepolice.txt"), terms.text(R.id.msgContent))
        terms.click(R.id.surebtn)
        // isFinishing turns true once finish() has been called, so surebtn is expected to close
        // the screen.
        assertEquals(true, terms.isFinishing)

        VPNConfigService.activeWebUrl = "127.0.0.1:8080"
        val about = open(PrivatepolicyActivity::class.java)
        assertEquals("Version: 1.0", about.text(R.id.textView16))
        about.click(R.id.textView17)
        assertEquals("http://127.0.0.1:8080", about.next().data.toString())
    }

    @Test
    fun activeUserLinksOpenRegisterAndPasswordReset() {
        // Both links are checked only by the class name of the started component, so extras on
        // those intents go unverified.
        val active = open(ActiveUser::class.java)
        active.click(R.id.lab_had_account_bt)
        assertEquals(regist_member::class.java.name, active.next().component!!.className)
        active.click(R.id.txtShowPassword)
        assertEquals(findPassword::class.java.name, active.next().component!!.className)
    }
}
