/*
 * Hosts the main screen: a drawer of further screens and a fragment holder showing
 * DesktopFragment. The companion fields are process-wide values that other screens read and write,
 * such as the saved login and appSign. onCreate loads the saved login, works out the version,
 * signing hash and AdMob id, and starts VPNConfigService and onlinemessagemanage. toggle chooses
 * between stopping and starting the VPN from state, which stateListener keeps current.
 */
package com.github.cytavel

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.github.cytavel.bg.BaseService
import com.github.cytavel.bg.onlinemessagemanage
import com.google.android.gms.ads.AdView

class MainActivity : AppCompatActivity() {
    companion object {
        var userID = ""
        var applicationSign = ""
        var applicationVersion = ""
        var applicationADMobID = ""
        var applicationName = ""
        var bInterstitialAdShow = false
        var showADSInAPP = true
        var login_UserID: String? = null
        var login_Password: String? = null
        var appSign = ""
        var mAdView: AdView? = null
        var mAdView2: AdView? = null
        var mAdView3: AdView? = null
        var networkSupportIPV6 = false
        var stateListener: ((BaseService.State) -> Unit)? = null
        var checkFirstServer = ""
        var checkSecondServer = ""
        var checkThirdServer = ""

        // The drawer's entries, in the order of the drawer_entries array.
        private val drawerScreens = arrayOf(LogonMemberShip::class.java, MembershipSub::class.java,
            supportactivity::class.java, shareappinstallapk::class.java, PrivatepolicyActivity::class.java,
            ShowPrivatePolice::class.java, ShowServicePolice::class.java, ActiveUser::class.java, howto::class.java)
    }

    lateinit var drawer: DrawerLayout
    /**
     * Starts as Idle, whose canStop is false, so toggle starts the VPN until stateListener reports
     * something else.
     */
    private var state = BaseService.State.Idle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawer = findViewById(R.id.drawer)
        findViewById<ListView>(R.id.navigation).setOnItemClickListener { _, _, position, _ ->
            drawer.closeDrawers()
            // position indexes drawerScreens directly: 0 opens LogonMemberShip and 8 opens howto,
            // so the list may hold at most nine entries.
            startActivity(Intent(this, drawerScreens[position]))
        }
        stateListener = { state = it }

        val preferences = getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        login_UserID = preferences.getString("Login_UserID", null)
        login_Password = preferences.getString("Login_Password", null)
        userID = login_UserID ?: ""
        // Any failure here leaves applicationVersion and appSign as they were, which is empty in a
        // fresh process.
        try {
            @Suppress("DEPRECATION")
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES or PackageManager.GET_META_DATA)
            applicationVersion = info.versionName ?: ""
            // appSign is App.encryptionMD5 of the first signing certificate's bytes;
            // LogonMemberShip and ServerSelect send it to the server.
            appSign = (application as App).encryptionMD5(info.signatures!![0].toByteArray())
        } catch (e: Exception) {
        }
        applicationSign = appSign
        applicationName = getString(R.string.app_name)
        // The AdMob application id from the manifest meta-data, or empty when that entry is
        // missing.
        applicationADMobID = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.google.android.gms.ads.APPLICATION_ID") ?: ""

        VPNConfigService.UIContent = this
        startService(Intent(this, VPNConfigService::class.java))
        startService(Intent(this, onlinemessagemanage::class.java))

        // After recreation the fragment manager restores the fragment itself; replacing it again
        // would discard that instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, DesktopFragment()).commit()
        }
    }

    fun toggle() = if (state.canStop) Core.stopService() else {
        (supportFragmentManager.findFragmentById(R.id.fragment_holder) as? DesktopFragment)?.go()
        startActivity(Intent(this, VpnRequestActivity::class.java))
    }

    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawers() else super.onBackPressed()
    }
}
