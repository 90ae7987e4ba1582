/*
 * Logs a user in against every login endpoint in the app's configuration at once and reports a
 * single result through a callback. login starts one coroutine per endpoint, and asyncDownload
 * picks a transport by URL prefix: tcp:, udp:, or HTTP otherwise. The HTTP path, and the TCP path
 * through LoginReturn, send device and credential data with an RSA-encrypted copy of the caller's
 * DES key, then try several decodings of the reply. Attempts report their outcome as an ObjectAjax
 * to PreSendComplete, which counts finished endpoints under a lock and forwards one LogonEventArgs
 * to the caller. login must run first, since it stores the callback and sets the endpoint count
 * that PreSendComplete compares against.
 */
package com.github.cytavel

import android.os.StrictMode
import android.util.Base64
import android.util.Log
import com.github.cytavel.utils.RSA
import com.google.gson.Gson
import com.google.gson.stream.JsonWriter
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Scanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class VPNUserLogin {

    //声明全局 登录结果
    companion object {
        /**
         * Shared by all instances; this class declares it but never reads or writes it.
         */
        var currentLoginUserInfo: LoginUserInfo? = null
    }

    /**
     * Number of endpoint attempts that have reported so far, compared with TaskCount to spot the
     * last one; it only grows while no result has been delivered.
     */
    private var FinishTaskCount = 0
    /**
     * Set by login to the number of configured login URLs before any coroutine is launched.
     */
    private var TaskCount = 0
    /**
     * Becomes true once a result has gone to loginComplete; nothing in this class clears it, so
     * after that this instance forwards no further results.
     */
    private var TaskFinished = false
    /**
     * Caller's callback, stored by login; while it is null the ?. call drops results.
     */
    private var loginComplete: ((LogonEventArgs) -> Unit)? = null
    /**
     * Collects endpoint results and decides which one reaches the caller: the first result whose
     * ObjectAjax status is not -4 ends the round at once, and -4 results are held back unless they
     * come last. Example with three URLs: A reports -4 (count 1, held), B reports -10 (count 2,
     * delivered, finished), C is ignored. If all three report -4, the third one is delivered.
     * loginComplete runs inside the lock on a background thread, so a slow callback delays the
     * other endpoints' reports.
     */
    private var PreSendComplete: ((ObjectAjax<LogonEventArgs>) -> Unit)? = {

        synchronized(this) {
            if (!TaskFinished) {
                FinishTaskCount++
                if (TaskCount == FinishTaskCount) {
                    TaskFinished = true
                    if (it.status == -4) {
                        loginComplete?.invoke(it.`object`!!)
                    } else {
                        loginComplete?.invoke(it.`object`!!)

                    }
                } else {
                    // Before the last endpoint, only a status other than -4 ends the round early;
                    // -10 and the 0 used for decoded replies both count as final.
                    if (it.status != -4) {
                        TaskFinished = true
                        loginComplete?.invoke(it.`object`!!)
                    }
                }
            }
        }
    }

    /**
     * Returns without calling logoncallback when no config is found or it lists no login URLs, so
     * a caller must not wait on the callback in that case. Otherwise it returns right away and the
     * result arrives later on a background thread.
     */
    public fun login(
        userid: String,
        password: String,
        byteDesKey: ByteArray,
        version: String,
        appsing: String,
        AppExchangeSign: String,
        LoginType: String,
        deviceid: String,
        apkinfo: String,
        emulator: Boolean,
        logoncallback: ((LogonEventArgs) -> Unit)
    ) {
        loginComplete = logoncallback
        val languagename = Locale.getDefault().language
        val country = Locale.getDefault().country


        val config = VPNConfigService().GetCurrentConfig(appsing)
        if (config == null) {
            return
        }

        if (config.loginUrl == null) {
            return
        }

        if (config.loginUrl.isEmpty()) {
            return
        }

        // Set before launching because a coroutine can finish on another thread before this loop
        // ends, and PreSendComplete needs the full count to recognise the last report.
        TaskCount = config.loginUrl.count()
        for (url in config.loginUrl) {
            // Unconfined runs the coroutine on this thread only until asyncDownload suspends on
            // await; the network work itself runs on Dispatchers.Default, so login does not block.
            GlobalScope.launch(Dispatchers.Unconfined) {
                // A value with no colon is treated as a bare host and gets the https scheme plus
                // the login path; any value with a colon keeps what it has and only gets the path,
                // so tcp: and udp: prefixes survive, and so does a host:port written without a
                // scheme.
                val postUrl = if (url.lowercase(Locale.getDefault()).indexOf(":") < 0) {
                    "https://" + url.trim() + "/API/Login_AD_User.aspx?clientType=Android&Version=1.0"
                } else {
                    url.trim() + "/API/Login_AD_User.aspx?clientType=Android&Version=1.0"
                }
                // The return value is ignored; results travel only through PreSendComplete.
                asyncDownload(
                    userid,
                    password,
                    version,
                    appsing,
                    AppExchangeSign,
                    LoginType,
                    deviceid,
                    android.os.Build.MODEL,
                    apkinfo,
                    byteDesKey,
                    postUrl,
                    languagename,
                    country,
                    emulator
                )
            }
        }
    }


    /**
     * Chooses the transport by URL prefix, ignoring case: tcp: and udp: go to their handlers and
     * anything else goes to download, which itself rejects schemes not starting with HTTP. The
     * handler runs on Dispatchers.Default, and this function suspends until it finishes and
     * returns its string.
     */
    suspend fun asyncDownload(
        UserID: String,
        Password: String,
        version: String,
        appsing: String,
        AppExchangeSign: String,
        LoginType: String,
        deviceid: String,
        devicename: String,
        apkinfo: String,
        byteDesKey: ByteArray,
        url: String,
        languagename: String,
        country: String,
        emulator: Boolean
    ): String = GlobalScope.async(Dispatchers.Default) {
        if (url.startsWith("tcp:", true)) {
            tcpdownload(
                UserID,
                Password,
                version,
                appsing,
                AppExchangeSign,
                LoginType,
                deviceid,
                devicename,
                apkinfo,
                byteDesKey,
                url,
                languagename,
                country,
                emulator
            )
        } else if (url.startsWith("udp:", true)) {
            udpdownload(
                UserID,
                Password,
                version,
                appsing,
                AppExchangeSign,
                LoginType,
                deviceid,
                devicename,
                apkinfo,
                byteDesKey,
                url,
                languagename,
                country,
                emulator
            )
        } else {
            download(
                UserID,
                Password,
                version,
                appsing,
                AppExchangeSign,
                LoginType,
                deviceid,
                devicename,
                apkinfo,
                byteDesKey,
                url,
                languagename,
                country,
                emulator
            )
        }
    }.await()

    fun tcpdownload(
        UserID: String,
        Password: String,
        version: String,
        appsing: String,
        AppExchangeSign: String,
        LoginType: String,
        deviceid: String,
        devicename: String,
        apkinfo: String,
        byteDesKey: ByteArray,
        url: String,
        languagename: String,
        country: String,
        emulator: Boolean
    ): String {
        // The DES key travels only in RSA-encrypted form; line breaks in the encrypted text are
        // removed before it is URL-encoded into the payload.
        val pk = RSA.getPublicKeyFromString()
        val deskey = RSA.encrypt(byteDesKey, pk).replace("\n", "")
        val byteArrayOutputStream = ByteArrayOutputStream()
        // On Android the default charset is UTF-8, so the JSON bytes are UTF-8.
        val jsonWriter =
            JsonWriter(OutputStreamWriter(byteArrayOutputStream, Charset.defaultCharset()))

        jsonWriter.let {
            it.beginObject()
            it.name("UserID").value(UserID)
            it.name("appsing").value(appsing)
            it.name("deviceid").value(deviceid)
            it.name("devicename").value(devicename)
            // Several values are URL-encoded even inside the JSON strings, so the receiver sees
            // percent escapes there; a space in the model name, for example, becomes a plus sign.
            it.name("DeviceManufacturer").value(URLEncoder.encode(android.os.Build.MANUFACTURER))
            it.name("DeviceMode").value(URLEncoder.encode(android.os.Build.MODEL))
            it.name("DeviceSystemVersion").value(URLEncoder.encode(android.os.Build.VERSION.RELEASE))
            it.name("DeviceBrand").value(URLEncoder.encode(android.os.Build.BRAND))
            it.name("apkinfo").value(URLEncoder.encode(apkinfo))
            it.name("ClientType").value("Android_Mobile")
            it.name("Version").value(version)
            it.name("Password").value(URLEncoder.encode(Password))
            it.name("DesKey").value(URLEncoder.encode(deskey))
            it.name("SessionID").value("")
            it.name("LoginType").value(LoginType)
            it.name("Language").value(languagename)
            it.name("country").value(country)
            // Sent as the string true or false, not as a JSON boolean.
            it.name("emulator").value(emulator.toString())
            it.endObject()
            // The writer buffers its output; without flush the byte stream could be empty or cut
            // short when it is read below.
            it.flush()
        }
        // Request format: a fixed first line, then data: followed by URL-safe Base64 of the JSON
        // with no line breaks, so Base64 uses - and _ in place of + and /.
        val str = "adlin\r\ndata:" + Base64.encodeToString(
            byteArrayOutputStream.toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP
        )
        val lowerUrl = url.lowercase(Locale.getDefault())
        val uri = URL(lowerUrl.replace("tcp://", "https://"))
        val socket = Socket()
        val host = uri.host
        val port = uri.port

        try {
            // Receive buffer of 5,120,000 bytes; the send buffer is sized to the exact payload.
            socket.receiveBufferSize = 5120000
            val bytdata = str.toByteArray(StandardCharsets.UTF_8)
            socket.sendBufferSize = bytdata.count()
            // The connect waits at most 1000 ms; no read timeout is set, so reading below blocks
            // until the server closes the connection.
            socket.connect(InetSocketAddress(host, port), 1000)
            socket.getOutputStream().write(bytdata)
            socket.outputStream.flush()
            val `is` = socket.getInputStream()
            val scan = Scanner(`is`)
            var recstring = ""
            // Lines are joined without separators, so a Base64 reply split over several lines
            // becomes one string; reading stops only at end of stream.
            while (scan.hasNextLine()) {
                recstring += scan.nextLine()
            }
            socket.close()
            // An empty reply is reported as -4, which PreSendComplete holds back while other
            // endpoints are still pending.
            if (recstring.isEmpty()) {
                if (!socket.isClosed && socket.isConnected) {
                    socket.close()
                }
                PreSendComplete?.invoke(
                    ObjectAjax(
                        LogonEventArgs("", "协议不正确", -4),
                        "", -4
                    )
                )
                return ""
            } else {
                if (!socket.isClosed && socket.isConnected) {
                    socket.close()
                }
                // Decoding and reporting happen in LoginReturn, which returns an empty string in
                // every case.
                return LoginReturn(recstring, byteDesKey, AppExchangeSign)
            }
        } catch (e: Exception) {
            // Any failure here, such as a bad URL, a missing port, a connect timeout or an I/O
            // error, is reported as -4, so this endpoint still counts toward TaskCount.
            if (!socket.isClosed && socket.isConnected) {
                socket.close()
            }
            PreSendComplete?.invoke(
                ObjectAjax(
                    LogonEventArgs("", "不支持非http协议", -4),
                    "", -4
                )
            )
            return ""
        }
    }

    /**
     * Sends one UTF-8 datagram to Host and port and waits up to 10 seconds for one reply. It
     * returns the reply decoded with the default charset, or an empty string on timeout, on any
     * I/O error, or on an empty packet.
     */
    fun sendUDP(messageStr: String, Host: String, port: Int): String {
        // Lifts the thread's StrictMode restrictions so the blocking network calls below do not
        // throw on the main thread; the lifted policy stays on this thread afterwards.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            socket.broadcast = true
            val bytes = messageStr.toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(Host), port))
            socket.broadcast = true
            // Buffer of 1,024,000 bytes; receive cuts a longer datagram to that size.
            val buf = ByteArray(1024000)
            val packet = DatagramPacket(buf, 1024000)
            // The SocketTimeoutException raised after 10 seconds is an IOException, so it lands in
            // the catch and yields an empty string.
            socket.soTimeout = 10000
            socket.receive(packet)
            if (packet.length > 0) {
                // 只取实际收到的字节
                return String(packet.data, 0, packet.length, Charset.defaultCharset())
            }
        } catch (e: IOException) {
        } finally {
            socket?.close()
        }
        return ""
    }

    /**
     * Binds local port 2345 and waits up to 10 seconds for one datagram; a bind failure, such as
     * the port being in use, or a timeout is printed and swallowed.
     */
    fun ReceiveUDP(): String {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket(2345)
            socket.broadcast = true
            val buf = ByteArray(1024000)
            val packet = DatagramPacket(buf, 1024000)
            socket.soTimeout = 10000
            socket.receive(packet)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            socket?.close()
        }
        return ""
    }

    /**
     * Reports -4 at once without any network traffic; the call still counts as one finished
     * endpoint, so a round that includes a udp: URL can still reach TaskCount.
     */
    fun udpdownload(
        UserID: String,
        Password: String,
        version: String,
        appsing: String,
        AppExchangeSign: String,
        LoginType: String,
        deviceid: String,
        devicename: String,
        apkinfo: String,
        byteDesKey: ByteArray,
        url: String,
        languagename: String,
        country: String,
        emulator: Boolean
    ): String {


        val objectAjax =
            ObjectAjax(LogonEventArgs("", "协议不正确", -4), "", -4)
        PreSendComplete?.invoke(objectAjax)
        return ""
    }


    /**
     * Posts a form-encoded login request, reads the whole reply, then tries in order: Base64 of
     * JSON, AES keyed by the first 16 characters of AppExchangeSign, AES with a fixed key, and a
     * final fixed-key AES whose failure ends in the outer catch. Each outcome is reported through
     * PreSendComplete, and the returned string is always empty.
     */
    fun download(
        UserID: String,
        Password: String,
        version: String,
        appsing: String,
        AppExchangeSign: String,
        LoginType: String,
        deviceid: String,
        devicename: String,
        apkinfo: String,
        byteDesKey: ByteArray,
        url: String,
        languagename: String,
        country: String,
        emulator: Boolean
    ): String {

        var recString = ""
        var reader: BufferedReader? = null
        var isr: InputStreamReader? = null
        var iStream: InputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val pk = RSA.getPublicKeyFromString()
            val deskey = RSA.encrypt(byteDesKey, pk).replace("\n", "")
            // The check ignores case, so both http and https pass; any other scheme is reported as
            // -4.
            if (url.uppercase(Locale.getDefault())
                    .startsWith("HTTP")
            ) {//如果是http协议，处理http方式请求
                try {
                    connection = URL(url).openConnection() as HttpURLConnection
                    // A desktop browser user agent string is sent in place of the default one.
                    val user_agent =
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
                    connection.setRequestProperty("User-Agent", user_agent)
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("charset", "utf-8")
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                    )
                    // Unlike the TCP JSON, version and LoginType are appended without URL
                    // encoding, so they must not contain & or =. The emulator flag and apkinfo are
                    // not sent on this path.
                    var sb = StringBuilder()
                    sb.append("UserID=${URLEncoder.encode(UserID)}")
                    sb.append("&appsing=${URLEncoder.encode(appsing)}")
                    sb.append("&deviceid=${URLEncoder.encode(deviceid)}")
                    sb.append("&devicename=${URLEncoder.encode(devicename)}")
                    sb.append("&DeviceManufacturer=${URLEncoder.encode(android.os.Build.MANUFACTURER)}")
                    sb.append("&DeviceMode=${URLEncoder.encode(android.os.Build.MODEL)}")
                    sb.append("&DeviceSystemVersion=${URLEncoder.encode(android.os.Build.VERSION.RELEASE)}")
                    sb.append("&DeviceBrand=${URLEncoder.encode(android.os.Build.BRAND)}")
                    sb.append("&clienttype=Android_Mobile")
                    sb.append("&version=${version}")
                    sb.append("&LoginType=${LoginType}")
                    sb.append("&Password=${URLEncoder.encode(Password)}")
                    sb.append("&DesKey=${URLEncoder.encode(deskey)}")
                    sb.append("&Language=${URLEncoder.encode(languagename)}")
                    sb.append("&Country=${URLEncoder.encode(country)}")
                    // The length header below is taken from the UTF-8 byte count, not the
                    // character count.
                    val postData = sb.toString().toByteArray(Charsets.UTF_8)
                    connection.setRequestProperty("Content-lenght", postData.count().toString())
                    // Only the connect phase is limited to 1000 ms; with no read timeout, a server
                    // that accepts but never answers blocks this thread.
                    connection.connectTimeout = 1000//设置连接超时时间
                    try {
                        // Getting the output stream opens the connection, so a connect failure or
                        // timeout lands in this catch and is reported as -4 with an empty message.
                        val outputStream = connection.outputStream
                        val wr = DataOutputStream(outputStream)
                        wr.write(postData)
                        wr.flush()
                    } catch (ex: Exception) {
                        Log.d("Login_Error", url + ":" + "4444444" + ":" + ex.message)
                        PreSendComplete?.invoke(
                            ObjectAjax(
                                LogonEventArgs("", "", -4), "", -4
                            )
                        )
                        if (connection != null)
                            connection.disconnect()
                        return ""
                    }

                    // Reading the input stream completes the request; an HTTP error status makes
                    // it throw, and the outer catch reports that as -4 with the URL as message.
                    iStream = connection.inputStream
                    isr = InputStreamReader(iStream)
                    reader = BufferedReader(isr)
                    val resultBuffer = StringBuffer()
                    var tempLine: String? = null
                    // Lines are joined without separators, so a wrapped Base64 reply becomes one
                    // string.
                    do {
                        tempLine = reader.readLine()
                        if (tempLine != null) {//当前不为尾行
                            resultBuffer.append(tempLine)//添加到请求结果文本末尾
                        }
                    } while (tempLine != null)

                    isr.close()
                    reader.close()
                    iStream.close()
                    connection.disconnect()
                    recString = resultBuffer.toString()
                } catch (ex: Exception) {
                    Log.d("Login_Error", url + "22222" + ":" + ex.message)
                    PreSendComplete?.invoke(ObjectAjax(LogonEventArgs("", url + ":", -4), "", -4))

                    isr?.close()
                    reader?.close()
                    iStream?.close()
                    connection?.disconnect()
                    return ""
                }

            } else {//如果不是http协议，回调错误
                PreSendComplete?.invoke(
                    ObjectAjax(
                        LogonEventArgs("", "不支持非http协议", -4),
                        "", -4
                    )
                )
                return ""
            }


            try {

                //如果返回字符串是JSON，直接反序列化为对象
                try {
                    // First attempt: the reply read as plain Base64 of JSON. A decode or JSON
                    // error is swallowed and the next attempt runs; empty decoded text makes Gson
                    // return null, which also moves on.
                    val str = String(Base64.decode(recString, Base64.DEFAULT), Charsets.UTF_8)

                    val userInfo: LoginUserInfo?
                    val gson = Gson()
                    userInfo = gson.fromJson(str, LoginUserInfo::class.java)

                    if (userInfo != null) {

                        // Any parsed object is reported with ObjectAjax status 0 even when
                        // userInfo.status signals an error, so PreSendComplete treats it as final;
                        // the later success branches do the same.
                        PreSendComplete?.invoke(
                            ObjectAjax(LogonEventArgs("", userInfo.error, userInfo.status, userInfo), userInfo.error, 0)
                        )

                        return ""
                    }
                } catch (ex: java.lang.Exception) {

                }


                // 解密失败时跳过固定密钥的尝试，直接走最后的解密
                var aesDecryptFailed = false
                //先直接AES解密
                try {
                    // Second attempt: AES keyed by the first 16 characters of AppExchangeSign
                    // together with byteDesKey. If AppExchangeSign is shorter than 16 characters,
                    // substring throws and this counts as a failed decryption.
                    val userInfo = Gson().fromJson(
                        RSA.decryptAES(
                            Base64.decode(recString, Base64.DEFAULT),
                            AppExchangeSign.substring(0, 16), byteDesKey
                        ),
                        LoginUserInfo::class.java
                    )
                    if (userInfo != null) {

                        // A reply with no servers list, or an empty one, is reported as -10; since
                        // that is not -4, it ends the round even if another endpoint could still
                        // answer.
                        if (userInfo.servers == null) {
                            Log.d("ADVLogin_AesKeys_By", "Server is null");
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    LogonEventArgs("", "登录结果对象为空", -10),
                                    "登录结果对象为空", -10
                                )
                            )
                        } else if (userInfo.servers.size == 0) {
                            Log.d("ADVLogin_AesKeys_By", "Server is null");
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    LogonEventArgs("", "登录结果对象为空", -10),
                                    "登录结果对象为空", -10
                                )
                            )
                        } else {
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    LogonEventArgs(
                                        "",
                                        if (userInfo.error == null) "" else userInfo.error,
                                        userInfo.status, userInfo
                                    ),
                                    if (userInfo.error == null) "" else userInfo.error, 0
                                )
                            )
                        }
                        return ""
                    }
                } catch (ex: java.lang.Exception) {
                    aesDecryptFailed = true
                }

                // Reached when the second attempt threw nothing but produced a null object; when
                // the decryption threw, control skips straight to the final attempt.
                if (!aesDecryptFailed) {
                    try {
                        // Third attempt: the same AES call with a fixed key string in place of
                        // AppExchangeSign.
                        val userInfo = Gson().fromJson(
                            RSA.decryptAES(
                                Base64.decode(recString, Base64.DEFAULT),
                                "AES_KEY_PLACEHOLDER", byteDesKey
                            ),
                            LoginUserInfo::class.java
                        )
                        if (userInfo != null) {

                            if (userInfo.servers == null) {
                                Log.d("ADVLogin_AesKeys_By", "Server is null");
                                PreSendComplete?.invoke(
                                    ObjectAjax(
                                        LogonEventArgs("", "登录结果对象为空", -10),
                                        "登录结果对象为空", -10
                                    )
                                )
                            } else if (userInfo.servers.size == 0) {
                                Log.d("ADVLogin_AesKeys_By", "Server is null");
                                PreSendComplete?.invoke(
                                    ObjectAjax(
                                        LogonEventArgs("", "登录结果对象为空", -10),
                                        "登录结果对象为空", -10
                                    )
                                )
                            } else {
                                PreSendComplete?.invoke(
                                    ObjectAjax(
                                        LogonEventArgs(
                                            "",
                                            if (userInfo.error == null) "" else userInfo.error,
                                            userInfo.status, userInfo
                                        ),
                                        if (userInfo.error == null) "" else userInfo.error, 0
                                    )
                                )
                            }
                        } else {
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    LogonEventArgs("", "登录结果对象为空", -10),
                                    "登录结果对象为空", -10
                                )
                            )
                        }
                        return ""
                    } catch (ex: java.lang.Exception) {
                        // A failure here is reported as -10 with the exception text; the inner try
                        // guards only the callback, and if the callback throws, control continues
                        // to the final attempt.
                        try {
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    LogonEventArgs("", ex.message ?: ex.toString(), -10),
                                    ex.message ?: ex.toString(), -10
                                )
                            )
                            return ""
                        } catch (ex2: java.lang.Exception) {
                        }
                    }
                }

                // Final attempt, reached after the second attempt threw: fixed-key AES with no
                // catch of its own, so a failure is reported as -4 by the outer handler.
                val decrypted =
                    RSA.decryptAES(
                        Base64.decode(recString, Base64.DEFAULT),
                        "AES_KEY_PLACEHOLDER", byteDesKey
                    )

                val userInfo = Gson().fromJson(decrypted, LoginUserInfo::class.java)
                if (userInfo != null) {

                    if (userInfo.servers == null) {
                        Log.d("ADVLogin_AesKeys_By", "Server is null");
                        PreSendComplete?.invoke(
                            ObjectAjax(
                                LogonEventArgs("", "登录结果对象为空", -10),
                                "登录结果对象为空", -10
                            )
                        )
                    } else if (userInfo.servers.size == 0) {
                        Log.d("ADVLogin_AesKeys_By", "Server is null");
                        PreSendComplete?.invoke(
                            ObjectAjax(
                                LogonEventArgs("", "登录结果对象为空", -10),
                                "登录结果对象为空", -10
                            )
                        )
                    } else {
                        PreSendComplete?.invoke(
                            ObjectAjax(
                                LogonEventArgs(
                                    "",
                                    if (userInfo.error == null) "" else userInfo.error,
                                    userInfo.status, userInfo
                                ),
                                if (userInfo.error == null) "" else userInfo.error, 0
                            )
                        )
                    }
                } else {
                    PreSendComplete?.invoke(
                        ObjectAjax(
                            LogonEventArgs("", "登录结果对象为空", -10),
                            "登录结果对象为空", -10
                        )
                    )
                }

            } catch (e: Exception) {
                // Any error in decoding, including a Base64 error, is reported as -4 with the
                // exception text.
                PreSendComplete?.invoke(
                    ObjectAjax(
                        LogonEventArgs("", e.message ?: e.toString(), -4),
                        e.message ?: e.toString(), -4
                    )
                )
            }


        } finally {

            // Runs on every exit, including the early returns above.
            isr?.close()
            reader?.close()
            iStream?.close()
            connection?.disconnect()

        }
        return ""

    }

    /**
     * Decodes a TCP reply and reports it through PreSendComplete. It tries Base64 text that looks
     * like a JSON object, then AES with a first fixed key, then AES keyed by the first 16
     * characters of AppExchangeSign when the fixed-key text parses to null, then AES with a second
     * fixed key. Returns an empty string in every case.
     */
    fun LoginReturn(
        data: String,
        byteDesKey: ByteArray,
        AppExchangeSign: String
    ): String {

        try {
            try {
                val str = String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)
                // Only text that starts with { and ends with } is parsed; anything else, including
                // a Base64 decode error, falls through to the AES attempts.
                if (str.startsWith("{") && str.endsWith("}")) {
                    //如果返回字符串的解码为json对象，反序列化json
                    val userInfo = Gson().fromJson(
                        str,
                        LoginUserInfo::class.java
                    )

                    if (userInfo != null) {
                        // Reported with ObjectAjax status 0, so PreSendComplete forwards it at
                        // once whatever userInfo.status holds.
                        PreSendComplete?.invoke(
                            ObjectAjax(
                                LogonEventArgs(
                                    "",
                                    userInfo.error,
                                    userInfo.status,
                                    userInfo
                                ), userInfo.error, 0
                            )
                        )
                        return ""
                    }
                }
            } catch (ex: java.lang.Exception) {

            }

            //密匙base64
            val desKeyBase64 = Base64.encodeToString(byteDesKey, Base64.DEFAULT)

            //先直接用deskey进行AES解密，如是将json进行反序列化为对象
            try {
                // AES with a fixed key and byteDesKey; if the result is not braced JSON, nothing
                // is reported here and the last attempt below runs.
                val decrypted = RSA.decryptAES(
                    Base64.decode(data, Base64.DEFAULT),
                    "AES_KEY_PLACEHOLDER_24", byteDesKey
                )

                if (decrypted.startsWith("{") && decrypted.endsWith("}")) {
                    val userInfo = Gson().fromJson(
                        decrypted,
                        LoginUserInfo::class.java
                    )
                    if (userInfo != null) {

                        // A missing or empty servers list is reported as -10, which ends the round
                        // like any status other than -4.
                        if (userInfo.servers == null) {
                            Log.d("ADVLogin_AesKeys_By", "Server is null");
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    LogonEventArgs("", "登录结果对象为空", -10),
                                    "登录结果对象为空", -10
                                )
                            )
                        } else if (userInfo.servers.size == 0) {
                            Log.d("ADVLogin_AesKeys_By", "Server is null");
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    LogonEventArgs("", "登录结果对象为空", -10),
                                    "登录结果对象为空", -10
                                )
                            )
                        } else {
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    LogonEventArgs(
                                        "",
                                        if (userInfo.error == null) "" else userInfo.error,
                                        userInfo.status, userInfo
                                    ),
                                    if (userInfo.error == null) "" else userInfo.error, 0
                                )
                            )
                        }
                        return ""
                    } else {

                        // Runs when the braced fixed-key text parses to null; it retries with the
                        // first 16 characters of AppExchangeSign as the key.
                        try {
                            val decryptedBySign =
                                RSA.decryptAES(
                                    Base64.decode(data, Base64.DEFAULT),
                                    AppExchangeSign.substring(0, 16), byteDesKey
                                )

                            val userInfo = Gson().fromJson(
                                decryptedBySign,
                                LoginUserInfo::class.java
                            );
                            if (userInfo != null) {
                                PreSendComplete?.invoke(
                                    ObjectAjax(
                                        LogonEventArgs(
                                            "",
                                            if (userInfo.error == null) "" else userInfo.error,
                                            userInfo.status, userInfo
                                        ),
                                        if (userInfo.error == null) "" else userInfo.error, 0
                                    )
                                )
                                return ""
                            } else {
                                PreSendComplete?.invoke(
                                    ObjectAjax(
                                        LogonEventArgs("", "登录结果对象为空", -10),
                                        "登录结果对象为空", -10
                                    )
                                )
                            }
                        } catch (ex: java.lang.Exception) {
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    LogonEventArgs("", ex.message ?: ex.toString(), -4),
                                    ex.message ?: ex.toString(), -4
                                )
                            )
                        }
                    }
                }
            } catch (ex: java.lang.Exception) {

            }

            // Last attempt, with a second fixed key. A result that is not braced, or that parses
            // to null, is reported as -4, and a decryption error goes to the catch below and is
            // also reported as -4.
            val decrypted = RSA.decryptAES(
                Base64.decode(data, Base64.DEFAULT),
                "AES_KEY_PLACEHOLDER", byteDesKey
            )
            val userInfo = if (decrypted.startsWith("{") && decrypted.endsWith("}")) {
                Gson().fromJson(decrypted, LoginUserInfo::class.java)
            } else {
                null
            }
            if (userInfo != null) {
                PreSendComplete?.invoke(
                    ObjectAjax(
                        LogonEventArgs(
                            "",
                            if (userInfo.error == null) "" else userInfo.error,
                            userInfo.status, userInfo
                        ),
                        if (userInfo.error == null) "" else userInfo.error, 0
                    )
                )
            } else {
                PreSendComplete?.invoke(
                    ObjectAjax(
                        LogonEventArgs("", "登录结果对象为空", -4),
                        "登录结果对象为空",
                        -4
                    )
                )
            }
        } catch (e: Exception) {
            PreSendComplete?.invoke(
                ObjectAjax(
                    LogonEventArgs("", e.message ?: e.toString(), -4),
                    e.message ?: e.toString(), -4
                )
            )
        }
        return ""
    }
}
