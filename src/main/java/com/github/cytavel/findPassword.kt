/*
 * Screen for asking the server to mail a password reset. A tap on the send button passes the typed
 * email and the device language to Send_Mail_CheckCode, and the message in its answer is shown in
 * the result view.
 */
package com.github.cytavel

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class findPassword : AppCompatActivity() {
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_password)
        toolbar = setUpToolbar(getString(R.string.Find_Password))
        val txtemail = findViewById<TextView>(R.id.txtemailaddress)
        val txtresult = findViewById<TextView>(R.id.txtfindpassword_result)
        findViewById<Button>(R.id.btsendmail).setOnClickListener {
            Send_Mail_CheckCode().SendMail(txtemail.text.toString(), Locale.getDefault().language) {
                // The result view is only touched on the main dispatcher. With immediate, the
                // update runs at once when the callback is already on the main thread; otherwise
                // it is posted there.
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    txtresult.text = it.message
                }
            }
        }
    }
}
