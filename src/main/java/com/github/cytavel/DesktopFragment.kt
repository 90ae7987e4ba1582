/*
 * Drives the main connect screen: onCreateView wires navigation clicks, a three-view ad fallback
 * chain, the saved plan text and an IPv6 check, then binds a ShadowsocksConnection whose callbacks
 * feed changeState, which keeps the power button image, status text and MainActivity.stateListener
 * in step with the service state. The power button runs toggle, which hands off to
 * MainActivity.toggle, first cycling Core's service when a VPN transport is present but the
 * tracked state cannot stop. go builds a NewProfile from the logged-in user's chosen server and
 * writes it as JSON into no-backup files, reporting through toasts posted to the UI thread. Ad
 * views and the state listener live in MainActivity's static fields, so this fragment and that
 * activity share them. A repeating runnable is scheduled per view and removed in onDestroyView,
 * and the service binding made in onCreateView is released in onDestroy.
 */
package com.github.cytavel

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.UserManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.github.cytavel.aidl.IShadowsocksService
import com.github.cytavel.aidl.ShadowsocksConnection
import com.github.cytavel.aidl.TrafficStats
import com.github.cytavel.bg.BaseService
import com.github.cytavel.database.NewProfile
import com.github.cytavel.utils.Base64TransToC
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson

import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.Enumeration

import kotlin.concurrent.thread
import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as the ShadowsocksConnection.Callback for its own connection, so service state, disconnects
 * and binder death all arrive through the overrides near the end.
 */
