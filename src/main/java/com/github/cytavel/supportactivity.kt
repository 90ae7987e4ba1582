/*
 * Builds a support screen that sets up a toolbar with a back arrow, wires several text links to
 * open external pages through ACTION_VIEW intents, and shows three server status strings read from
 * MainActivity. An update button compares MainActivity.appSign with a fixed string to pick one of
 * two messages, then shows the result through customDialog. customDialog inflates a message layout
 * and shows it before attaching the Close and Go handlers, because both handlers capture the shown
 * dialog. The Go handler either opens a URL or starts one of four named activities.
 */
package com.github.cytavel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.github.cytavel.utils.RSA
import java.util.Locale

/**
 * Hosts the support screen; apart from the toolbar reference, all setup happens on views found
 * during onCreate.
 */
class supportactivity : AppCompatActivity() {

    /**
     * Nullable because findViewById may find no toolbar in the layout; onCreate checks it before
     * setting the title.
     */
    var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.support)
        toolbar = findViewById(R.id.toolbar)
        if (toolbar != null) {
            toolbar!!.title = getString(R.string.supportandservice)
        }
        // supportActionBar is read only after this call, so when a toolbar was found it is the bar
        // that receives the up arrow below.
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeAsUpIndicator(R.drawable.back)
        }
        // Declared as var so the same reference can be reused for the second Twitter view further
        // down; each link is looked up and null-checked, so a layout lacking one simply gets no
        // handler.
        var link = findViewById<TextView>(R.id.twitterc)
        if (link != null) {
            link.setOnClickListener {
                // If no installed app can handle the view intent, startActivity throws and the
                // empty catch keeps the tap from crashing the screen; the tap then does nothing.
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://twitter.com/example_support")
                        )
                    )
                } catch (ex: java.lang.Exception) {
                }
            }
        }

        // The three server texts are copied from MainActivity once, at creation, so later changes
        // there are not shown until the screen is created again.
        val txtsupportserver1 = findViewById<TextView>(R.id.txtsupportserver1)
        if (txtsupportserver1 != null) {
            txtsupportserver1.text = MainActivity.checkFirstServer
        }
        val txtsupportserver2 = findViewById<TextView>(R.id.txtsupportserver2)
        if (txtsupportserver2 != null) {
            txtsupportserver2.text = MainActivity.checkSecondServer
        }
        val txtsupportserver3 = findViewById<TextView>(R.id.txtsupportserver3)
        RSA.getFileMD5(packageResourcePath)
        if (txtsupportserver3 != null) {
            txtsupportserver3.text = MainActivity.checkThirdServer
        }
        // Reuses link for the second Twitter view; both views open the same page.
        link = findViewById<TextView>(R.id.twittert)
        if (link != null) {
            link.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://twitter.com/example_support")
                        )
                    )
                } catch (ex: java.lang.Exception) {
                }
            }
        }
        val telegramc = findViewById<TextView>(R.id.telec)
        if (telegramc != null) {
            telegramc.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://t.me/example_channel")
                        )
                    )
                } catch (ex: java.lang.Exception) {
                }
            }
        }
        val telegramt = findViewById<TextView>(R.id.telet)
        if (telegramt != null) {
            telegramt.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://t.me/example_channel")
                        )
                    )
                } catch (ex: java.lang.Exception) {
                }
            }
        }
        val youtubec = findViewById<TextView>(R.id.youtuc)
        if (youtubec != null) {
            youtubec.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
                        )
                    )
                } catch (ex: java.lang.Exception) {
                }
            }
        }
        val GoogleAddress = findViewById<TextView>(R.id.GoogleAddress)
        if (GoogleAddress != null) {
            GoogleAddress.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")
                        )
                    )
                } catch (ex: java.lang.Exception) {
                }
            }
        }
        val tinyst = findViewById<TextView>(R.id.tinystonseweb)
        if (tinyst != null) {
            tinyst.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://www.vendor.example/download.aspx?target=Android")
                        )
                    )
                } catch (ex: java.lang.Exception) {
                }
            }
        }
        val youtubet = findViewById<TextView>(R.id.youtut)
        if (youtubet != null) {
            youtubet.setOnClickListener {
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
                        )
                    )
                } catch (ex: java.lang.Exception) {
                }
            }
        }

        // 檢查更新
        val btUpdate: Button = findViewById(R.id.appupdate)
        // btUpdate is also non-null, so the layout must contain appupdate.
        btUpdate.setOnClickListener {
            // The comparison is exact and case-sensitive, so any other appSign value, including an
            // empty one, selects the wrong-version message.
            val message = if (MainActivity.appSign != "1e6bea8083ea57e3c337099b42b9038c") {
                // Semicolons in the string resource become CRLF line breaks, so "a;b" shows as two
                // lines.
                getString(R.string.Update_Wrong_Version).replace(";", "\r\n")
            } else {
                getString(R.string.Update_Version).replace(";", "\r\n")
            }
            // A non-empty URL is passed, so the dialog's Go button is visible and opens that page
            // through the http branch.
            customDialog(
                getString(R.string.Update_New_Version_Found),
                message,
                "https://www.vendor.example/download.aspx",
                getString(R.string.btn_update_now)
            )
        }
        // 只顯示給測試人員看
        val btGoTest: Button? = findViewById(R.id.btGoTest)
        if (MainActivity.login_UserID == "tester@mail.example") {
            btGoTest?.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout so the surrounding
            // views stay in place.
            btGoTest?.visibility = View.INVISIBLE
        }
        // Declared non-null, so a layout without midservice throws at this assignment.
        val midservice: TextView = findViewById(R.id.midservice)
        // No action
        midservice.setOnClickListener { }
        // The listener is attached whatever the visibility; a click starts the network_check_tools
        // activity.
        if (btGoTest != null) {
            btGoTest.setOnClickListener {
                val intent = Intent(
                    this,
                    network_check_tools::class.java
                )
                startActivity(intent)
            }
        }

    }

    /**
     * Shows a dialog with a title, a message and an optional action button; operUrl decides both
     * whether the Go button appears and where it leads, and buttonText labels it even when it is
     * hidden.
     */
    fun customDialog(title: String, msgContent: String, operUrl: String?, buttonText: String?) {
        val builder = AlertDialog.Builder(this@supportactivity)
        // Passing null as parent inflates the layout detached; the builder then uses it as the
        // dialog's custom view.
        val view: View = LayoutInflater.from(this@supportactivity).inflate(R.layout.showmessagedig, null)
        builder.setView(view)
        val txtmsgTitle = view.findViewById<TextView>(R.id.txtmsgTitle)
        val txtContent = view.findViewById<TextView>(R.id.txtContent)
        if (txtmsgTitle != null) {
            txtmsgTitle.text = title
        }
        if (txtContent != null) {
            txtContent.text = msgContent
        }
        // show builds and displays the dialog at once; sd is captured by both click handlers
        // below.
        val sd: AlertDialog = builder.show()
        val btClose = view.findViewById<Button>(R.id.btClose)
        if (btClose != null) {
            btClose.setOnClickListener {
                // The dialog is dismissed only while the activity is neither finishing nor
                // destroyed and the dialog is still showing.
                if (!isFinishing) {
                    if (sd.isShowing() && !isDestroyed()) {
                        sd.dismiss()
                    }
                }
            }
        }
        val btGo = view.findViewById<Button>(R.id.btGo)
        // A null or empty operUrl hides Go; any other string shows it, even one that no branch
        // below handles.
        if (operUrl == null || operUrl.length == 0) {
            if (btGo != null) {
                btGo.isVisible = false
            }
        } else {
            if (btGo != null) {
                btGo.isVisible = true
            }
        }
        if (btGo != null) {
            btGo.text = buttonText
        }
        if (btGo != null) {
            btGo.setOnClickListener setOnClickListener@{
                // Navigation happens only after a successful dismiss; if the dialog is no longer
                // showing, the click returns without opening anything.
                if (!isFinishing) {
                    if (sd.isShowing() && !isDestroyed()) {
                        sd.dismiss()
                    } else {
                        return@setOnClickListener
                    }
                    if (operUrl == null) return@setOnClickListener
                    val lowercase = operUrl.lowercase(Locale.ROOT)
                    if (lowercase.indexOf("http", 0, false) > -1) {
                        startActivity(
                            Intent(
                                "android.intent.action.VIEW",
                                Uri.parse(operUrl)
                            )
                        )
                    } else {
                        // Names are matched exactly against the original operUrl, so "Howto"
                        // starts nothing, and any other unmatched name also starts nothing.
                        when (operUrl) {
                            "supportactivity" -> {
                                // "supportactivity" starts a new instance of this screen on top of
                                // the current one.
                                startActivity(
                                    Intent(
                                        this,
                                        supportactivity::class.java
                                    )
                                )
                            }
                            "MembershipSub" -> {
                                startActivity(
                                    Intent(
                                        this,
                                        MembershipSub::class.java
                                    )
                                )
                            }
                            "regist_member" -> {
                                startActivity(
                                    Intent(
                                        this,
                                        regist_member::class.java
                                    )
                                )
                            }
                            "howto" -> {
                                startActivity(
                                    Intent(
                                        this,
                                        howto::class.java
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}
