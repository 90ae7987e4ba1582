/*
 * Shows a registration screen that checks the e-mail contains '@', then sends the e-mail,
 * password, app version name and MainActivity.appSign through regist_new_user.Regist and acts on
 * its callback. On success it saves the credentials to shared preferences, hands them back to the
 * calling screen with RESULT_OK and closes; otherwise it shows the Email_Exist text. It also
 * copies the password field into a visible text view, opens the login screen from a link, and adds
 * a back arrow to the toolbar.
 */
package com.github.cytavel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class regist_member : AppCompatActivity() {

    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regist_member)

        toolbar = findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.Regist)
        setSupportActionBar(toolbar)
        val txtemailaddress = findViewById<TextView>(R.id.txtemailaddress)

        // Read once at creation; its versionName goes with every registration sent from this
        // screen.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)

        val button: Button? = findViewById<Button>(R.id.bt_downloadfile)
        val txtpassword = findViewById<TextView>(R.id.txtpassword)
        val txtregerror = findViewById<TextView>(R.id.txtregist_error)
        val txtShowPassword = findViewById<TextView>(R.id.txtShowPassword)


        button?.setOnClickListener {
            val register = regist_new_user()
            // Only the presence of '@' is checked: "a@" passes, while "abc" sets the Email_Error
            // text and sends nothing.
            if (txtemailaddress.text.toString().indexOf("@") < 0) {
                txtregerror?.setText(getString(R.string.Email_Error))
            } else {

                val emailaddress = txtemailaddress.text.toString()
                val pwd = txtpassword.text.toString()
                val verName = packageInfo.versionName
                val tokenId = MainActivity.appSign
                // The callback's result.`object` decides the outcome; any value but true, null
                // included, takes the failure branch.
                register.Regist(emailaddress,pwd,"GiftCode",verName,"",tokenId) { result ->

                    val registered = result.`object`
                    if (registered == true) {

                        // Stores the same two keys that are also put into the result intent below.
                        val sp = getSharedPreferences(null as String?, Context.MODE_PRIVATE)
                        val editor = sp?.edit()
                        editor?.putString("Login_UserID", txtemailaddress.text.toString())
                        editor?.putString("Login_Password", txtpassword.text.toString())
                        // commit writes synchronously, so the values are saved before finish runs.
                        editor?.commit()
                        val intent = Intent()
                        intent.putExtra("Login_UserID", txtemailaddress.text.toString())
                        intent.putExtra("Login_Password", txtpassword.text.toString())
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        // Dispatchers.Main.immediate puts the error text on the main thread,
                        // running it at once if the callback is already there.
                        GlobalScope.launch(Dispatchers.Main.immediate) {
                            txtregerror?.setText(getString(R.string.Email_Exist))
                        }
                    }
                }
            }
        }
        // Each of the three callbacks copies the whole current password text, so txtShowPassword
        // matches the field after every edit.
        txtpassword?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                txtShowPassword?.setText(txtpassword?.text)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                txtShowPassword?.setText(txtpassword?.text)
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                txtShowPassword?.setText(txtpassword?.text)
            }
        })

        val login_bt: TextView? = findViewById<TextView>(R.id.lab_had_account_bt)
        login_bt?.setOnClickListener {
            // Opens LogonMemberShip on top of this screen without finishing it.
            val i = Intent(this@regist_member, LogonMemberShip::class.java)
            startActivity(i)
        }

        val ab = supportActionBar
        ab?.apply {
            setDisplayHomeAsUpEnabled(true)
            // An exception while setting the back drawable is ignored, so the up button stays
            // enabled either way.
            try {
                setHomeAsUpIndicator(R.drawable.back)
            } catch (e: java.lang.Exception) {
            }
        }
    }
}
