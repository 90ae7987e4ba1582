/*
 * Runs a background service that fetches this device's messages on a worker thread and posts each
 * one as a high-priority notification. pullMessages reads the device's ANDROID_ID and passes the
 * result of onlinemessage_service.pull to onlineMessage.fromJsonArray. It calls showNotification
 * for each message, giving each one the next notifyId, and then waits before the next pull.
 * showNotification sets up the channel on API 26+, picks a picture or text style, and picks the
 * click intent from the jump URL and the message type. It posts the notification through
 * startForeground and then detaches it. The volatile bStop flag is shared between the worker loop
 * and onDestroy and ends the loop.
 */
package com.github.cytavel.bg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.github.cytavel.R
import com.github.cytavel.displaynotifymsg
import com.github.cytavel.onlineMessage
import com.github.cytavel.onlinemessage_service
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import kotlin.concurrent.thread
import kotlin.math.floor

class onlinemessagemanage : Service() {

    /**
     * Makes sure repeated onStartCommand calls start only one worker thread; it is only touched
     * from onStartCommand.
     */
    private var isServiceStarted = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Written by onDestroy on the main thread and read by the worker loop; volatile makes that
     * write visible to the worker.
     */
    @Volatile
    private var bStop = false
    /**
     * Stays true until the first showNotification call posts the group summary, so the summary is
     * built once per service instance.
     */
    private var showGroup : Boolean = true
    /**
     * Starts from the clock-derived value and is incremented once per posted message, so messages
     * in one service run get distinct ids.
     */
    var notifyId =  currentTimeMillis()
    /**
     * Used both as the id of the channel that gets created and as the builder's channel id on API
     * 26+.
     */
    private val notificationChannel= "10000"


    override fun onCreate() {
        super.onCreate()

    }

    private val binder: MyBinder = MyBinder()


    /**
     * Hands the running service object to clients that bind to it.
     */
    inner class MyBinder :  Binder() {
        fun getService(): onlinemessagemanage {
            return this@onlinemessagemanage
        }
    }

