/*
 * Each test stands alone: the network test opens its own sockets and ApiServer and closes them in
 * finally, the database test opens and closes its own PrivateDatabase, and the remaining tests use
 * only resources or in-memory objects.
 */
package com.github.cytavel

import android.app.Activity
import android.content.ClipData
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.SortedList
import com.github.cytavel.database.PrivateDatabase
import com.github.cytavel.database.Profile
import com.github.cytavel.stubs.ApiServer
import com.github.cytavel.utils.asIterable
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// network check, how-to, profile storage, ClipData / SortedList iterators
@RunWith(RobolectricTestRunner::class)
class ToolsAndStorageTest {
    @Test
    fun networkCheckReportsAnOpenPortReachableAndAClosedOneNot() {
        val local = InetAddress.getByName("127.0.0.1")
        val open = ServerSocket(0, 5, local)
        // Binding a free port and closing it at once yields a port with no listener, to serve as
        // the unreachable target.
        val closed = ServerSocket(0, 5, local).apply { close() }.localPort
        val server = ApiServer.start()
        try {
            // The first login URL is pointed at the open TCP port and the second at the closed
            // HTTP port; the screen is expected to probe both and publish the results in
            // MainActivity's static fields.
            server.pointApp(Robolectric.buildActivity(Activity::class.java).setup().get(),
                "tcp://127.0.0.1:${open.localPort}", "http://127.0.0.1:$closed")
            val screen = Robolectric.buildActivity(network_check_tools::class.java).setup().get()
            // Each result is expected to be the URL followed by ": reachable" or ": unreachable".
            val first = "tcp://127.0.0.1:${open.localPort}: reachable"
            val second = "http://127.0.0.1:$closed: unreachable"
            val end = System.currentTimeMillis() + 10000
            // The loop waits for the second result only and gives up silently at the deadline; the
            // assertions below then catch any missing or wrong result.
            while (MainActivity.checkSecondServer != second && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // One more drain runs any UI update posted after the static was set, before the text
            // view is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(first, MainActivity.checkFirstServer)
            assertEquals(second, MainActivity.checkSecondServer)
            // The screen must join both results with a single newline.
            assertEquals("$first\n$second", screen.findViewById<TextView>(R.id.txtcheckresult).text.toString())
        } finally {
            // Socket and server are closed even when an assertion fails, so their ports do not
            // stay bound for later tests.
            open.close()
            server.stop()
        }
    }

    @Test
    fun howtoShowsItsText() {
        val screen = Robolectric.buildActivity(howto::class.java).setup().get()
        assertEquals(screen.getString(R.string.howto_text), screen.findViewById<TextView>(R.id.txthowto).text.toString())
        assertEquals(screen.getString(R.string.how_to), screen.supportActionBar!!.title)
    }

    @Test
    fun profilesAreStoredInProfileDb() {
        val context = RuntimeEnvironment.getApplication()
        val db = PrivateDatabase.open(context)
        val dao = db.profileDao()
        // A new database has no profiles, so nextOrder gives null and isNotEmpty gives false.
        assertNull(dao.nextOrder())
        assertFalse(dao.isNotEmpty())
        val a = Profile().apply { name = "a"; host = "127.0.0.1"; remotePort = 8388; udpFallback = 7; userOrder = 5 }
        a.id = dao.create(a)
        // nextOrder is expected to give 6 here, one more than the 5 already stored.
        val b = Profile().apply { name = "b"; userOrder = dao.nextOrder()!! }
        b.id = dao.create(b)
        // the rows sit in profile.db itself, the file ConfigBackupHelper backs up, not in a -wal file
        assertTrue(context.getDatabasePath("profile.db").length() > 4096)
        assertFalse(context.getDatabasePath("profile.db-wal").exists())
        assertEquals(6L, b.userOrder)
        // b never set udpFallback and reads back null, while a keeps its 7, so the value is stored
        // as nullable.
        assertNull(dao.get(b.id)!!.udpFallback)
        assertEquals(7L, dao.get(a.id)!!.udpFallback)

        b.userOrder = 1
        b.metered = true
        // update returns the number of rows changed, one here.
        assertEquals(1, dao.update(b))
        // After b's order drops to 1, below a's 5, list() returns b first, so rows are ordered by
        // userOrder.
        assertEquals(listOf("b", "a"), dao.list().map { it.name })
        assertTrue(dao.get(b.id)!!.metered)
        assertEquals(8388, dao.get(a.id)!!.remotePort)

        // delete returns the number of rows removed: 1 the first time, then 0 for an id already
        // gone.
        assertEquals(1, dao.delete(a.id))
        assertNull(dao.get(a.id))
        assertEquals(0, dao.delete(a.id))
        // deleteAll removes only b, the one row left.
        assertEquals(1, dao.deleteAll())
        assertTrue(dao.list().isEmpty())
        db.close()
    }

    @Test
    fun clipDataAndSortedListWalkTwice() {
        val clip = ClipData.newPlainText("l", "one").apply { addItem(ClipData.Item("two")) }
        // Both iterables are walked twice below, so asIterable must hand out a fresh iterator each
        // time rather than a one-shot one.
        val items = clip.asIterable()
        assertEquals(listOf("one", "two"), items.map { it.text.toString() })
        assertEquals(listOf("one", "two"), items.map { it.text.toString() })

        // A plain string ordering with callbacks that do nothing; SortedList keeps its items in
        // compare order.
        val sorted = SortedList(String::class.java, object : SortedList.Callback<String>() {
            override fun compare(o1: String, o2: String) = o1.compareTo(o2)
            override fun onInserted(position: Int, count: Int) {}
            override fun onRemoved(position: Int, count: Int) {}
            override fun onMoved(fromPosition: Int, toPosition: Int) {}
            override fun onChanged(position: Int, count: Int) {}
            override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
            override fun areItemsTheSame(item1: String, item2: String) = item1 == item2
        })
        // Added out of order and expected back sorted.
        sorted.addAll("c", "a", "b")
        val walk = sorted.asIterable()
        assertEquals(listOf("a", "b", "c"), walk.toList())
        assertEquals(listOf("a", "b", "c"), walk.toList())
    }
}
