/*
 * Sets up the device-activation screen. A toolbar becomes the action bar with a custom back arrow
 * as its up indicator. One button closes the screen, and two text links open the registration and
 * password-recovery screens with startActivityForResult.
 */
package com.github.cytavel

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ActiveUser : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_user)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle("Active Your Device")
        setSupportActionBar(toolbar)

        toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Active Your Device"
        setSupportActionBar(toolbar)

        // Nullable views leave a listener unset when the layout lacks that view, instead of
        // throwing.
        val bt: Button? = findViewById(R.id.bt_downloadfile)
        // Finishing hands control back to whichever activity started this one, and no result is
        // set first.
        bt?.setOnClickListener {
            finish()
        }

        val txtRegist: TextView? = findViewById(R.id.lab_had_account_bt)
        txtRegist?.setOnClickListener {
            var intent = Intent(this@ActiveUser, regist_member::class.java)
            // Both this launch and the password-recovery launch use request code 0, so their
            // results cannot be told apart by code alone.
            startActivityForResult(intent, 0)
        }

        val txtFindPassword: TextView? = findViewById(R.id.txtShowPassword)
        txtFindPassword?.setOnClickListener {
            var intent = Intent(this@ActiveUser, findPassword::class.java)
            startActivityForResult(intent, 0)
        }

        // The action bar comes from the toolbar set above; the null check guards the up-button
        // setup if none is attached.
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            // If the custom back drawable cannot be applied, the exception is swallowed and the
            // default up indicator stays.
            try {
                actionBar.setHomeAsUpIndicator(R.drawable.back)
            } catch (e: Exception) {

            }

        }
    }
}
