/*
 * Fills the toolbar and two text views from the notifymsgtitle and notifymsgcontent extras; a
 * missing extra leaves them null. The ImgFile extra is shown as text, and only when it is present
 * and non-empty.
 */
package com.github.cytavel

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

// shows an online message that onlinemessagemanage posted as a notification
class displaynotifymsg : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_displaynotifymsg)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra("notifymsgtitle")
        setSupportActionBar(toolbar)
        findViewById<TextView>(R.id.notifymsgtitle).text = intent.getStringExtra("notifymsgtitle")
        findViewById<TextView>(R.id.notifymsgcontent).text = intent.getStringExtra("notifymsgcontent")
        val img = intent.getStringExtra("ImgFile")
        // Otherwise the image view keeps the visibility set in the layout.
        if (!img.isNullOrEmpty()) {
            val imgView = findViewById<TextView>(R.id.notifymsgimg)
            imgView.text = img
            imgView.visibility = View.VISIBLE
        }
    }
}
