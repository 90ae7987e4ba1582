/*
 * A gift-card payment screen that sends the entered card id and password, together with
 * MainActivity.login_UserID, through PayBuGiftCard.Pay and shows the outcome in the PayLog text
 * view. The progress bar is shown when a request starts and hidden again by the callback. A second
 * tappable text opens the browser at the current config's payCardByAddress with the user's id
 * attached.
 */
package com.github.cytavel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PayByGiftCard : AppCompatActivity() {
    var toolbar: Toolbar? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_by_gift_card)
        toolbar = findViewById(R.id.toolbar)
        toolbar?.title = getString(R.string.Pay_By_Gift_Card)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            try {
                actionBar.setHomeAsUpIndicator(R.drawable.back)
            } catch (e: java.lang.Exception) {
            }
        }
        val btpay = findViewById<Button>(R.id.btpaybygift)
        val paycardid = findViewById<TextView>(R.id.txtpaycardid)
        val paypassword = findViewById<TextView>(R.id.txtpaypassword)
        val paylog = findViewById<TextView>(R.id.PayLog)
        // The result is handled inside a coroutine on Dispatchers.Main.immediate, so the views are
        // changed on the main thread, at once if the callback is already there. A nonzero status
        // shows the server's message, zero shows "Success", and both cases hide the progress bar.
        val paycallback:(ObjectAjax<PayList>)->Unit ={
            GlobalScope.launch(Dispatchers.Main.immediate) {
                if(it.status != 0) {
                   paylog?.text = it.message
                }
                else {
                    paylog?.text ="Success"
                }
                progresspay?.visibility =View.GONE
            }

        }
        btpay?.setOnClickListener {
            if (paypassword != null && paycardid != null) {
                // A blank card id or password makes the tap do nothing, so no request is sent and
                // the progress bar stays hidden.
                if(!paypassword.text.isNullOrEmpty() && !paycardid.text.isNullOrEmpty()) {
                    progresspay?.visibility =View.VISIBLE
                    var pay = PayBuGiftCard()
                    pay.Pay(MainActivity.login_UserID!!,paycardid.text.toString(),paypassword.text.toString(),paycallback)
                }
            }

        }
        var wheregetcard = findViewById<TextView>(R.id.wheregetcard)
        wheregetcard?.setOnClickListener {
            var config = VPNConfigService().GetCurrentConfig(MainActivity.appSign)
            // The browser opens only when the config has a non-empty address; "?UserID=" plus the
            // login id is appended to it as a plain string.
            if(!config?.payCardByAddress.isNullOrEmpty()) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(config?.payCardByAddress + "?UserID=" +MainActivity.login_UserID))
                startActivity(browserIntent)
            }
        }
        // This assignment can come after the listeners are set because they read progresspay only
        // when tapped, and that happens after onCreate returns.
        progresspay = findViewById(R.id.payprocess)
    }

    var progresspay: ProgressBar? = null

}
