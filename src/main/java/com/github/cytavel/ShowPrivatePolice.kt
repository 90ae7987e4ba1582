/*
 * Shows the privacy agreement: the toolbar becomes the action bar with a back arrow,
 * privatepolice.txt is read whole from assets into msgContent, and the confirm button just
 * finishes the activity.
 */
package com.github.cytavel

import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ShowPrivatePolice : AppCompatActivity() {
    lateinit var progressBar: ProgressBar;
    lateinit var toolbar:Toolbar;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_private_police)

        //初始化工具栏
        val toolbar = findViewById<Toolbar>(R.id.toolbar);
        // supportActionBar is only backed by this toolbar after this call, so the up-arrow
        // settings below depend on this order.
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeAsUpIndicator(R.drawable.back)
        }

        //设置协议内容
        var msgContent:TextView = findViewById(R.id.msgContent);
        //从assets目录中读取隐私协议
        val data = this.application.assets.open("privatepolice.txt").bufferedReader().use{it.readText()};
        msgContent.setText("　　"+data)
        // 关闭按钮监听器
        val btn:Button = findViewById(R.id.surebtn)
        btn.setOnClickListener {
            finish();
        }
    }
}
