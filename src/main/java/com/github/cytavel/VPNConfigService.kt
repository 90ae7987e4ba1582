/*
 * Keeps one VPN configuration in shared state and refreshes it in the background from a list of
 * mirror URLs. Starting the service runs loadconfig, which builds or loads the current config with
 * GetCurrentConfig and then, about every two hours, starts a coroutine download for each config
 * URL. download fetches a body, Base64-decodes it into a signed JSON envelope, checks the
 * signature, and replaces the shared config only when the new time ticket is higher.
 * GetCurrentConfig and download share currentConfig, the activity's shared preferences and one
 * ReentrantLock that guards every read-compare-replace of the config.
 */
package com.github.cytavel

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Base64
import android.util.Log
import com.github.cytavel.utils.RSA
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class VPNConfigService : Service() {
    /**
     * Latest start id from onStartCommand; zero means the service has not been started yet, which
     * is what makes only the first start launch the loader.
     */
    private var mStartId = 0

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras
        // one update loop per service: a later start only takes the new start id
        if (mStartId == 0) loadconfig()
        mStartId = startId
        Log.d(TAG, "onNotSurceStart")
        // Service.onStartCommand calls the deprecated onStart with the same arguments, which is
        // overridden empty at the end of this class, so nothing else runs here.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun pause() {}
    private fun stop() {
        // stopSelf(int) stops the service only if the id matches the most recent start id, which
        // is why mStartId is refreshed on every start.
        stopSelf(mStartId)
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    enum class Control {
        PLAY, PAUSE, STOP;
    }

    private val TAG = "MyService"

    /**
     * Runs on a plain thread rather than a coroutine because the loop blocks in Thread.sleep
     * between rounds; each round fans out one coroutine per URL through startDownload.
     */
    fun loadconfig() {
        thread(start = true) {
            // Reset at thread start, so a stopUpdate set to true before the thread runs is
            // overwritten and the loop still starts.
            stopUpdate = false
            // Called once per loader thread; later rounds read currentConfig as replaced by
            // downloads, so a newer config's URL list takes effect in the next round.
            currentConfig = GetCurrentConfig("")
            while (!stopUpdate) {
                val configUrls = currentConfig?.configUrl
                // A missing URL list counts as size 0, giving lastIndex -1 and no downloads that
                // round; with the ten built-in URLs, size 10 gives lastIndex 9 and indexes 0
                // through 9.
                val lastIndex = (if (currentConfig?.configUrl?.size != null) currentConfig?.configUrl?.size!! else 0) - 1
                if (lastIndex >= 0) {
                    for (i in 0..lastIndex) {
                        // Each call only launches a coroutine, so all URLs download concurrently
                        // and finish in any order; the ticket check in download decides which
                        // result wins.
                        startDownload(configUrls!![i].toString())
                    }
                }
                // 0..7200 is inclusive, so 7201 one-second sleeps, about two hours between rounds;
                // checking stopUpdate after each sleep ends the wait within about a second, and
                // the outer while then exits too.
                for (i in 0..7200) {
                    Thread.sleep(1000)
                    if (stopUpdate) {
                        break
                    }
                }
            }
        }
    }

    //load vpn config
    fun GetCurrentConfig(appSign: String): ConfigVersion? {
        // Same lock that download holds while comparing and replacing currentConfig, so a finished
        // download cannot swap the config while its defaults are being filled in here.
        mutex.lock()
        if (currentConfig == null) {
            // With no activity in UIContent the preferences are null, the stored string is null,
            // and the code falls through to the built-in default config below.
            val preferences = UIContent?.getSharedPreferences("", Context.MODE_PRIVATE)
            try {
                val configVersionJSON = preferences?.getString("VPNConfig", "")
                if (!configVersionJSON.isNullOrEmpty()) {
                    val gson = Gson()
                    // The stored value is the verified content JSON that download writes under the
                    // same key, so a restart resumes from the last accepted config.
                    currentConfig = gson.fromJson(configVersionJSON, ConfigVersion::class.java)
                }
                if (currentConfig != null) {
                    // The null checks cover URL lists that the stored JSON did not carry; the same
                    // fallback list is assigned to both rootWebUrl and loginUrl.
                    if (currentConfig!!.loginUrl == null) {
                        val loginUrls = arrayOf<String>(
                            "https://www.site-a.example",
                            "tcp://203.0.113.1:80",
                            "https://www.site-b.example/"
                        )
                        currentConfig?.rootWebUrl = loginUrls
                        currentConfig?.loginUrl = loginUrls
                    }
                    if (currentConfig!!.configUrl == null) {
                        val defaultConfigUrls = arrayOf<String>(
                            "https://www.site-a.example/api/PrivateProInfo.aspx?android",
                            "http://ipv6.site-b.example/api/PrivateProInfo.aspx?android",
                            "https://api.github.com/repos/example-user/example-repo/contents/example-file?ref=master",
                            "https://raw.githubusercontent.com/example-user/example-repo/master/example-file",
                            "https://master.dl.sourceforge.net/project/example-project/example-file.txt",
                            "https://gitlab.com/example-user/example-repo/raw/master/example-file.txt?inline=false",
                            "https://www2.site-b.example/api/PrivateProInfo.aspx?android",
                            "http://ipv6_2.site-b.example/api/PrivateProInfo.aspx?android",
                            "http://ipv6.site-c.example/api/PrivateProInfo.aspx?android",
                            "https://www.site-b.example/api/PrivateProInfo.aspx?android"
                        )
                        currentConfig?.configUrl = defaultConfigUrls
                    }
                }
            } catch (Ex: Exception) {
            }
            // Default config used when nothing was stored or parsing failed; its empty
            // configTimeTicket parses to 0 in download, so any verified config with a positive
            // ticket replaces it.
            if (currentConfig == null) {
                currentConfig = ConfigVersion(
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    arrayOf(),
                    false,
                    "",
                    "",
                    0,
                    "",
                    "",
                    "",
                    "",
                    arrayOf(),
                    arrayOf(),
                    3,
                    "",
                    arrayOf(),
                    "",
                    8225,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
                )
                currentConfig!!.rootWebUrl = Array<String>(10) { "" }
                val defaultConfigUrls = arrayOf<String>(
                    "https://www.site-a.example/api/PrivateProInfo.aspx?android",
                    "http://ipv6.site-b.example/api/PrivateProInfo.aspx?android",
                    "https://api.github.com/repos/example-user/example-repo/contents/example-file?ref=master",
                    "https://raw.githubusercontent.com/example-user/example-repo/master/example-file",
                    "https://master.dl.sourceforge.net/project/example-project/example-file.txt",
                    "https://gitlab.com/example-user/example-repo/raw/master/example-file.txt?inline=false",
                    "https://www2.site-b.example/api/PrivateProInfo.aspx?android",
                    "http://ipv6_2.site-b.example/api/PrivateProInfo.aspx?android",
                    "http://ipv6.site-c.example/api/PrivateProInfo.aspx?android",
                    "https://www.site-b.example/api/PrivateProInfo.aspx?android"
                )
                currentConfig?.configUrl = defaultConfigUrls
                val loginUrls = arrayOf<String>(
                    "https://www.site-a.example",
                    "tcp://203.0.113.2:80",
                    "tcp://203.0.113.3:80",
                    "http://www.site-b.example/"
                )
                currentConfig?.rootWebUrl = loginUrls
                currentConfig?.loginUrl = loginUrls
            }
        } else {
            // A config already in memory, from an earlier call or a download, is kept as is; only
            // missing URL lists are filled in.
            if (currentConfig!!.loginUrl == null) {
                val loginUrls = arrayOf<String>(
                    "https://www.site-a.example",
                    "tcp://203.0.113.1:80",
                    "https://www.site-b.example/"
                )
                currentConfig?.rootWebUrl = loginUrls
                currentConfig?.loginUrl = loginUrls
            }
            if (currentConfig!!.configUrl == null) {
                val defaultConfigUrls = arrayOf<String>(
                    "https://www.site-a.example/api/PrivateProInfo.aspx?android",
                    "http://ipv6.site-b.example/api/PrivateProInfo.aspx?android",
                    "https://api.github.com/repos/example-user/example-repo/contents/example-file?ref=master",
                    "https://raw.githubusercontent.com/example-user/example-repo/master/example-file",
                    "https://master.dl.sourceforge.net/project/example-project/example-file.txt",
                    "https://gitlab.com/example-user/example-repo/raw/master/example-file.txt?inline=false",
                    "https://www2.site-b.example/api/PrivateProInfo.aspx?android",
                    "http://ipv6_2.site-b.example/api/PrivateProInfo.aspx?android",
                    "http://ipv6.site-c.example/api/PrivateProInfo.aspx?android",
                    "https://www.site-b.example/api/PrivateProInfo.aspx?android"
                )
                currentConfig?.configUrl = defaultConfigUrls
            }
        }
        // Applied on every path, so callers always get a non-zero debug port and non-empty contact
        // fields; a port of 0 is treated as unset.
        if(currentConfig!!.debugServerPort == 0) currentConfig!!.debugServerPort = 8225;
        if(currentConfig!!.debugServer.isNullOrEmpty())currentConfig!!.debugServer = "debug.site-d.example"
        if(currentConfig!!.serviceEmail.isNullOrEmpty())currentConfig!!.serviceEmail = "support@mail.example";
        if(currentConfig!!.serviceTeleChannel.isNullOrEmpty())currentConfig!!.serviceTeleChannel = "https://t.me/example_channel"
        if(currentConfig!!.serviceTeleGroup.isNullOrEmpty())currentConfig!!.serviceTeleGroup = "https://t.me/example_group"
        if(currentConfig!!.serviceTwitter.isNullOrEmpty())currentConfig!!.serviceTwitter = "https://twitter.com/example_account"
        if(currentConfig!!.serviceYoutubeChannel.isNullOrEmpty())currentConfig!!.serviceYoutubeChannel = "https://www.youtube.com/channel/example_channel"
        mutex.unlock()
        return currentConfig
    }

    /**
     * Runs the blocking download on the Default dispatcher and suspends until it returns its
     * string.
     */
    suspend fun asyncDownload(url: String): String {
        return GlobalScope.async(Dispatchers.Default) { download(url) }.await()
    }

    /**
     * Returns "" for non-HTTP URLs, network errors, bad Base64 or JSON, or a failed signature
     * check; otherwise returns the decoded text, and as a side effect may replace currentConfig
     * and the stored copy.
     */
    fun download(url: String): String {
        val u = url.uppercase(Locale.getDefault())
        // Upper-casing first means both http and https, in any letter case, pass; other schemes
        // such as tcp return "" without a request.
        if (!u.startsWith("HTTP")) return ""
        val nonceScope = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        // Equals the length of nonceScope, so scopeSize * Math.random() truncates to an index from
        // 0 to 61.
        val scopeSize = 62
        var con: HttpURLConnection? = null
        val result = StringBuffer()
        // random query suffix so that caches return fresh content
        val nonceItem = { _: Int -> nonceScope[(scopeSize * Math.random()).toInt()] }
        var inputStream: InputStream? = null
        var br: BufferedReader? = null
        var isr: InputStreamReader? = null
        // Ten random characters from nonceScope, for example "a7KpQ2xZ0m".
        val noncestr = Array(10) { nonceItem(it) }.joinToString("")
        try {
            var requestUrl: URL? = null
            // An existing query gets the nonce as an extra parameter with "&", for example
            // "...aspx?android&a7KpQ2xZ0m"; otherwise it starts the query with "?".
            if (url.indexOf("?") > -1) {
                requestUrl = URL(url + "&" + noncestr)
            } else {
                requestUrl = URL(url + "?" + noncestr)
            }
            con = requestUrl.openConnection() as HttpURLConnection
            con.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36，Android App "
            )
            inputStream = con.inputStream
            isr = InputStreamReader(inputStream)
            br = BufferedReader(isr)
            // Lines are appended without separators, so a Base64 body wrapped over several lines
            // becomes one continuous string before decoding.
            do {
                val line = br.readLine()
                if (line != null) {
                    result.append(line)
                } else {
                    break
                }
            } while (true)
        } catch (e: Exception) {
            // Any failure while connecting or reading, including an HTTP error status surfacing
            // from getInputStream, ends the download with "" after logging the URL.
            val msg = "download vpnconfig error:$url"
            Log.d("ADV", msg + e.localizedMessage)
            return ""
        } finally {
            isr?.close()
            br?.close()
            inputStream?.close()
            con?.disconnect()
        }
        val strresult = result.toString()
        // Branches are picked by URL prefix; they differ in how the body is unwrapped, and only
        // the last two record the host as activeWebUrl.
        if (url.startsWith("https://api.github.com")) {
            val gson = Gson()
            var decoded:ByteArray
            var fileContent = ""
            var signedJson = ""
            try {
                val gitapiresult = gson.fromJson(strresult, gitapiEntity::class.java)
                // The response JSON carries the file in its content field as Base64; the file
                // itself is again Base64, so two decodes are needed: response to fileContent, then
                // fileContent to signedJson.
                decoded = Base64.decode(gitapiresult.content, Base64.DEFAULT)
                fileContent = String(decoded)
                decoded = Base64.decode(fileContent, Base64.DEFAULT)
                signedJson = String(decoded)
                var systemInfoConfig = gson.fromJson(signedJson, SystemInfoConfig::class.java)
                // The signature in sign is checked over the content string exactly as received,
                // before content is parsed, so a rejected envelope changes no state.
                val puk = RSA.getPublicKeyFromString()
                val checkresult =
                    RSA.verify(puk, systemInfoConfig.content, systemInfoConfig.sign)
                if(!checkresult){
                    return ""
                }
                val configVersion = gson.fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                // Taken only after verification; an exception or return before this point still
                // runs the finally below.
                mutex.lock()
                // Tickets are compared as numbers, with anything unparseable counting as 0; for
                // example, current "100" and new "101" replaces the config, while an equal or
                // lower ticket keeps the current one.
                val newTicket = configVersion.configTimeTicket.toLongOrNull() ?: 0L
                val currentTicket = currentConfig?.configTimeTicket?.toLongOrNull() ?: 0L
                // Strictly greater means concurrent downloads converge on the highest ticket: with
                // tickets 5, 7 and 6 arriving in any order, the config ends up with 7.
                if(newTicket > currentTicket){
                    currentConfig = configVersion
                    try {
                        // The raw content JSON, not the parsed object, is stored, and the write
                        // happens while the lock is held, so the stored copy matches the config
                        // that was just accepted.
                        val preferences = UIContent?.getSharedPreferences("", Context.MODE_PRIVATE)
                        var editor: SharedPreferences.Editor?=null
                        if(preferences != null){
                            editor = preferences.edit()
                        }
                        editor?.putString("VPNConfig",systemInfoConfig.content)
                        editor?.commit()
                    }catch (exp:Exception){

                    }
                }
            } catch (ex: Exception) {
                return ""
            } finally {
                // unlock is guarded because this finally also runs when the method returns or
                // throws before lock() was reached; ReentrantLock.unlock then throws
                // IllegalMonitorStateException, which is swallowed here.
                try {
                    mutex.unlock()
                }catch (exp:Exception){

                }
            }
            // This branch returns fileContent, the still-encoded envelope, while the other
            // branches return the decoded signedJson.
            return fileContent
        } else if(url.startsWith("https://raw.githubusercontent.com")){
            var gson = Gson()
            var decoded:ByteArray
            var signedJson = "";
            try {
                // Raw file bodies are the Base64 envelope itself, so one decode yields the signed
                // JSON.
                decoded = Base64.decode(strresult,Base64.DEFAULT);
                signedJson = String(decoded);
                var systemInfoConfig = gson.fromJson(signedJson, SystemInfoConfig::class.java)
                val puk = RSA.getPublicKeyFromString()
                var checkresult = RSA.verify(puk,systemInfoConfig.content,systemInfoConfig.sign)
                if(!checkresult){
                    return ""
                }
                // Inner try keeps the lock scoped to parsing, comparison and storing; the outer
                // try only catches decode, parse and verification errors.
                try {
                    val configVersion = gson.fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                    mutex.lock()
                    val newTicket = configVersion.configTimeTicket.toLongOrNull() ?: 0L
                    val currentTicket = currentConfig?.configTimeTicket?.toLongOrNull() ?: 0L
                    if(newTicket > currentTicket){
                        currentConfig = configVersion
                        try {
                            val preferences = UIContent?.getSharedPreferences("", Context.MODE_PRIVATE)
                            var editor: SharedPreferences.Editor?=null
                            if(preferences != null){
                                editor = preferences.edit()
                            }
                            editor?.putString("VPNConfig",systemInfoConfig.content)
                            editor?.commit()
                        }catch (exp:Exception){

                        }
                    }
                }catch (ex:Exception){
                    return ""
                }
                finally {
                    try {
                        // Same guard as above: unlock throws if lock() was never reached because
                        // content failed to parse.
                        mutex.unlock()
                    }catch (exp:Exception){

                    }
                }
            }catch (ex:Exception){
                return ""
            }
            return signedJson
        }else if(url.startsWith("https://master.dl.sourceforge.net")){
            var decoded: ByteArray
            var signedJson = ""
            try {
                // Same one-step decode, verify and ticket check as the raw branch.
                decoded = Base64.decode(strresult,Base64.DEFAULT)
                signedJson = String(decoded)
                var gson = Gson()
                var systemInfoConfig = gson.fromJson(signedJson, SystemInfoConfig::class.java)
                val puk = RSA.getPublicKeyFromString()
                var checkresult = RSA.verify(puk,systemInfoConfig.content,systemInfoConfig.sign)
                if(!checkresult){
                    return ""
                }
                try {
                    val configVersion = gson.fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                    mutex.lock()
                    val newTicket = configVersion.configTimeTicket.toLongOrNull() ?: 0L
                    val currentTicket = currentConfig?.configTimeTicket?.toLongOrNull() ?: 0L
                    if(newTicket > currentTicket){
                        currentConfig = configVersion
                        try {
                            val preferences = UIContent?.getSharedPreferences("", Context.MODE_PRIVATE)
                            var editor: SharedPreferences.Editor?=null
                            if(preferences != null){
                                editor = preferences.edit()
                            }
                            editor?.putString("VPNConfig",systemInfoConfig.content)
                            editor?.commit()
                        }catch (exp:Exception){

                        }
                    }
                }catch (ex:Exception){
                    return ""
                }
                finally {
                    try {
                        mutex.unlock()
                    }catch (exp:Exception){

                    }
                }
            }catch (ex:Exception){
                return ""
            }
            return signedJson
        }else if(url.startsWith("https://gitlab.com")){
            var decoded: ByteArray
            var signedJson = ""
            try {
                // Same one-step decode, verify and ticket check as the raw branch.
                decoded = Base64.decode(strresult,Base64.DEFAULT)
                signedJson = String(decoded)
                var gson = Gson()
                var systemInfoConfig = gson.fromJson(signedJson, SystemInfoConfig::class.java)
                val puk = RSA.getPublicKeyFromString()
                var checkresult = RSA.verify(puk,systemInfoConfig.content,systemInfoConfig.sign)
                if(!checkresult){
                    return ""
                }
                try {
                    val configVersion = gson.fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                    mutex.lock()
                    val newTicket = configVersion.configTimeTicket.toLongOrNull() ?: 0L
                    val currentTicket = currentConfig?.configTimeTicket?.toLongOrNull() ?: 0L
                    if(newTicket > currentTicket){
                        currentConfig = configVersion
                        try {
                            val preferences = UIContent?.getSharedPreferences("", Context.MODE_PRIVATE)
                            var editor: SharedPreferences.Editor?=null
                            if(preferences != null){
                                editor = preferences.edit()
                            }
                            editor?.putString("VPNConfig",systemInfoConfig.content)
                            editor?.commit()
                        }catch (exp:Exception){

                        }
                    }
                }catch (ex:Exception){
                    return ""
                }
                finally {
                    try {
                        mutex.unlock()
                    }catch (exp:Exception){

                    }
                }
            }catch (ex:Exception){
                return ""
            }
            return signedJson
        }else if(url.startsWith("http://www.site-b.example")){
            var decoded: ByteArray
            var signedJson = ""
            try {
                // Same decode and verification, plus recording of the serving host when the config
                // is accepted.
                decoded = Base64.decode(strresult,Base64.DEFAULT)
                signedJson = String(decoded)
                var gson = Gson()
                var systemInfoConfig = gson.fromJson(signedJson, SystemInfoConfig::class.java)
                val puk = RSA.getPublicKeyFromString()
                var checkresult = RSA.verify(puk,systemInfoConfig.content,systemInfoConfig.sign)
                if(!checkresult){
                    return ""
                }
                try {
                    val configVersion = gson.fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                    Log.d("ConfigVersion",systemInfoConfig.content)
                    mutex.lock()
                    val newTicket = configVersion.configTimeTicket.toLongOrNull() ?: 0L
                    val currentTicket = currentConfig?.configTimeTicket?.toLongOrNull() ?: 0L
                    if(newTicket > currentTicket){
                        currentConfig = configVersion
                        try {
                            val preferences = UIContent?.getSharedPreferences("", Context.MODE_PRIVATE)
                            var editor: SharedPreferences.Editor?=null
                            if(preferences != null){
                                editor = preferences.edit()
                            }
                            editor?.putString("VPNConfig",systemInfoConfig.content)
                            var lowercaseUrl = url.lowercase(Locale.getDefault())
                            // Lower-casing makes the check case-insensitive, so
                            // "PrivateProInfo.aspx" in a URL matches; the host is taken from the
                            // URL without the nonce, which has the same host.
                            if (lowercaseUrl.indexOf("privateproinfo.aspx") > -1) {
                                var parsedUrl = URL(url)
                                var hostname = parsedUrl.host
                                // activeWebUrl is updated only when the config is actually
                                // replaced, and it is written to preferences in the same commit as
                                // the config.
                                activeWebUrl = hostname
                                editor?.putString("ActiveWebUrl",activeWebUrl)
                            }
                            editor?.commit()
                        }catch (exp:Exception){

                        }
                    }
                }catch (ex:Exception){
                    return ""
                }
                finally {
                    try {
                        mutex.unlock()
                    }catch (exp:Exception){

                    }
                }
            }catch (ex:Exception){
                return ""
            }
            return signedJson
        }
        else
        {
            var decoded: ByteArray
            var signedJson = ""
            try {
                // Catches every other URL, including the default PrivateProInfo.aspx endpoints,
                // with one Base64 decode of the body.
                decoded = Base64.decode(strresult,Base64.DEFAULT)
                signedJson = String(decoded)
                var gson = Gson()
                var systemInfoConfig = gson.fromJson(signedJson, SystemInfoConfig::class.java)
                val puk = RSA.getPublicKeyFromString()
                var checkresult = RSA.verify(puk,systemInfoConfig.content,systemInfoConfig.sign)
                if(!checkresult){
                    return ""
                }
                try {
                    val configVersion = gson.fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                    Log.d("ConfigVersion",systemInfoConfig.content)
                    mutex.lock()
                    val newTicket = configVersion.configTimeTicket.toLongOrNull() ?: 0L
                    val currentTicket = currentConfig?.configTimeTicket?.toLongOrNull() ?: 0L
                    if(newTicket > currentTicket){
                        currentConfig = configVersion

                        try {
                            val preferences = UIContent?.getSharedPreferences("", Context.MODE_PRIVATE)
                            var editor: SharedPreferences.Editor?=null
                            if(preferences != null){
                                editor = preferences.edit()
                            }
                            editor?.putString("VPNConfig",systemInfoConfig.content)
                            var lowercaseUrl = url.lowercase(Locale.getDefault())
                            // As in the branch above, the host is recorded only for URLs
                            // containing privateproinfo.aspx and only when the ticket was higher.
                            if (lowercaseUrl.indexOf("privateproinfo.aspx") > -1) {
                                var parsedUrl = URL(url)
                                var hostname = parsedUrl.host
                                activeWebUrl = hostname
                                editor?.putString("ActiveWebUrl",activeWebUrl)
                            }
                            editor?.commit()
                        }catch (exp:Exception){

                        }

                    }
                }catch (exp:Exception){
                    return ""
                }finally {
                    try {
                        mutex.unlock()
                    }catch (exp:Exception){

                    }
                }
            }catch (ex:Exception){
                return ""
            }
            // Verified JSON is returned even when its ticket was not higher and the config was
            // kept.
            return signedJson
        }
    }
    fun startDownload(url: String) {
        // Fire-and-forget: the returned string is not used here, so results reach the rest of the
        // app only through currentConfig and the stored preferences.
        GlobalScope.launch(Dispatchers.Default) { asyncDownload(url) }
    }
    override fun onStart(intent: Intent?, startid: Int) {
    }
    companion object{
        /**
         * Source of the shared preferences for both loading and storing the config; while it is
         * null, nothing is read or written and the built-in default is used.
         */
        var UIContent: Activity? = null
        /**
         * Shared stop flag for the loader thread; setting it to true ends the loop within about
         * one sleep interval.
         */
        var stopUpdate = false
        /**
         * Single config shared by the loader and all download coroutines; reads that compare or
         * replace it hold mutex.
         */
        private var currentConfig: ConfigVersion? = null
        /**
         * Reentrant, so the thread that holds it can lock it again without blocking itself.
         */
        private val mutex = ReentrantLock()
        /**
         * Host of the last config URL whose accepted config replaced the current one; it is also
         * kept in preferences.
         */
        var activeWebUrl = ""
        var supportWebUrl = ""
    }
}
