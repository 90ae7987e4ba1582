/*
 * Lets the user pick a server. It refreshes the user info through RefreshServer with the saved
 * login, a fresh Base64 key, the version, appSign and ANDROID_ID, then lists that info's servers
 * by name and area on the main thread. If the refresh fails, it falls back to the info in memory
 * or in preferences and shows the error. A tap stores the chosen server as OptionalServer, saves
 * the info and closes the screen.
 */
package com.github.cytavel

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ServerSelect : AppCompatActivity() {
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_select)
        toolbar = setUpToolbar(getString(R.string.select_server))
        val list = findViewById<ListView>(R.id.serverlist)
        val txtstatus = findViewById<TextView>(R.id.txtserver_status)
        txtstatus.text = getString(R.string.Server_Loading)
        val sp = getSharedPreferences(null as String?, Context.MODE_PRIVATE)

        val key = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        val deviceid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // A missing saved login is sent as empty strings.
        RefreshServer().login(MainActivity.login_UserID ?: "", MainActivity.login_Password ?: "",
            Base64.encodeToString(key, Base64.NO_WRAP), version, MainActivity.appSign, deviceid) { args ->
            GlobalScope.launch(Dispatchers.Main.immediate) {
                val info = if (args.status == 0 && args.LoginUserInfo != null) args.LoginUserInfo
                else VPNUserLogin.currentLoginUserInfo ?: LoginUserInfo.fromJson(sp.getString("LoginUserInfo", ""))
                txtstatus.text = if (args.status == 0) "" else args.ErrorMsg
                // No info from any source leaves the list empty.
                val servers = info?.servers ?: emptyArray()
                list.adapter = ArrayAdapter(this@ServerSelect, android.R.layout.simple_list_item_1,
                    servers.map { it.ServerName + "  " + it.ServerArea })
                list.setOnItemClickListener { _, _, position, _ ->
                    info!!.OptionalServer = servers[position]
                    VPNUserLogin.currentLoginUserInfo = info
                    // commit saves synchronously before finish() runs.
                    sp.edit().putString("LoginUserInfo", info.toJson()).commit()
                    finish()
                }
            }
        }
    }
}
