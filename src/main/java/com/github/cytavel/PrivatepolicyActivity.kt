/*
 * A screen that shows the installed app's version name and opens VPNConfigService.activeWebUrl in
 * a browser when the second text is tapped.
 */
package com.github.cytavel

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class PrivatepolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privatepolicy)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeAsUpIndicator(R.drawable.back)
        }

        val txt_current_version = findViewById<TextView>(R.id.textView16)
        // Flags 0 ask for only the basic package info for this app, and the version name from it
        // follows the currentversion string.
        val pInfo: PackageInfo? = Core.app.packageManager.getPackageInfo(this.applicationInfo.packageName, 0)
        val version = pInfo?.versionName
        txt_current_version.setText(getString(R.string.currentversion)+ version)

        val txt_get_online_version=findViewById<TextView>(R.id.textView17)
        txt_get_online_version.setOnClickListener{

            var url = VPNConfigService.activeWebUrl!!;
            if(url.indexOf("http")<0){
                url = "http://"+url
            }
            // Any exception, such as having no activity able to view the URL, is swallowed, and
            // the tap then does nothing.
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.setData(Uri.parse(url))
                startActivity(i)
            }
            catch (ex:Exception)
            {

            }
        }
    }
}
