/*
 * Lets a logged-in user share their activation code, and downloads an APK into the external cache
 * so it can be shared as a file. The download button runs storeAPK on a background coroutine, and
 * InDownloadapk makes further clicks do nothing until that run ends. storeAPK streams into a .part
 * file, posts size and progress updates to the main thread, then renames the file to dawnvpn.apk.
 * The share button needs that file, so a download must finish first. Status, prompts and exception
 * messages all appear in informsg.
 */
package com.github.cytavel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class shareappinstallapk : AppCompatActivity() {
    companion object{
        // where the download button fetches the app; a run may point it at another server
        var downloadUrl = "https://www.downloads.example/download/dawnvpn.apk"
    }
    var toolbar:  androidx.appcompat.widget.Toolbar?=null
    var   downloadbar : ProgressBar? =null
    var   informsg : TextView? =null
    /**
     * Set by the click that starts a download and cleared in that coroutine's finally block,
     * whether storeAPK returns or throws, so clicks in between are ignored.
     */
    var    InDownloadapk: Boolean = false
    /**
     * Holds the absolute path of dawnvpn.apk once storeAPK has moved the finished download into
     * place.
     */
    var  ApkFile = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shareappinstallapk)
        toolbar = findViewById(R.id.toolbar)
        downloadbar   = findViewById(R.id.progressBar)
        toolbar?.setTitle(getString(R.string.VPN_APK_Share))
        setSupportActionBar(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        try{
            actionBar?.setHomeAsUpIndicator(R.drawable.back)
        }catch (e:Exception){
            // keep the default up indicator
        }
        val txt_activecode : TextView? = findViewById(R.id.txt_user_activecode)
        informsg  =  findViewById<TextView>(R.id.informsg)


        // With no logged-in user the code text is blanked and no click listener is attached, so
        // there is nothing to copy or share.
        if(VPNUserLogin.currentLoginUserInfo!=null)
        {
            txt_activecode?.setText(getString(R.string.Your_Activity_Code)+VPNUserLogin.currentLoginUserInfo!!.activeCode)
            txt_activecode?.setOnClickListener {
                // One tap does two things: it copies the code to the clipboard, then opens a
                // chooser to send it as plain text.
                setClipboard(this,VPNUserLogin.currentLoginUserInfo!!.activeCode)

                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type="text/plain"//type contain the type of sending data(mime type) ex: jpg,text,pdf,gif

                    putExtra(Intent.EXTRA_SUBJECT,getString(R.string.Use_ActiveCode_tips))
                    //Intent.EXTRA_SUBJECT is to set subject to your message like for email
                    putExtra(Intent.EXTRA_TEXT, VPNUserLogin.currentLoginUserInfo!!.activeCode)
                    //Intent.EXTRA_TEXT contain the text which we want to share with other

                }
                startActivity(Intent.createChooser(sendIntent,getString(R.string.Share_ActiveCode_to)))
            }

        }
        else
            txt_activecode?.setText("")


        val downloadcode : TextView? =findViewById(R.id.labregist_summary)
        downloadcode?.setText(getString(R.string.share__dream_apk))

        val bt_downloadfile : Button? = findViewById(R.id.bt_downloadfile)
        bt_downloadfile?.setOnClickListener {
            if(InDownloadapk)
                return@setOnClickListener
            InDownloadapk = true
            // The network read blocks, so it runs on the Default dispatcher, and any exception's
            // message is shown instead of reaching the click handler.
            GlobalScope.launch(Dispatchers.Default)  {
                try{
                    storeAPK(downloadUrl)
                }
                catch (e:Exception)
                {
                    // informsg is a view, so the error text has to be set from the main thread.
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        informsg ?.setText(e.message)
                    }
                }finally {
                    InDownloadapk = false
                }
            }
        }

        val bt_shareapk_file : Button? = findViewById(R.id.bt_share_file)
        bt_shareapk_file?.setOnClickListener {
            try{

                var dest = File(getExternalCacheDir(),"dawnvpn.apk")
                // With no finished download, the user sees the same download prompt as the label
                // and nothing is shared.
                if(!dest.exists())
                {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        informsg ?.setText(getString(R.string.share__dream_apk))
                    }
                    return@setOnClickListener
                }
                if(dest.exists())
                {
                    // The authority string has to match a FileProvider registered for the app. A
                    // file outside its configured paths throws, and the catch below shows that
                    // message.
                    val uri: Uri =  FileProvider.getUriForFile(
                        this,
                        "com.github.cytavel.fileprovider",
                        dest
                    )


                    val shareIntent = Intent(Intent.ACTION_SEND)
                    //以下是分享单个文件
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.setType("*/*")//此处可发送多种文件
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_apk_to)))
                }
                else{
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        informsg ?.setText(getString(R.string.File_Not_Exist))
                    }
                }
            }
            catch (e:Exception){
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    informsg ?.setText(e.message)
                }
            }

        }

    }
    private fun setClipboard(context: Context, text: String) {
        // Before API 11 only the older text clipboard exists, so the plain string is set on it
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
            clipboard.text = text
        } else {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", text)
            clipboard.setPrimaryClip(clip)
        }

        }

    /**
     * Returns "SAVED" only after the whole stream is written and renamed. Any I/O failure is
     * thrown to the caller, which runs it off the main thread.
     */
    @Throws(IOException::class)
    fun storeAPK(link:String):String{
        // allow network access on the calling thread
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy);
        // Open a connection
        var dest = File(getExternalCacheDir(),"dawnvpn.apk")
        // written aside and moved to dest once whole, so share never finds a part of the file
        var part = File(getExternalCacheDir(),"dawnvpn.apk.part")
        val url = URL(link)
        var filesize : Int = 0;
        url.openStream().use { input ->
            FileOutputStream(part).use { output ->
                val data = ByteArray(1024)
                var count: Int
                downloadbar?.max=100;
                count = input.read(data)
                val nMax:BigDecimal = BigDecimal(100)
                // read returns -1 at end of stream, so the loop also stops on a zero-length read.
                while (count > 0) {
                    output.write(data, 0, count)
                    filesize+=count;
                    count = input.read(data)
                    // A main-thread update is queued for each 1 KB chunk. It reads filesize when
                    // it runs, not when it is queued, so it may show a later total.
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        if(informsg!=null)
                        {
                            //bytes to KB
                            var  sizeKb =   BigDecimal.valueOf(filesize.toLong());
                            // The result keeps scale 0, so 1536 bytes gives 1.5, shown as 2, and
                            // 2560 bytes gives 2.5, shown as 2 (half-even rounding).
                            sizeKb = sizeKb.divide(BigDecimal(1024),RoundingMode.HALF_EVEN);
                            informsg?.setText("File Download:${sizeKb}kb")
                        }

                        // progress is measured against an assumed size of 50 MB
                        var  percent =   BigDecimal.valueOf((filesize*100).toLong());
                        // For example, 10485760 bytes gives 1048576000 / 52428800 = 20, so the bar
                        // shows 20.
                        percent = percent.divide(BigDecimal.valueOf(52428800),RoundingMode.HALF_EVEN);


                        // Once the download passes the assumed size, the bar stops moving until
                        // the final update sets it to 100.
                        if(percent.compareTo(nMax)<0)
                            downloadbar?.setProgress((filesize.toDouble()*100/52428800).toInt());
                    }
                }
                output.flush()
                output.close()
                // dest is the name the share button checks for, so sharing becomes possible only
                // after this rename.
                part.renameTo(dest)
                ApkFile = dest.absolutePath
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    // The bar is set to 100 whatever the real file size was.
                    downloadbar?.setProgress(100)
                    informsg?.setText(getString(R.string.file_downloaded))
                }
            }
        }

        return "SAVED";

    }
}
