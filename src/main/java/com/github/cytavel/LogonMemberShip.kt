/*
 * Signs a user in from the email and password fields and keeps the result. Each tap sends
 * VPNUserLogin the credentials with a fresh random key, the app version, ANDROID_ID and
 * MainActivity.appSign, and its callback is moved to the main thread. On status 0 with user info,
 * the info and credentials go to memory, to MainActivity and to the preferences that MainActivity,
 * MembershipSub and ServerSelect read, and then the screen closes. Otherwise the server's error
 * message is shown.
 */
package com.github.cytavel

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LogonMemberShip : AppCompatActivity() {
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logon_membership)
        toolbar = setUpToolbar(getString(R.string.Login))
        val txtemail = findViewById<TextView>(R.id.txtemailaddress)
        val txtpassword = findViewById<TextView>(R.id.txtpassword)
        val txterror = findViewById<TextView>(R.id.txtlogin_error)

        findViewById<Button>(R.id.btlogin).setOnClickListener {
            val userid = txtemail.text.toString()
            val password = txtpassword.text.toString()
            // A new 16-byte key for each tap, passed as raw bytes, whereas ServerSelect sends its
            // key Base64-encoded.
            val key = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            val deviceid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            VPNUserLogin().login(userid, password, key, version, MainActivity.appSign, MainActivity.appSign, "",
                deviceid, packageName, Build.FINGERPRINT.startsWith("generic")) { args ->
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    val info = args.LoginUserInfo
                    if (args.status == 0 && info != null) {
                        VPNUserLogin.currentLoginUserInfo = info
                        // commit writes synchronously, so the saved login is on disk before
                        // finish() ends the screen.
                        getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit()
                            .putString("LoginUserInfo", info.toJson())
                            .putString("Login_UserID", userid)
                            .putString("Login_Password", password)
                            .commit()
                        MainActivity.login_UserID = userid
                        MainActivity.login_Password = password
                        finish()
                    } else {
                        txterror.text = args.ErrorMsg
                    }
                }
            }
        }
        findViewById<TextView>(R.id.lab_regist).setOnClickListener {
            startActivity(Intent(this, regist_member::class.java))
        }
        findViewById<TextView>(R.id.lab_findpassword).setOnClickListener {
            startActivity(Intent(this, findPassword::class.java))
        }
    }
}
