// The start under the Robolectric host: launches the real App and MainActivity and prints what
// the main screen shows. Run by `mvn -q test -Dtest=StartApp` (see README).
package com.github.cytavel.host

import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.github.cytavel.MainActivity
import com.github.cytavel.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.mainLooper).idle()
        val text = { id: Int -> activity.findViewById<TextView>(id).text }
        val drawer = activity.findViewById<ListView>(R.id.navigation)
        println("== ${activity.getString(R.string.app_name)}: main screen ==")
        println("status:  ${text(R.id.networkstatus)}")
        println("network: ${text(R.id.networkiptype)}")
        println("plan:    ${text(R.id.PlanInfo)}")
        println("links:   ${text(R.id.serverselect)} | ${text(R.id.btMembershipSub)} | ${text(R.id.exhancemidelabel)} | ${text(R.id.textView5)}")
        println("drawer:  " + (0 until drawer.adapter.count).joinToString(" | ") { drawer.adapter.getItem(it).toString() })
        println("services: " + generateSequence { shadowOf(activity).nextStartedService }.joinToString { it.component?.shortClassName ?: it.action!! })
    }
}
