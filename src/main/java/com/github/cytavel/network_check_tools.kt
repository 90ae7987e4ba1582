/*
 * Checks whether each login address in the current config can be reached and lists one line per
 * address. Every line first shows a checking text. A separate thread for each address then pings a
 * bare host or opens a port. Its report callback rewrites that address's line on the UI thread.
 * The first three results are also copied into MainActivity fields.
 */
package com.github.cytavel

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.github.cytavel.utils.IPUtil
import java.net.InetAddress
import java.net.URI
import kotlin.concurrent.thread

class network_check_tools : AppCompatActivity() {
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_check_tools)
        toolbar = setUpToolbar(getString(R.string.Network_Check))
        val txtresult = findViewById<TextView>(R.id.txtcheckresult)
        // With no current config or no login addresses the array is empty, so nothing is checked
        // and the view stays blank.
        val urls = VPNConfigService().GetCurrentConfig(MainActivity.appSign)?.loginUrl ?: emptyArray()
        val results = Array(urls.size) { urls[it] + ": " + getString(R.string.Network_Checking) }
        txtresult.text = results.joinToString("\n")
        urls.forEachIndexed { i, url ->
            val report: (Boolean) -> Unit = { ok ->
                runOnUiThread {
                    results[i] = url + ": " + getString(if (ok) R.string.Network_Reachable else R.string.Network_Unreachable)
                    // Only indices 0 to 2 have a MainActivity field, so results after the third
                    // address are shown but not kept.
                    when (i) {
                        0 -> MainActivity.checkFirstServer = results[i]
                        1 -> MainActivity.checkSecondServer = results[i]
                        2 -> MainActivity.checkThirdServer = results[i]
                    }
                    txtresult.text = results.joinToString("\n")
                }
            }
            thread {
                try {
                    // A bare host has no port to try, so it is pinged; an address with a scheme is
                    // tried on its port, or the scheme's usual one.
                    val uri = if (url.contains("://")) URI(url.trim()) else null
                    val host = uri?.host ?: url.trim().trimEnd('/')
                    val port = if (uri == null) -1 else if (uri.port > 0) uri.port
                        else if (uri.scheme.equals("https", true)) 443 else 80
                    val inet = InetAddress.getByName(host)
                    if (port < 0) IPUtil().TestNetworkWithPing(inet, report)
                    else IPUtil().TestNetworkWithPort(inet, port, report)
                } catch (e: Exception) {
                    // An address that cannot be parsed or a host that does not resolve is reported
                    // unreachable, so its line does not stay on checking.
                    report(false)
                }
            }
        }
    }
}
