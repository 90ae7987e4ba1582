/*
 * Shows the expiry date and level of the signed-in user and links to the gift-card payment screen.
 * The info comes from memory or, failing that, from the JSON that LogonMemberShip saved.
 */
package com.github.cytavel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class MembershipSub : AppCompatActivity() {
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership_sub)
        toolbar = setUpToolbar(getString(R.string.membership))
        // The saved entry defaults to an empty string when nothing was saved.
        val info = VPNUserLogin.currentLoginUserInfo ?: LoginUserInfo.fromJson(
            getSharedPreferences(null as String?, Context.MODE_PRIVATE).getString("LoginUserInfo", ""))
        // With no info from either source, the screen asks the user to log in and leaves the level
        // empty.
        findViewById<TextView>(R.id.txtexpiredate).text =
            if (info == null) getString(R.string.LoginFirst) else getString(R.string.Expire_Date) + info.ExpireDate
        findViewById<TextView>(R.id.txtuserlevel).text =
            if (info == null) "" else getString(R.string.User_Level) + info.UserLevel
        findViewById<Button>(R.id.btpaygiftcard).setOnClickListener {
            startActivity(Intent(this, PayByGiftCard::class.java))
        }
    }
}