class DesktopFragment : ToolbarFragment(), ShadowsocksConnection.Callback {
    companion object {
        private const val REQUEST_CONNECT = 1
        private const val TAG = "ShadowsocksMainActivity"
        private var count = 0;
        var stateListener: ((BaseService.State) -> Unit)? = null
        val handler = Handler(Looper.getMainLooper())
        /**
         * Lives in the companion, so every instance of this fragment shares it; it only carries
         * the first posting of logincounter, which then reschedules itself on handler1.
         */
        val AutoLogonhandler = Handler(Looper.getMainLooper())


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        var view: View = inflater.inflate(R.layout.fragment_desktop, container, false)
        val networkstatus: TextView = view.findViewById(R.id.networkstatus) as TextView
        networkstatus.setText(getString(R.string.connectpressstr))


        var serverselect: TextView = view.findViewById(R.id.serverselect) as TextView
        serverselect.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both the static user ID and password must be non-empty; otherwise the tap goes
                // to LogonMemberShip instead of server selection.
                if (MainActivity.login_UserID == null || MainActivity.login_UserID!!.length == 0 || MainActivity.login_Password == null || MainActivity.login_Password!!.length == 0) {
                    //not login yet
                    val intent = Intent(getContext(), LogonMemberShip::class.java)
                    // NO_HISTORY keeps the launched screen out of the back stack, so leaving it
                    // does not return to it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(intent)
                } else {
                    val intent = Intent(getContext(), ServerSelect::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(intent)
                }
            }
        })


        var btMembershipSub: Button = view.findViewById(R.id.btMembershipSub)
        if (btMembershipSub != null) {
            btMembershipSub.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(getContext(), MembershipSub::class.java)
                    startActivity(intent)
                }
            })
        }


        var exhanceMidelabel: TextView = view.findViewById(R.id.exhancemidelabel)
        if (exhanceMidelabel != null) {
            exhanceMidelabel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The help screen also opens with NO_HISTORY, like the login and server
                    // screens.
                    val intent = Intent(getContext(), howto::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(intent)
                }
            })
        }

        var textView5: TextView = view.findViewById(R.id.textView5)
        try {
            textView5.setText("CopyRight Sample Corp ")
            textView5.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(getContext(), MembershipSub::class.java)
                    startActivity(intent)
                }
            })
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            textView5.setText("CopyRight Sample Corp")
        }


        // Ad views are stored on MainActivity's static fields rather than in this fragment, so
        // both hold the same references; onViewCreated assigns mAdView again from the same id.
        MainActivity.mAdView = view.findViewById(R.id.adView);
        MainActivity.mAdView2 = view.findViewById(R.id.adView2);
        MainActivity.mAdView3 = view.findViewById(R.id.adView3);
        if (MainActivity.mAdView != null) {
            // The three listeners form a cycle: a failed load on mAdView loads mAdView2, a failure
            // there loads mAdView3, and a failure on mAdView3 loads mAdView again, so the single
            // request below starts the whole chain.
            MainActivity.mAdView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    if (MainActivity.showADSInAPP) {
                        // A loaded first ad is shown only while MainActivity.showADSInAPP is true;
                        // otherwise it is set to GONE.
                        MainActivity.mAdView!!.setVisibility(View.VISIBLE);
                    } else {
                        MainActivity.mAdView!!.setVisibility(View.GONE);

                    }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    val adRequest = AdRequest.Builder().build();
                    try {
                        MainActivity.mAdView2?.loadAd(adRequest);
                    } catch (e: Exception) {

                    }

                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
            });
        }


        if (MainActivity.mAdView2 != null) {
            MainActivity.mAdView2!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.

                    MainActivity.mAdView2?.isVisible = true;
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    val adRequest = AdRequest.Builder().build();
                    try {
                        MainActivity.mAdView3?.loadAd(adRequest);
                    } catch (e: Exception) {

                    }

                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
            });
        }

        MainActivity.mAdView3!!.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                MainActivity.mAdView3!!.setVisibility(View.VISIBLE);
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                val adRequest = AdRequest.Builder().build();
                try {
                    MainActivity.mAdView?.loadAd(adRequest);
                } catch (e: Exception) {

                }

            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        })

        // Only mAdView is loaded directly; the other two views are loaded only through the failure
        // callbacks above.
        val adRequest = AdRequest.Builder().build();
        try {
            MainActivity.mAdView?.loadAd(adRequest);
        } catch (e: Exception) {

        }


        // Reads the same null-named preferences file that go() uses; the non-null default string
        // means planinfo is only null if a null value was stored.
        var sharedPreferences: SharedPreferences? =
            getContext()?.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        if (sharedPreferences != null) {
            var planinfo = sharedPreferences.getString(
                "PlanInfo",
                getString(R.string.anonymouse_user)
            )

            if (planinfo != null) {
                val tvPlanInfo: TextView = view.findViewById(R.id.PlanInfo) as TextView
                tvPlanInfo.setText(planinfo)

            }
        }


        // Any non-loopback IPv6 address starting with 2 marks the device as IPv6-capable; this
        // code only ever sets MainActivity.networkSupportIPV6 to true, never back to false.
        val localIpv6 = getLocalIpv6()
        val networkiptype: TextView? = view.findViewById(R.id.networkiptype)
        if (localIpv6 == null) {
            networkiptype?.setText(getString(R.string.supportIpv4Only))
        } else {
            MainActivity.networkSupportIPV6 = true;
            networkiptype?.setText(getString(R.string.support_ipv4_6))
        }

        // Schedules the first run of logincounter 10 * 60 * 1000 = 600,000 ms (10 minutes) after
        // the view is created; later runs come every 20 minutes on handler1.
        AutoLogonhandler.postDelayed(logincounter, 10 *  60 * 1000)

        // connectImgBut must be assigned before the changeState call below, since changeState
        // writes to this lateinit field.
        connectImgBut = view.findViewById(R.id.connectImgBut)
        connectImgBut.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                toggle()
            }
        })

        // Set correct initial state in toggle
        changeState(BaseService.State.Idle)

        // Binding happens after Idle is set, so onServiceConnected can then replace Idle with the
        // service's actual state.
        val context = requireContext()
        // Bind to the service
        connection.connect(context, this)

        return view
    }

    /**
     * Returns the first non-loopback IPv6 address starting with "2", or null if there is none.
     */

    private fun getLocalIpv6(): String? {
        try {
            val interfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface: NetworkInterface = interfaces.nextElement()
                val addresses: Enumeration<InetAddress> = networkInterface.getInetAddresses()
                while (addresses.hasMoreElements()) {
                    val address: InetAddress = addresses.nextElement()
                    if (!address.isLoopbackAddress) {
                        val ip = address.hostAddress
                        if (ip.startsWith("2")) {
                            if (address is Inet6Address) return address.getHostAddress()
                        }

                    }
                }
            }
        } catch (ignored: SocketException) {
        }
        return null
    }

    /**
     * Returns the text form of the first non-loopback IPv4 address in interface enumeration order,
     * or null when none exists or enumeration throws.
     */
    fun getLocalIpAddress(): String? {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress() && inetAddress is Inet4Address) {
                        return inetAddress.getHostAddress()
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }
        return null
    }


    private fun generateRandomUID(): String {
        var randomUID: String = ""
        val chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        // The range 0..20 is inclusive, so the result has 21 characters; floor(Math.random() * 62)
        // gives 0 to 61, one index per character of the 62-character alphabet, e.g. 0.5 * 62 = 31
        // picks 'v'.
        for (i in 0..20) randomUID += chars[floor(Math.random() * 62).toInt()]
        return randomUID
    }

    /**
     * Easiest way to check if vpn enabled.
     *
     * @param context The Context to check VPN status.
     * @return The status of VPN
     */
    fun vpnActive(context: Context): Boolean {
        // Below Lollipop, the VPN counts as active only if an up interface is named exactly tun0;
        // any exception while listing interfaces gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val activeList: MutableList<String> = ArrayList()
            try {
                val networkInterfaces = NetworkInterface.getNetworkInterfaces()
                for (networkInterface in Collections.list(networkInterfaces)) {
                    if (networkInterface.isUp) {
                        activeList.add(networkInterface.name)
                    }
                }
            } catch (e: Exception) {
                return false
            }
            return activeList.contains("tun0")
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Marshmallow on, only the active network is checked; a null network or null
            // capabilities returns false, and an exception falls through to the final false.
            val activeNetwork: Network = connectivityManager.getActiveNetwork() ?: return false
            try {
                val capabilities =
                    connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } catch (e: Exception) {
                // We have no access to the connectivity manager service
            }
        } else {
            // On API 21 and 22, every known network is scanned and any one carrying the VPN
            // transport returns true.
            val networks = connectivityManager.allNetworks
            var networkCapabilities: NetworkCapabilities? = null
            for (network in networks) {
                networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true
                }
            }
        }
        return false
    }


    private fun toggle() {
        val context = requireContext()

        // When no VPN transport is detected, control goes straight to MainActivity.toggle.
        if (vpnActive(context)) {
            // The delayed call below uses this reference captured now rather than looking the
            // activity up again after the pauses.
            val mainActivity: MainActivity = getActivity() as MainActivity
            // A VPN transport exists but the tracked state cannot be stopped, so Core's service is
            // started and then stopped with 2,000 ms pauses, about 4 seconds in all, before
            // MainActivity.toggle runs.
            if (!state.canStop) {
                GlobalScope.launch(Dispatchers.Default) {
                    Core.startService()
                    kotlinx.coroutines.delay(2000)
                    Core.stopService()

                    kotlinx.coroutines.delay(2000)
                    // Moves the activity call onto the main thread, since the surrounding
                    // coroutine runs on the Default dispatcher.
                    GlobalScope.launch(Dispatchers.Main) {

                        mainActivity.toggle()
                    }
                }
            } else {
                mainActivity.toggle()
            }


        } else {
            val mainActivity: MainActivity = getActivity() as MainActivity
            mainActivity.toggle()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(getString(R.string.app_name))
        // Re-reads the first ad view from the created view, overwriting the static reference set
        // in onCreateView with the same id.
        MainActivity.mAdView = view.findViewById(R.id.adView);
    }

    override fun onDestroyView() {
        // onCreateView posts the chain again for the next view
        AutoLogonhandler.removeCallbacks(logincounter)
        // logincounter reposts itself on handler1 after its first run, so it must be removed from
        // both handlers to stop the chain.
        handler1.removeCallbacks(logincounter)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Releases the service binding made in onCreateView.
        connection.disconnect(requireContext())
        super.onDestroy()
    }

    /**
     * Builds a NewProfile from the current login and its OptionalServer, stores the server host in
     * preferences and writes the profile JSON to privateprovpn.conf and shadowsocks.conf; each
     * early exit shows a toast and writes nothing.
     */
    fun go() {
        // Use device-protected storage while the user is still locked
        val deviceContext =
            if (Build.VERSION.SDK_INT < 24 || ContextCompat.getSystemService(
                    Core.app,
                    UserManager::class.java
                )?.isUserUnlocked != false
            ) Core.app else Core.deviceStorage

        // Core.app is used unless the API is 24 or later and UserManager reports isUserUnlocked as
        // false, in which case Core.deviceStorage is used; a null UserManager also selects
        // Core.app.
        var deviceContextDirPath = deviceContext.getNoBackupFilesDir()


        // An in-memory login takes precedence; the JSON copy stored under LoginUserInfo is parsed
        // only when it is null.
        var loginuserinfo = VPNUserLogin.currentLoginUserInfo

        if (loginuserinfo == null) {
            var sharedPreferences: SharedPreferences? =
                getContext()?.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
            var loginuserinfoStr = sharedPreferences?.getString(
                "LoginUserInfo",
                ""
            )
            try {
                // A parse failure shows LoginFirst and returns; a parse that yields null continues
                // and is caught by the OptionalServer check below.
                loginuserinfo = Gson().fromJson(loginuserinfoStr, LoginUserInfo::class.java)
            } catch (ex: Exception) {
                // go() posts its toasts through runOnUiThread, so it can be called off the main
                // thread.
                getActivity()?.runOnUiThread(
                    Runnable {
                        Toast.makeText(getActivity(), getString(R.string.LoginFirst), Toast.LENGTH_LONG)
                            .show()
                    }
                )
                return
            }
        }


        var profile: NewProfile = NewProfile()
        // The message is chosen before the server check: no login info gives LoginFirst, while a
        // login without an OptionalServer gives service_no_profile.
        var message = getString(if (loginuserinfo == null) R.string.LoginFirst else R.string.service_no_profile)
        var optionalserver: ProxyServerInfo? = loginuserinfo?.OptionalServer
        if (optionalserver == null) {
            getActivity()?.runOnUiThread(
                Runnable {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
                        .show()
                }
            )
            return
        } else {
            // The password is set from userID and the host from the IPv4 address only; the IV goes
            // through Base64TransToC like the packet heads below.
            profile.IV = Base64TransToC(loginuserinfo!!.IV)
            profile.password = loginuserinfo.userID;

            profile.remotePort = optionalserver.ServerTCPPort
            profile.host = optionalserver.ServerIPV4

        }


        // packetErrorHead is copied only when a packet head is also present, while
        // packetreturnHeadLen is copied in every case, even without a head.
        if (optionalserver.PacketHead != null && optionalserver.PacketHead.packet != null) {
            profile.packetHead =
                Base64TransToC(optionalserver.PacketHead.packet)
            if (optionalserver.PacketErrorHead != null) {
                //login half optional server
                profile.packetErrorHead =
                    Base64TransToC(optionalserver.PacketErrorHead)
            }
        }
        profile.packetreturnHeadLen = optionalserver.PacketreturnHeadLen


        // The shake return length is set only together with the shake head.
        if (optionalserver.ShakePacket != null && optionalserver.ShakePacket.packet != null) {
            profile.shakePacketHead = Base64TransToC(optionalserver.ShakePacket.packet)
            profile.shakePacketreturnHeadLen =
                optionalserver.ShakePacketreturnHeadLen
        }

        var sharedPreferences: SharedPreferences? =
            getContext()?.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()?.putString(
            "ProxyServerInfo",
            profile.host
        )
        // commit writes synchronously, so the saved host is on disk before the config files are
        // written.
        editor?.commit()

        val shadowsocksstr = profile.toJson()


        // The same JSON goes to two files in the chosen no-backup directory; privateprovpn.conf is
        // deleted first and then rewritten, while shadowsocks.conf is overwritten directly by
        // writeText.
        val privateprovpn: File = File(deviceContextDirPath, "privateprovpn.conf")
        File(deviceContextDirPath, "privateprovpn.conf").delete()
        privateprovpn.writeText(shadowsocksstr)

        val shadowsocksconf: File = File(deviceContextDirPath, "shadowsocks.conf")
        shadowsocksconf.writeText(shadowsocksstr)

        getActivity()?.runOnUiThread(
            Runnable {
                // The success toast reports the host taken from ServerIPV4.
                Toast.makeText(getActivity(), getString(R.string.ServerSwitchSuccess) + "：" + profile.host, Toast.LENGTH_LONG)
                    .show()
            }
        )

    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        // Service-pushed state changes go through the same path as the initial Idle state set in
        // onCreateView.
        changeState(state, msg, true)
    }

    /**
     * Last state seen by changeState; toggle reads canStop from it, and it starts as Idle.
     */
    var state: BaseService.State = BaseService.State.Idle
    lateinit var connectImgBut: ImageView

    private fun changeState(
        state: BaseService.State,
        msg: String? = null,
        animate: Boolean = false
    ) {
        this.state = state
        // The status text is looked up through the activity on each call, so the text update is
        // skipped when the fragment has no activity.
        val networkstatus = getActivity()?.findViewById<TextView>(R.id.networkstatus)
        // Only Connected shows the connected image and success text; every other state shows the
        // press-to-connect text.
        if (state == BaseService.State.Connected) {
            connectImgBut.setImageResource(R.drawable.icons8_power_off_button_512_2)
            networkstatus?.setText(getString(R.string.connect_success))
        } else {
            networkstatus?.setText(getString(R.string.connectpressstr))
            connectImgBut.setImageResource(R.drawable.icons8_power_off_button_512)

        }
        // Forwards the state to MainActivity.stateListener, not the companion's own stateListener
        // field.
        if (MainActivity.stateListener != null) {
            MainActivity.stateListener?.invoke(state)
        }

    }

    /**
     * Handler() with no looper binds to the looper of the thread constructing the fragment; it is
     * passed to the connection and also carries the repeated logincounter runs.
     */
    private val handler1: Handler = Handler()

    private val connection: ShadowsocksConnection = ShadowsocksConnection(handler1, true)
    override fun onServiceConnected(service: IShadowsocksService) = changeState(try {
        // The service reports its state as an int used as an ordinal of BaseService.State; a
        // RemoteException during the call falls back to Idle.
        BaseService.State.values()[service.state]
    } catch (_: RemoteException) {
        BaseService.State.Idle
    })

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)

    /**
     * requireContext throws when the fragment is detached, so the reconnect is skipped then;
     * otherwise the dead binding is dropped and a new one made with this fragment as callback.
     */
    override fun onBinderDied() {
        val context = try {
            requireContext()
        } catch (e: Exception) {
            return
        }
        connection.disconnect(context)
        connection.connect(context, this)
    }

    /**
     * Traffic figures are ignored on this screen.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) = Unit
    override fun trafficPersisted(profileId: Long) = Unit

    private val logincounter: Runnable = object : Runnable {
        override fun run() {

            thread {
            }
            // Reposts itself 20 * 60 * 1000 = 1,200,000 ms (20 minutes) later on handler1, without
            // waiting on the thread started above.
            handler1.postDelayed(this, 20 * 60 * 1000)

        }
    }


}
