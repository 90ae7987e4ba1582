/*
 * Shows the service agreement the same way as the privacy screen: the toolbar gets a fixed title
 * and a back arrow, servicepolice.txt is read whole from assets into msgContent, and the confirm
 * button finishes the activity.
 */
package com.github.cytavel

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ShowServicePolice : AppCompatActivity() {
    lateinit var toolbar:Toolbar;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_service_police)
        //初始化工具栏
         toolbar = findViewById<Toolbar>(R.id.toolbar);
        toolbar.title= "服务协议";
        // This looks up the same toolbar view again by id, so the action bar is the toolbar that
        // was titled just above.
        setSupportActionBar(findViewById(R.id.toolbar))
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeAsUpIndicator(R.drawable.back)
        }

        //设置协议内容
        var msgContent: TextView = findViewById(R.id.msgContent);
        //从assets目录中读取服务协议
        val data = this.application.assets.open("servicepolice.txt").bufferedReader().use{it.readText()};
        msgContent.setText("　　"+data)
        // 关闭按钮监听器
        val btn: Button = findViewById(R.id.surebtn)
        btn.setOnClickListener {
            finish();
        }
    }
}
