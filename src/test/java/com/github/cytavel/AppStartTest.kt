/*
 * Robolectric tests of how MainActivity starts. They check the first texts on screen, the
 * background services it starts, that saved credentials are read, and that each navigation drawer
 * entry opens its own screen. launch sets up the ProcessLifecycleOwnerInitializer content provider
 * before each MainActivity is built through its full lifecycle.
 */
package com.github.cytavel

import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.github.cytavel.bg.onlinemessagemanage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private fun launch(): MainActivity {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startShowsMainScreenAndStartsBackgroundServices() {
        val activity = launch()
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
        assertEquals(activity.getString(R.string.connectpressstr), text(R.id.networkstatus))
        // The IP type text depends on the host's network, so either of the two strings is
        // accepted.
        assertTrue(text(R.id.networkiptype) in listOf(activity.getString(R.string.supportIpv4Only), activity.getString(R.string.support_ipv4_6)))
        assertEquals(activity.getString(R.string.anonymouse_user), text(R.id.PlanInfo))
        assertSame(activity, VPNConfigService.UIContent)
        // Drains every started service; only membership is checked, not order or count.
        val started = generateSequence { shadowOf(activity).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.containsAll(listOf(VPNConfigService::class.java.name, onlinemessagemanage::class.java.name)))
    }

    @Test
    fun savedCredentialsAreReadAtStart() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Written with commit into the null-named preferences before launch, so MainActivity must
        // read them while it starts.
        app.getSharedPreferences(null as String?, 0).edit().putString("Login_UserID", "a@mail.example")
            .putString("Login_Password", "pw").commit()
        launch()
        assertEquals("a@mail.example", MainActivity.login_UserID)
        assertEquals("pw", MainActivity.login_Password)
    }

    @Test
    fun menuIconOpensDrawerAndEntriesOpenTheirScreens() {
        val activity = launch()
        // The navigation icon is found as the toolbar's first ImageButton child and clicked.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        repeat(20) { // the drawer slides open as it is drawn
            // Each pass advances the main looper 50 ms and draws into a 1x1 bitmap, so twenty
            // passes give the animation a full second.
            shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofMillis(50))
            activity.window.decorView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)))
        }
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START))
        val list = activity.findViewById<ListView>(R.id.navigation)
        val screens = listOf(LogonMemberShip::class, MembershipSub::class, supportactivity::class, shareappinstallapk::class,
            PrivatepolicyActivity::class, ShowPrivatePolice::class, ShowServicePolice::class, ActiveUser::class, howto::class)
        // The drawer must hold exactly these entries in this order, and a click on each must start
        // the matching activity.
        assertEquals(screens.size, list.adapter.count)
        screens.forEachIndexed { i, screen ->
            list.performItemClick(View(activity), i, i.toLong())
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
