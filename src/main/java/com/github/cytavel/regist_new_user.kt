/*
 * Registers a new user by sending the same sign-up data to every address in the current config
 * group at once and reporting one result to the caller. Regist starts one coroutine per address,
 * and asyncDownload picks a TCP, UDP or HTTP sender from the address prefix. Every sender reports
 * its outcome through PreSendComplete instead of its return value. PreSendComplete counts the
 * answers under a lock and forwards a single result to the caller's callback. TaskCount must be
 * set before the senders start.
 */
package com.github.cytavel

import android.os.Build
import android.util.Base64
import android.util.Log

import com.google.gson.Gson
import com.google.gson.stream.JsonWriter

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Scanner

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The counters, the finished flag and both callbacks belong to one instance and are shared by all
 * the concurrent senders it starts.
 */
class regist_new_user {

    /**
     * Counts how many senders have reported. It is compared with TaskCount to find the last
     * answer.
     */
    private var FinishTaskCount: Int = 0;
    /**
     * The number of addresses one Regist call sends to, taken from the config's loginUrl list.
     */
    private var TaskCount: Int = 0;

    /**
     * Set once a result has been forwarded. Any later reports are then ignored, so the caller gets
     * at most one answer.
     */
    private var TaskFinished: Boolean = false

    /**
     * The caller's callback, stored by Regist and invoked only from PreSendComplete.
     */
    private var registComplete: ((ObjectAjax<Boolean>) -> Unit)? = null

    /**
     * The collector every sender calls. Keeping this one path means failures also count toward
     * TaskCount.
     */
    private var PreSendComplete: ((ObjectAjax<Boolean>) -> Unit)? = null