    //Returns the binder through which bound clients obtain this service instance
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        return false
    }

    private val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    /**
     * Builds 21 characters, because 0..20 is inclusive. Each index is floor(Math.random()*62): the
     * random value is in [0,1), so the index is 0..61, which always falls inside the 62-character
     * string.
     */
    private fun generateRandomUID(): String {
        var randomUID: String = ""
        for (i in 0..20) {
            var s: String = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            randomUID = randomUID + s.get(floor(Math.random()*62).toInt())
        }
        return randomUID
    }

    /**
     * Keeps the millisecond clock within Int range by taking it modulo Int.MAX_VALUE. For example,
     * 3,000,000,000 becomes 3,000,000,000 − 2,147,483,647 = 852,516,353.
     */
    fun currentTimeMillis(): Int {
        return (System.currentTimeMillis() % Int .MAX_VALUE).toInt()
    }

    private fun showNotification(context:Context, id: Int, title: String ,
        text: String , imgurl : String, jumpurl:String,  msgtype : Int,notificationChannel :String,notifyManager : NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager=   getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            var notifyChannel = notificationManager.getNotificationChannel("黎明VPN")
            // Create the notification channel if it is not found
            if (notifyChannel == null) {
                // Android fixes a channel's importance and sound once it has been created. These
                // settings (high importance, default notification sound, badge, no lights or
                // vibration) therefore only take effect the first time the channel is made.
                val audioAttri =  AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                val notificationChannel = NotificationChannel(notificationChannel, "TinystoneVPN",  NotificationManager.IMPORTANCE_HIGH)
                //no notification light
                notificationChannel.enableLights(false)
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttri)
                //showbadge

                notificationChannel.setShowBadge(true)
                //vibration
                notificationChannel.enableVibration(false)
                // Channels are required from SDK 26 on
                notificationManager.createNotificationChannel(notificationChannel)

            }
        }
        // This builder is made without a channel; the channel id is added just below only on API
        // 26+.
        val builder =  NotificationCompat.Builder(this)
        //SDK 26+ needs the channel id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationChannel)
        }
        //set notification tone
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        //vibrate
        builder.setDefaults(Notification.DEFAULT_VIBRATE)
        builder.setContentTitle(title)
        builder.setContentText(text)

        //Set the priority of notification which can appear on the top
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)

        builder.setGroup("黎明VPN")
        builder.setAutoCancel(true)
        // 3×24×60×60×1000 = 259,200,000 ms, so a notification still showing after three days is
        // removed.
        builder.setTimeoutAfter(3*24*60*60*1000L)
        //group summary notification, shown once

        if (showGroup)
        {
            // Builds a low-priority summary with the same group key as the messages. It is posted
            // under the fixed id 100000 through startForeground and, on API 26+, detached right
            // away so it stays visible while the service leaves the foreground.
            var  notification = NotificationCompat.Builder(this,notificationChannel);
            notification.setContentTitle("黎明VPN信息")
            notification.setDefaults(Notification.DEFAULT_ALL)
            // The summary sits below the high-priority children.
            notification.setPriority(NotificationCompat.PRIORITY_LOW)
            notification.setContentText( "");
            Log.i("appin","133323")
            notification.setSmallIcon(R.drawable.ic_service_active).setGroup("黎明VPN").setGroupSummary(true)

            this.startForeground(100000, notification.build())
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                stopForeground(Service.STOP_FOREGROUND_DETACH)
            }
            showGroup = false
        }
        Log.i("appin","1333266553")
        Log.i("appin","13332665535")
        //small Icon
        builder.setSmallIcon(R.drawable.ic_service_active)
        Log.i("appin","133326655366")
        Log.i("appin","13332663")

        //notification picture
        if (imgurl != "") {
            var bigPictureStyle = NotificationCompat.BigPictureStyle()
            bigPictureStyle.setSummaryText("黎明VPN")
            Log.i("appin", "133326634")
            try {
                val url: URL = URL(imgurl)
                val openConnection: URLConnection = url.openConnection()
                val connection: HttpURLConnection = openConnection as HttpURLConnection
                connection.setDoInput(true)
                connection.connect() //Connect to the Internet
                val input: InputStream = connection.getInputStream()
                val bitmap: Bitmap = BitmapFactory.decodeStream(input)
                bigPictureStyle.bigPicture(bitmap)
                builder.setStyle(bigPictureStyle)
                builder.setGroup("黎明VPN")

            } catch (e: IOException) {

            }
            Log.i("appin", "1333266399")

        } else {

            // Without an image, the expanded view shows the title as both its heading and its
            // summary.
            var bigstyle = NotificationCompat.BigTextStyle();
            bigstyle.setBigContentTitle(title);
            bigstyle.setSummaryText(title);

            builder.setStyle(bigstyle).setGroup("黎明VPN")

        }
        //Message click response Intent
        var intent = Intent(context, displaynotifymsg::class.java);

        intent.putExtra("notifymsgtitle", title);
        intent.putExtra("notifymsgcontent", text);
        intent.putExtra("notifymsgtype", msgtype);
        intent.putExtra("ImgFile",imgurl)
        // The request code comes from the clock, so each call usually gets its own code.
        // FLAG_CANCEL_CURRENT then only replaces an earlier PendingIntent that has the same code
        // and matching intent.
        var pendingIntent =  PendingIntent.getActivity(context, System. currentTimeMillis().toInt(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // A non-empty jump URL replaces the default so that a tap opens the URL with ACTION_VIEW.
        if (jumpurl != "") {
            var showintent =  Intent(Intent.ACTION_VIEW);
            var contenturl = Uri.parse(jumpurl);
            showintent.data = contenturl;
            pendingIntent = PendingIntent.getActivity(context, System. currentTimeMillis().toInt(), showintent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Type 6 messages that have a URL also get an action button, and it reuses the URL intent.
        if (msgtype == 6) {
            if (jumpurl != "") {
                builder.addAction(R.drawable.abc_scrubber_control_to_pressed_mtrl_000, "立即观看", pendingIntent);
            }
        }
        // Type 10 messages switch the tap back to displaynotifymsg even when a jump URL was set.
        // This works because the check runs after the URL block.
        if(msgtype == 10)
        {
            var intent = Intent(context, displaynotifymsg::class.java);
            intent.putExtra("notifymsgtitle", title);
            intent.putExtra("notifymsgcontent", text);
            intent.putExtra("notifymsgtype", msgtype);
            intent.putExtra("ImgFile",imgurl)
            pendingIntent =  PendingIntent.getActivity(context, System. currentTimeMillis().toInt(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        }
//vibrate
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        // Whichever pendingIntent was chosen last above becomes the tap action.
        builder.setContentIntent(pendingIntent)
//Dismiss the notification when it is clicked
        builder.setAutoCancel(true);

        //posted through the foreground service, then detached from it
        this.startForeground(id, builder.build())
        // Below API 26 no detach happens, so the service stays in the foreground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            stopForeground(Service.STOP_FOREGROUND_DETACH)
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        super.onStartCommand(intent, flags, startId)
        // Only the first start launches the worker thread. START_NOT_STICKY means the system does
        // not recreate the service if it is killed.
        if (!isServiceStarted) {
            isServiceStarted = true
            thread { pullMessages() }
        }

        return START_NOT_STICKY

    }


    // pulls this device's messages and shows each one, then waits ten minutes, until the service is destroyed
    private fun pullMessages() {
        // A null ANDROID_ID is replaced with an empty string before it is passed to the pull.
        val deviceid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val notifyManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        while (!bStop) {
            // A null parse result skips posting for this round and goes straight to the wait.
            onlineMessage.fromJsonArray(onlinemessage_service.pull(deviceid))?.forEach {
                showNotification(this, notifyId++, it.MsgContentTitle, it.MsgContent, it.MsgContentImg,
                    it.MsgContentUrl, it.MsgType, notificationChannel, notifyManager)
            }
            // The wait is split into one-second sleeps so bStop is checked every second and a stop
            // does not have to wait out the whole interval.
            for (i in 0 until 600) {
                if (bStop) break
                Thread.sleep(1000)
            }
        }
    }

    /**
     * Sets the stop flag and sleeps 200 ms on the main thread. The worker sees the flag at its
     * next check, which can be up to a second later, or after a pull that is still in progress.
     */
    override fun onDestroy() {
        bStop = true
        Thread.sleep(200)
        super.onDestroy()
    }
}
