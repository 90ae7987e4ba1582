/*
 * Races one login request against every server address in the current VPN config and reports a
 * single outcome to the caller. login starts one coroutine per address. asyncDownload routes each
 * address by scheme to tcpdownload, udpdownload or download, which send the credentials with an
 * RSA-encrypted copy of the caller's key and then parse the reply. Every attempt ends by invoking
 * PreSendComplete, which counts finished attempts under a lock and calls the login callback once.
 * login sets TaskCount before it launches anything, so an early reply cannot be compared against a
 * stale count.
 */
package com.github.cytavel

import android.annotation.SuppressLint
import android.os.Build
import android.util.Base64
import android.util.Log
import com.github.cytavel.utils.RSA
import com.google.gson.Gson
import com.google.gson.stream.JsonWriter
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Scanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class RefreshServer {
    /**
     * Number of attempts started by login; PreSendComplete compares it with FinishTaskCount to
     * detect that every attempt has reported.
     */
    private var TaskCount = 0
    private var FinishTaskCount = 0
    /**
     * Set when the callback has fired; results arriving afterwards are ignored.
     */
    private var TaskFinished = false
    /**
     * Caller's callback stored by login and invoked at most once per completed race.
     */
    private var loginComplete: ((returninfo: LogonEventArgs) -> Unit)? = null
    private var PreSendComplete: ((result: ObjectAjax<LogonEventArgs>) -> Unit)? = null
    //获取刷新服务器列表


    init {
        // Sole funnel for attempt results: a result with status -4 counts as a failure, and any
        // other status ends the race at once. With three addresses where the first two fail, the
        // counts go 1 and 2 with no call, and the third result (count 3 == TaskCount) is forwarded
        // whatever its status. If the second result succeeds, it is forwarded at count 2 and the
        // third is dropped.
        PreSendComplete = {
            synchronized(this) {
                if (!TaskFinished) {
                    FinishTaskCount++;
                    if (TaskCount == FinishTaskCount) {
                        TaskFinished = true;
                        if (it.status == -4) {
                            // Every result built in this class passes a non-null LogonEventArgs,
                            // so the !! does not throw for them.
                            loginComplete?.invoke(it.`object`!!)
                        } else {
                            loginComplete?.invoke(it.`object`!!)
                        }
                    } else if (it.status != -4) {
                        TaskFinished = true;
                        loginComplete?.invoke(it.`object`!!)
                    }
                }
            }
        }
    }

    /**
     * IV is a Base64 key string that each attempt receives as byteDesKey. If the config has no
     * login URLs, TaskCount is 0, nothing launches and the callback is never called; the !! throws
     * when no config is returned.
     */
    fun login(userid: String, password: String, IV: String, version: String, appsing: String, deviceid: String, logoncallback: (returninfo: LogonEventArgs) -> Unit) {
        loginComplete = logoncallback
        val config = VPNConfigService().GetCurrentConfig("")!!
        TaskCount = config.loginUrl.size
        for (url in config.loginUrl) {
            GlobalScope.launch {
                val lowurl = url.lowercase(Locale.getDefault())
                // The lowercased copy is used only to find a scheme separator, while the trimmed
                // original builds the request URL.
                val colonIndex = lowurl.indexOf(":")
                var posturl: String
                if (colonIndex < 0) {
                    posturl = "https://" + url.trim() + "/API/ReFreshServer.aspx?clientType=Android&Version=1.0"
                    asyncDownload(userid, password, version, appsing, deviceid, Build.MODEL, IV, posturl)
                } else {
                    posturl = url.trim() + "/API/ReFreshServer.aspx?clientType=Android&Version=1.0"
                    asyncDownload(userid, password, version, appsing, deviceid, Build.MODEL, IV, posturl)
                }

            }
        }
    }


    /**
     * Suspends until the routed attempt finishes. The real outcome travels through
     * PreSendComplete, and every path shown returns an empty string.
     */
    suspend fun asyncDownload(
        UserID: String,
        Password: String,
        version: String,
        appsing: String,
        deviceid: String,
        devicename: String,
        byteDesKey: String,
        url: String
    ): String {
        return GlobalScope.async(Dispatchers.Default) {
            // Logs the start time in UTC to microsecond precision, so the overlapping attempts can
            // be ordered in the log.
            Log.d("launch", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC).format(Instant.now()))
            Log.d("launch", url)
            // Scheme checks ignore case, so TCP: and tcp: both take the socket path.
            if (url.startsWith("tcp:", true)) {
                tcpdownload(UserID, Password, version, appsing, deviceid, devicename, byteDesKey, url)
            } else if (url.startsWith("udp:", true)) {
                udpdownload(UserID, Password, version, appsing, deviceid, devicename, byteDesKey, url)
            } else {
                download(UserID, Password, version, appsing, deviceid, devicename, byteDesKey, url)
            }


        }.await()
    }

    /**
     * Sends the login as URL-safe Base64 JSON behind a reser/data: preamble over a raw socket. It
     * reads until the server closes the stream and hands the text to LoginReturn. Every connect,
     * send or parse failure is reported with status -4.
     */
    @SuppressLint("WrongConstant")
    fun tcpdownload(
        UserID: String,
        Password: String,
        version: String,
        appsing: String,
        deviceid: String,
        devicename: String,
        byteDesKey: String,
        url: String
    ): String {
        var error = ""
        var result = ""
        var status = 0
        var keyStr: String?
        val pubkey = RSA.getPublicKeyFromString()
        // The caller's key is decoded, encrypted with the public key from RSA, and stripped of
        // newlines so it fits in one field.
        val desKeyByte = Base64.decode(byteDesKey, Base64.DEFAULT)
        val desKey = RSA.encrypt(desKeyByte, pubkey)
        keyStr = desKey.replace("\n", "")
        val byteArrayOutputStream = ByteArrayOutputStream()
        val osw = OutputStreamWriter(byteArrayOutputStream, Charset.defaultCharset())
        val jw: JsonWriter = JsonWriter(osw)
        jw.beginObject()
        jw.name("UserID").value(UserID)
        jw.name("appsing").value(appsing)
        jw.name("deviceid").value(deviceid)
        jw.name("devicename").value(devicename)
        // Device fields and secrets are URL-encoded inside the JSON, as in the form body that
        // download builds.
        jw.name("DeviceManufacturer").value(URLEncoder.encode(Build.MANUFACTURER))
        jw.name("DeviceMode").value(URLEncoder.encode(Build.MODEL))
        jw.name("DeviceSystemVersion").value(URLEncoder.encode(Build.VERSION.RELEASE))
        jw.name("DeviceBrand").value(URLEncoder.encode(Build.BRAND))
        jw.name("ClientType").value("Android_Mobile")
        jw.name("Version").value(version)
        jw.name("Password").value(URLEncoder.encode(Password))
        jw.name("DesKey").value(URLEncoder.encode(keyStr))
        jw.name("SessionID").value("")
        jw.name("LoginType").value("")
        jw.endObject()
        jw.flush()
        // URL_SAFE with NO_WRAP yields a single line without + or /, so the payload cannot break
        // the line-based preamble.
        var sendstr = "reser\r\ndata:" + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // URL cannot parse tcp://, so host and port are read from an https form of it
        val serverurl = URL(url.lowercase(Locale.getDefault()).replace("tcp://", "https://"))
        var tcp = Socket()
        var tcphost = serverurl.getHost();
        var tcpport = serverurl.getPort();
        var ex: Exception? = null
        var sendbytes = ByteArray(0)
        try {
            tcp.receiveBufferSize = 512000
            sendbytes = sendstr.toByteArray(charset = StandardCharsets.UTF_8)
            tcp.sendBufferSize = sendbytes.size
            // Connect gives up after 1000 ms; the error skips the send and falls through to the
            // final -4 report.
            tcp.connect(InetSocketAddress(tcphost, tcpport), 1000);
        } catch (exe: Exception) {
            ex = exe
        }

        if (ex == null) {
            val sb = StringBuilder();
            try {
                tcp.getOutputStream().write(sendbytes)
                tcp.getOutputStream().flush()
                val recivestream = tcp.getInputStream()
                val datas = Scanner(recivestream)
                // Lines are joined without separators, so a Base64 reply split over several lines
                // is rebuilt whole. The loop ends only when the server closes its side.
                while (datas.hasNextLine()) {
                    sb.append(datas.nextLine());
                    Log.d("ADV", sb.toString())
                }

                tcp.close()
                result = sb.toString()
                // A connection that closes without sending anything is reported as a failure and
                // returns before LoginReturn.
                if (result.length == 0) {
                    error = "协议不正确";
                    status = -4;
                    if (!tcp.isClosed) {
                        tcp.close()
                    }
                    PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", error, status, null), "", -4));
                    return ""
                }
            } catch (exe: Exception) {
                ex = exe
            }
            if (ex == null) {
                try {
                    if (!tcp.isClosed) {
                        tcp.close()
                    }

                    val desKeyBytes = Base64.decode(byteDesKey, Base64.DEFAULT)
                    // The key is decoded again as raw bytes for the decryption fallback in
                    // LoginReturn.
                    return LoginReturn(result, desKeyBytes)
                } catch (exex: Exception) {
                    ex = exex
                }
            }
        }
        // Reached only when one of the steps above stored an exception; the socket is closed
        // before the failure is reported.
        Log.d("ADV", "16:" + ex.toString())
        if (!tcp.isClosed) {
            tcp.close()
        }
        PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", "不支持非http协议", -4, null), "", -4));
        return ""

    }

    /**
     * UDP addresses are not attempted: the failure is reported immediately, so the race still
     * counts this address as finished.
     */
    @SuppressLint("WrongConstant")


    fun udpdownload(
        UserID: String,
        Password: String,
        version: String,
        appsing: String,
        deviceid: String,
        devicename: String,
        byteDesKey: String,
        url: String
    ): String {
        PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", "不支持非http协议", -4, null), "", -4));
        return ""

    }


    /**
     * Posts the login as a URL-encoded form over HTTP(S) and reads the whole reply as one string.
     * It then tries two decodings, plain Base64 JSON first and AES-encrypted Base64 second. Every
     * early exit reports status -4 with the URL in the message, so the caller can tell which
     * server failed.
     */
    fun download(UserID: String, Password: String, version: String, appsing: String, deviceid: String, devicename: String, byteDesKey: String, url: String): String {
        var urlConnection: HttpURLConnection? = null
        val res = StringBuffer()
        var inputStream: InputStream? = null
        var streamReader: InputStreamReader? = null
        var reader: BufferedReader? = null
        // 1、获得公钥，对deskey进行加密
        val pubkey = RSA.getPublicKeyFromString()
        val desKeyByte = Base64.decode(byteDesKey, Base64.DEFAULT)
        var desKey = RSA.encrypt(desKeyByte, pubkey)
        desKey = desKey.replace("\n", "")

        if (!url.uppercase(Locale.getDefault()).startsWith("HTTP")) {
            PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", "不支持非http协议", -4, null), "", -4));
            return ""
        }

        // 准备请求msg
        try {
            urlConnection = URL(url).openConnection() as HttpURLConnection

            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36")
            urlConnection.requestMethod = "POST"
            urlConnection.doOutput = true
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            var param = "UserID=" + URLEncoder.encode(UserID)
            param += "&appsing=" + URLEncoder.encode(appsing)
            param += "&deviceid=" + URLEncoder.encode(deviceid)
            param += "&devicename=" + URLEncoder.encode(devicename)
            param += "&DeviceManufacturer=" + URLEncoder.encode(Build.MANUFACTURER)
            param += "&DeviceMode=" + URLEncoder.encode(Build.MODEL)
            param += "&DeviceSystemVersion=" + URLEncoder.encode(Build.VERSION.RELEASE)
            param += "&DeviceBrand=" + URLEncoder.encode(Build.BRAND)
            param += "&clienttype=Android_Mobile";
            // Unlike the other fields, version is appended without URL encoding.
            param += "&version=" + version
            param += "&Password=" + URLEncoder.encode(Password)
            param += "&DesKey=" + URLEncoder.encode(desKey)
            val bytes = param.toByteArray()
            urlConnection.setRequestProperty("Content-lenght", bytes.size.toString())
            // Limits only the connect phase, to 2000 ms; reading the reply has no timeout set
            // here.
            urlConnection.connectTimeout = 1000 * 2
            try {
                val outStream: OutputStream = urlConnection.getOutputStream()
                val data = DataOutputStream(outStream)
                data.write(bytes)
                data.flush()

            } catch (exp: Exception) {
                PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", url + ":" + (exp.message ?: exp.toString()), -4, null), "", -4))
                return ""
            }
            // For HTTP error statuses, HttpURLConnection throws when the body stream is requested,
            // which lands in the outer catch.
            inputStream = urlConnection.inputStream
            streamReader = InputStreamReader(inputStream)
            reader = BufferedReader(streamReader)
            var tempLine: String?
            do {
                tempLine = reader.readLine()
                if (tempLine != null) res.append(tempLine)
            } while (tempLine != null)
        } catch (ex: Exception) {
            PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", url + ":" + (ex.message ?: ex.toString()), -4, null), "", -4))
            return ""
        } finally {
            streamReader?.close()
            reader?.close()
            inputStream?.close()
            urlConnection?.disconnect()
        }
        var result = res.toString()
        try {
            // First attempt treats the reply as Base64 of plain UTF-8 JSON. A decode or JSON
            // syntax error falls through to the encrypted attempt.
            val bytevalue = Base64.decode(result, Base64.DEFAULT)
            var jsonr = String(bytevalue, Charsets.UTF_8)
            var loginres = Gson().fromJson(jsonr, LoginUserInfo::class.java)
            if (loginres != null) {
                // Passing 0 rather than -4 marks the attempt as answered, so PreSendComplete
                // forwards it at once, even when loginres.status reports a rejected login.
                PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", loginres.error, loginres.status, loginres), loginres.error, 0))
                return ""
            }
        } catch (exb: java.lang.Exception) {
            // not plain Base64 JSON; try the encrypted form below
        }
        try {
            val bytevalue = Base64.decode(result, Base64.DEFAULT)
            val desbyte = Base64.decode(byteDesKey, Base64.DEFAULT)
            // Second attempt decrypts the decoded reply with RSA.decryptAES, using the caller's
            // raw key bytes as the last argument.
            var jsonr = RSA.decryptAES(bytevalue, "AES_KEY_PLACEHOLDER", desbyte)
            var loginres = Gson().fromJson(jsonr, LoginUserInfo::class.java)
            if (loginres != null) {
                PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", loginres.error ?: "", loginres.status, loginres), loginres.error ?: "", 0))
            } else {
                // Gson returns null for empty input, which is reported as a failure instead of
                // being forwarded as an answer.
                PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", "登录结果对象为空", -4, null), "登录结果对象为空", -4))
            }
        } catch (exa: java.lang.Exception) {
            Log.d("ADV", "login next:error" + exa.message)
            PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", exa.message ?: exa.toString(), -4, null), exa.message ?: exa.toString(), -4))
        }

        return ""
    }

    /**
     * Applies download's two-stage parse to a reply read from a TCP socket: plain Base64 JSON
     * first, then AES decryption with byteDesKey. It reports through PreSendComplete in the same
     * way, with 0 for a parsed reply and -4 otherwise.
     */
    fun LoginReturn(data: String, byteDesKey: ByteArray): String {
        try {
            val bytevalue = Base64.decode(data, Base64.DEFAULT)
            val jsonr = String(bytevalue, Charsets.UTF_8)
            val loginres = Gson().fromJson(jsonr, LoginUserInfo::class.java)
            if (loginres != null) {
                PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", loginres.error, loginres.status, loginres), loginres.error, 0))
                return ""
            }
        } catch (exb: java.lang.Exception) {
            // not plain Base64 JSON; try the encrypted form below
        }
        Base64.decode(data, Base64.DEFAULT)
        try {
            val bytevalue = Base64.decode(data, Base64.DEFAULT)
            val jsonr = RSA.decryptAES(bytevalue, "AES_KEY_PLACEHOLDER", byteDesKey)
            val loginres = Gson().fromJson(jsonr, LoginUserInfo::class.java)
            if (loginres != null) {
                PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", loginres.error ?: "", loginres.status, loginres), loginres.error ?: "", 0))
            } else {
                PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", "登录结果对象为空", -4, null), "登录结果对象为空", -4))
            }
        } catch (exa: java.lang.Exception) {
            Log.d("ADV", "login next:error" + exa.message)
            PreSendComplete?.invoke(ObjectAjax<LogonEventArgs>(LogonEventArgs("", exa.message ?: exa.toString(), -4, null), exa.message ?: exa.toString(), -4))
        }
        return ""
    }

    companion object {
        var CurrentLoginUserInfo: LoginUserInfo? = null

    }
}