    init {

        // Collects the result of every registration address; reports the first non -4 result,
        // or the last result once all addresses have answered
        PreSendComplete = {
            synchronized(this) {
                // Example with three addresses: if the first two report -4, the count goes to 1
                // and then 2 and nothing is sent; if the third also reports -4, the count reaches
                // 3 and that -4 is forwarded. If the second had instead reported status 0, it
                // would be forwarded at once and the third report dropped.
                if (!TaskFinished) {
                    FinishTaskCount++
                    if (TaskCount == FinishTaskCount) {
                        TaskFinished = true
                        if (it.status == -4) {
                            when {
                                registComplete != null -> {
                                    registComplete?.invoke(
                                        ObjectAjax(
                                            it.`object`,
                                            it.message,
                                            status = it.status
                                        )
                                    );
                                }
                            }
                        } else if (registComplete != null) {
                            registComplete?.invoke(
                                ObjectAjax(
                                    it.`object`,
                                    it.message,
                                    status = it.status
                                )
                            )
                        }

                    } else {
                        // Before the last answer, only a status other than -4 ends the wait early.
                        if (it.status != -4) {
                            TaskFinished = true
                            if (registComplete != null) {
                                registComplete?.invoke(
                                    ObjectAjax(
                                        it.`object`,
                                        it.message,
                                        status = it.status
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    fun Regist(
        userid: String,
        password: String,
        GiftCode: String,
        version: String,
        id: String,
        AppSign: String,
        RegistCallBack: (ObjectAjax<Boolean>) -> Unit
    ) {
        // Replaced on every call, so only the most recent caller's callback is notified.
        this.registComplete = RegistCallBack
        val cService = VPNConfigService()

        //获取配置分组
        val oConfig: ConfigVersion? = cService.GetCurrentConfig(AppSign)
        // The !! throws here, on the calling thread, if no config is found, and so before any
        // request is sent. TaskCount is set before the thread starts so the first report already
        // compares against the full count.
        TaskCount = oConfig!!.loginUrl.size
        thread {

            //向每个地址发送注册请求
            oConfig.loginUrl.forEach() {

                // Each address gets its own coroutine on the default dispatcher, so the requests
                // run in parallel and report in any order.
                GlobalScope.launch(Dispatchers.Default) {
                    if (it.lowercase().indexOf(":") < 0) {
                        val smUrl = "https://" + it.trim() + "/API/RegisterNewUser.aspx?clientType=Android&Version=1.0"
                        asyncDownload(userid, password, GiftCode, version, id, getDeviceName(), smUrl)
                    } else {
                        val smUrl = "${it.trim()}/API/RegisterNewUser.aspx?clientType=Android&Version=1.0"
                        asyncDownload(userid, password, GiftCode, version, id, getDeviceName(), smUrl)
                    }
                }
            }
        }
    }

    /**
     * Example: manufacturer "maker" with model "X100" gives "Maker X100", while model "maker X100"
     * already starts with the manufacturer and gives "Maker X100" without repeating it.
     */
    fun getDeviceName(): String {
        val manufacturer: String = Build.MANUFACTURER
        val model: String = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    private fun capitalize(str: String?): String {
        // Null or empty input gives an empty string, so the indexing below always has a first
        // character.
        if (str == null || str.length == 0) {
            return ""
        }
        val first = str[0]
        if (Character.isUpperCase(first)) {
            return str
        }
        return Character.toUpperCase(first).toString() + str.substring(1)
    }


    //region 异步注册
    suspend fun asyncDownload(
        UserID: String,
        Password: String,
        GiftCode: String,
        version: String,
        deviceid: String,
        devicename: String,
        url: String
    ): String =
        GlobalScope.async(Dispatchers.Default) {
            // The prefix test ignores case, so "TCP:" and "tcp:" both take the socket path. Each
            // sender here returns an empty string, so the real result arrives only through
            // PreSendComplete.
            when {
                url.startsWith("tcp:", true) -> tcpdownload(
                    UserID,
                    Password,
                    GiftCode,
                    version,
                    deviceid,
                    devicename,
                    url
                )
                url.startsWith("udp:", true) -> udpdownload(
                    UserID,
                    Password,
                    GiftCode,
                    version,
                    deviceid,
                    devicename,
                    url
                )
                else -> download(UserID, Password, GiftCode, version, deviceid, devicename, url)
            }
        }.await()




    //TCP注册
    fun tcpdownload(
        UserID: String,
        Password: String,
        GiftCode: String,
        version: String,
        deviceid: String,
        devicename: String,
        url: String
    ): String {

        var str = ""
        val baos = ByteArrayOutputStream()
        // The body is JSON written with the platform default charset, then Base64-encoded URL-safe
        // with no line wraps and prefixed with the "rgist" line and "data:".
        val writer = JsonWriter(OutputStreamWriter(baos, Charset.defaultCharset()))
        writer.beginObject()
        writer.name("Password").value(Password)
        writer.name("SurePassword").value(Password)
        writer.name("email").value(UserID)
        writer.name("optradio").value("Level0")
        writer.name("AppSign").value("on")
        writer.name("leag").value("on")
        writer.name("deviceid").value(deviceid)
        writer.name("clienttype").value("Android_Mobile")
        writer.name("version").value(version)
        writer.name("GiftCode").value(GiftCode)
        writer.endObject()
        writer.flush()

        var data = "rgist\r\ndata:" + Base64.encodeToString(baos.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

        // The tcp scheme is swapped for https only so URL can parse host and port. The port must
        // appear in the address; otherwise URL gives -1 and InetSocketAddress throws, which the
        // outer catch turns into a -4 report.
        val url = URL(url.lowercase().replace("tcp://", "https://"))
        val socket = Socket()
        try {
            socket.receiveBufferSize = 500 * 1024
            socket.sendBufferSize = data.toByteArray(StandardCharsets.UTF_8).size
            // Connecting times out after 1000 ms. No read timeout is set, so reading waits until
            // the server closes the stream.
            socket.connect(InetSocketAddress(url.host, url.port), 1000)

            socket.getOutputStream().write(data.toByteArray(StandardCharsets.UTF_8))
            socket.getOutputStream().flush()

            val inputStream = socket.getInputStream()

            var scanner = Scanner(inputStream)
            // Lines are joined with no separator, so a multi-line reply becomes one string before
            // parsing.
            while (scanner.hasNextLine()) {
                str += scanner.nextLine()
            }
            socket.close()

            // An empty reply counts as a failure with -4.
            if (str.isEmpty()) {
                if (!socket.isClosed && socket.isConnected) {
                    socket.close()
                }
                if (PreSendComplete != null) {
                    PreSendComplete?.invoke(ObjectAjax(false, "不支持非http协议", status = -4))
                }
                return ""
            } else {

                if (!socket.isClosed && socket.isConnected) {
                    socket.close()
                }

                try {
                    // The cast to a non-null type throws when Gson returns null, so a null parse
                    // also ends in the catch below with -4.
                    val result: ObjectAjax<Boolean>? =
                        Gson().fromJson(str, ObjectAjax::class.java) as ObjectAjax<Boolean>;

                    if (result != null) {
                        if (PreSendComplete != null) {
                            PreSendComplete?.invoke(
                                ObjectAjax(
                                    result.`object`,
                                    result.message,
                                    status = result.status
                                )
                            )
                        }
                        return ""
                    }
                } catch (e: Exception) {
                    // The message combines the exception text, the address and the raw reply,
                    // which helps when a server returns non-JSON.
                    if (PreSendComplete != null) {
                        PreSendComplete?.invoke(
                            ObjectAjax(
                                false,
                                (e.message ?: e.toString()) + url + str,
                                status = -4
                            )
                        )
                    }
                    return ""
                }
            }
        } catch (e: Exception) {
            // Connection and I/O failures fall through to the shared -4 report below, after the
            // socket is closed.
            Log.d("ADV", "16:" + e.toString())
        }
        if (!socket.isClosed && socket.isConnected) {
            socket.close()
        }
        if (PreSendComplete != null) {
            PreSendComplete?.invoke(ObjectAjax(false, "不支持非http协议", status = -4))
        }
        return ""
    }


    //UDP注册：不支持，直接报告失败
    fun udpdownload(
        UserID: String,
        Password: String,
        GiftCode: String,
        version: String,
        deviceid: String,
        devicename: String,
        url: String
    ): String {
        // This path never opens a connection and reports -4 straight away, so UDP entries still
        // count toward TaskCount.
        if (PreSendComplete != null) {
            PreSendComplete?.invoke(ObjectAjax(false, "不支持非http协议", status = -4))
        }
        return ""
    }

    //HTTP注册
    fun download(
        UserID: String,
        Password: String,
        GiftCode: String,
        version: String,
        deviceid: String,
        devicename: String,
        url: String
    ): String {
        var conn: HttpURLConnection? = null
        var buffer: StringBuffer = StringBuffer()
        var `is`: InputStream? = null
        var isr: InputStreamReader? = null
        var bur: BufferedReader? = null
        // Any address that does not start with "http" in any case is rejected with an empty
        // message and status -4.
        if (!url.uppercase().startsWith("HTTP")) {
            if (PreSendComplete != null) {
                PreSendComplete?.invoke(ObjectAjax(false, "", status = -4));
            }
            return ""
        }
        try {
            // The request is a form-encoded POST that presents a desktop browser User-Agent.
            conn = (URL(url).openConnection() as HttpURLConnection)
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
            )
            conn.setRequestMethod("POST")
            conn.setDoOutput(true)
            conn.setRequestProperty("charset", "utf-8")
            conn.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )
            // Email, passwords and gift code are URL-encoded. Device id and version are appended
            // as they are.
            var data = "email=" + URLEncoder.encode(UserID)
            data += "&optradio=Level0"
            data += "&leag=on"
            data += "&clienttype=Android_Mobile"
            data += "&deviceid=" + deviceid
            data += "&version=" + version
            data += "&Password=" + URLEncoder.encode(Password)
            data += "&SurePassword=" + URLEncoder.encode(Password)
            data += "&GiftCode=" + URLEncoder.encode(GiftCode)

            val dataBytes: ByteArray = data.toByteArray()
            conn.setRequestProperty("Content-lenght", "" + dataBytes.size)
            // Only a 2000 ms connect timeout is set, so a slow response can block this coroutine.
            conn.setConnectTimeout(2000)
            try {
                // A failure while sending the body is reported with the exception text and status
                // -4.
                val outStream: DataOutputStream = DataOutputStream(conn.getOutputStream())
                outStream.write(dataBytes)
                outStream.flush()
            } catch (e: Exception) {
                if (PreSendComplete != null) {
                    PreSendComplete?.invoke(ObjectAjax(false, e.message ?: e.toString(), status = -4))
                }
                return ""
            }

            `is` = conn.getInputStream()
            isr = InputStreamReader(`is`)
            bur = BufferedReader(isr)
            var line: String? = null
            // Response lines are joined without separators, in the same way as the TCP path.
            while (bur.readLine().also({ line = it }) != null) {
                buffer.append(line)
            }
        } catch (e: Exception) {
            // Failures during connect or read add the address to the message. The finally block
            // still closes the readers and disconnects.
            if (PreSendComplete != null) {
                PreSendComplete?.invoke(ObjectAjax(false, (e.message ?: e.toString()) + url, status = -4))
            }
            return ""
        } finally {
            isr?.close()
            bur?.close()
            `is`?.close()
            conn?.disconnect()
        }

        var result = buffer.toString()
        try {
            // As in the TCP path, a null or malformed body makes this cast or parse throw, so the
            // catch reports -4 with the raw body attached.
            var resultObject =
                Gson().fromJson(result, ObjectAjax::class.java) as ObjectAjax<Boolean>
            if (resultObject != null) {
                if (PreSendComplete != null) {
                    PreSendComplete?.invoke(
                        ObjectAjax(
                            resultObject.`object`,
                            resultObject.message,
                            status = resultObject.status
                        )
                    )
                }
                return ""
            }
        } catch (e: Exception) {
            if (PreSendComplete != null) {
                PreSendComplete?.invoke(
                    ObjectAjax(
                        false,
                        (e.message ?: e.toString()) + url + result,
                        status = -4
                    )
                )
            }
        }
        return ""
    }
    //endregion

}
