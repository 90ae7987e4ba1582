/*
 * Sends a forgotten-password request for one user ID and language to every login URL in the
 * current VPN config, in parallel, and reduces the replies to one result for the caller. SendMail
 * stores the caller's callback, records how many URLs there are, and starts one coroutine per URL.
 * Each coroutine goes through asyncDownload, which picks a TCP socket, UDP or HTTP POST transport
 * from the URL's scheme. Every transport reports through PreSendComplete, which holds a lock while
 * it counts finished tasks and decides which single result reaches SendComplete.
 */
package com.github.cytavel

import android.os.Build
import android.security.NetworkSecurityPolicy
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

class Send_Mail_CheckCode {


    /**
     * Set once a result has been passed to SendComplete; any results that arrive later are
     * ignored.
     */
    private var TaskFinished: Boolean = false
    /**
     * Counts the transport results received before the outcome was decided.
     */
    private var FinishTaskCount: Int = 0
    private var TaskCount: Int = 0
    /**
     * If the model string already starts with the manufacturer, only the model is used, e.g.
     * "samsung" and "SM-G970F" give "Samsung SM-G970F". The startsWith check is case-sensitive.
     */
    public val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER

            val model = Build.MODEL

            return if (model.startsWith(manufacturer)) {

                capitalize(model)

            } else {

                capitalize(manufacturer) + " " + model
            }

        }


    /**
     * Null or empty input gives ""; otherwise only the first character is upper-cased, so "pixel
     * 5" becomes "Pixel 5".
     */
    private fun capitalize(str: String?): String {

        if (str == null || str.length == 0) {

            return ""

        }

        var first = str[0]

        return if (first.isUpperCase()) {

            str

        } else {

            first.uppercaseChar().toString() + str.substring(1)

        }

    }

    /**
     * The callback of the latest SendMail call; each call replaces it.
     */
    private var SendComplete: ((ObjectAjax<Boolean>) -> Unit)? = null
    fun SendMail(
        userid: String,
        language: String,
        SendCallBack: (ObjectAjax<Boolean>) -> Unit
    ) {

        SendComplete = SendCallBack

        val configService: VPNConfigService = VPNConfigService()
        // If this returns null, config!! below throws before any thread starts. The cleartext
        // check comes first and can return without touching config.
        val config: ConfigVersion? = configService.GetCurrentConfig("")





        // If the platform's network security policy forbids cleartext traffic, the caller gets
        // false with status -4 and no request is sent.
        if (!NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()) {

            SendComplete?.let {

                it(ObjectAjax(false, "禁止明码通讯",-4));
                return


            }
        }


        // Set before any task starts so that PreSendComplete compares against the full count. With
        // an empty loginUrl list, no task runs and the callback is never called.
        TaskCount = config!!.loginUrl.size
        // The loop runs on a separate thread and launches one Default-dispatcher coroutine per
        // URL, so replies can arrive in any order.
        thread {

            for (url in config.loginUrl) {
                GlobalScope.launch(Dispatchers.Default) {
                    var lowerUrl:String=url.lowercase()
                    if (lowerUrl.indexOf(":")<0) {
                        asyncDownload(userid,language,"d0eda2d4-1ba6-4cf9-8d1c-7b45d9ba51d9",deviceName,"https://${url.trim()}/API/ForgetPassword.aspx?clientType=Android&Version=1.0")
                    }
                    else{
                        asyncDownload(
                            userid, language,
                            "d0eda2d4-1ba6-4cf9-8d1c-7b45d9ba51d9",
                            deviceName,
                            "${url.trim()}/API/ForgetPassword.aspx?clientType=Android&Version=1.0"
                        )
                    }
                }

            }


        }


    }


    /**
     * Example with three URLs: the first reply has status -4 and is only counted. The second has
     * status 1 and is delivered at once, which sets TaskFinished, so the third is ignored. If all
     * three replies have status -4, the third is delivered because the count then reaches
     * TaskCount.
     */
    private var PreSendComplete: ((ObjectAjax<Boolean>) -> Unit)? = callback2@{
        // Inside this property's lambda, this is the enclosing instance, so every concurrent
        // transport callback is serialized on it.
        synchronized(this) {
            if (!TaskFinished) {
                FinishTaskCount += 1
                if (TaskCount == FinishTaskCount)  // all complete
                {
                    TaskFinished = true
                    SendComplete?.let { it1 ->
                        it1(ObjectAjax(  it.`object`,it.message, it.status))
                    }

                } else {
                    if (it.status != -4) {
                        TaskFinished = true
                        SendComplete?.let { it1 -> it1(ObjectAjax( it.`object`,it.message, it.status)) }

                    }
                }
            }
        }


    }



    /**
     * The scheme is matched case-insensitively. The call suspends until the transport finishes and
     * always returns "". The outcome travels only through PreSendComplete.
     */
    public suspend fun asyncDownload(
        UserID: String,
        language: String,
        deviceid: String,
        devicename: String,
        url: String
    ): String {


        return GlobalScope.async(Dispatchers.Default) {

            if (url.startsWith("tcp:", true)) {
                tcpdownload(UserID, language, deviceid, devicename, url)
            }
            else if (url.startsWith("udp:", true)) { //udp被禁
                udpdownload(UserID, language, deviceid, devicename, url)
            }
            else {
                download(UserID, language, deviceid, devicename, url)
            }

            ""

        }.await()




    }
    /**
     * Sends a JSON object with emailadderess and language, Base64-encoded, after an "fgpas" line.
     * It then reads until the server closes the stream and parses the whole reply as an
     * ObjectAjax.
     */
    fun tcpdownload(UserID: String,
                    language: String,
                    deviceid: String,
                    devicename: String,
                    url: String): String? {
        var line=""


        var jsonWriter: JsonWriter? =null
        var byteArrayOutputStream = ByteArrayOutputStream()
        jsonWriter = JsonWriter(OutputStreamWriter(byteArrayOutputStream,
            Charset.defaultCharset()))
        jsonWriter.beginObject()

        jsonWriter.name("emailadderess").value(UserID)
        jsonWriter.name("language").value(language)

        jsonWriter.endObject()
        // The flush pushes the writer's buffered characters into byteArrayOutputStream; without
        // it, toByteArray could be incomplete.
        jsonWriter.flush()


        var postbody="fgpas\r\ndata:"+android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(),android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)



        //服务器信息
        var lowerUrl=url.lowercase().replace("tcp://","https://")
        var serverurl= URL(lowerUrl)
        val datastring= postbody
        val socket=java.net.Socket()

        try {

            socket.receiveBufferSize = 512000
            var bytes: ByteArray = datastring.toByteArray(StandardCharsets.UTF_8)
            socket.sendBufferSize = bytes.size

            // The connect timeout is 1000 ms. No read timeout is set, so the reading loop waits
            // until the server closes the connection.
            socket.connect(java.net.InetSocketAddress(serverurl.host, serverurl.port), 1000)

            Log.d("ADV", datastring)

            socket.getOutputStream().write(bytes)
            socket.getOutputStream().flush()
            val inputStream: InputStream = socket.getInputStream()

            val s = Scanner(inputStream)

            line = ""

            // Lines are joined without separators, so the reply must be JSON whose meaning does
            // not depend on line breaks.
            while(s.hasNextLine()){
                line+=s.nextLine()
            }
            socket.close()


            if (line.length==0) //非Http服务
            {
                if (!socket.isClosed()) socket.close()
                PreSendComplete?.let { it(ObjectAjax(false, "不支持非http协议",-4)) }
                return ""
            }


            if (!socket.isClosed()) socket.close()
            var finalline =line
            try
            {
                // A parse exception is reported as -4, with the exception text, server URL and raw
                // reply joined together.
                var objectajax:ObjectAjax<Boolean>?= Gson().fromJson(finalline,ObjectAjax::class.java) as ObjectAjax<Boolean>
                if (objectajax!=null)
                {
                    PreSendComplete?.let { it(ObjectAjax(objectajax.`object`,objectajax.message, objectajax.status)) }
                    return ""
                }

            }catch (ex: Exception)
            {
                PreSendComplete?.let { it(ObjectAjax( false,(ex.message ?: ex.toString()) +  serverurl + finalline,-4)) }
                return ""

            }

        } catch (e: Exception) {
            // Connection or I/O failures are only logged here, and control falls through to the -4
            // report below.
            Log.d("ADV", "16:" + e.toString())

        }
        // Paths that did not return earlier end here, including a parse that yields null.
        if (!socket.isClosed()) socket.close()
        PreSendComplete?.let { it(ObjectAjax(false, "不支持非http协议",-4)) }
        return ""


    }
    /**
     * Sends nothing and reports the non-HTTP failure (-4) at once.
     */
    fun udpdownload(UserID: String,
                    language: String,
                    deviceid: String,
                    devicename: String,
                    url: String): String? {

        PreSendComplete?.let { it(ObjectAjax(false, "不支持非http协议",-4)) }
        return ""
    }

    fun download(
        UserID: String,
        language: String,
        deviceid: String,
        devicename: String,
        url: String
    ): String {


        var connection: HttpURLConnection? = null
        var reader: BufferedReader? = null
        var inputStream: InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        val buffer = StringBuffer()

        // The scheme is checked by upper-casing the URL, so "http" and "https" in any case both
        // pass.
        if (!url.uppercase().startsWith("HTTP")) //非Http服务
        {

            PreSendComplete?.let { it(ObjectAjax(false, "不支持非http协议",-4)) }
            return ""
        }
        try {
                var urlObj: URL = URL(url);
                 connection = urlObj.openConnection() as HttpURLConnection

                connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
                )
                connection.setRequestMethod("POST")
                connection.setDoOutput(true)
                connection.setRequestProperty("charset", "utf-8")
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")


                var postbody = "emailadderess=" + URLEncoder.encode(UserID) + "&" + "language=" +
                        URLEncoder.encode(language)
                var postdata: ByteArray? = postbody.toByteArray()


                connection.setRequestProperty("Content-lenght", postdata!!.size.toString())


                // Only a 2000 ms connect timeout is set; no read timeout.
                connection.setConnectTimeout(2000)
                // A write failure is reported with just the exception text. The finally block
                // below still closes the connection.
                try {
                    var dos: DataOutputStream = DataOutputStream(connection.outputStream)
                    dos.write(postdata)
                    dos.flush()
                } catch (ex: Exception) {
                    PreSendComplete?.let { it(ObjectAjax(false, ex.message ?: ex.toString(),-4)) }
                    return ""
                }
                // For HTTP error statuses this throws, and the outer catch reports -4 with the
                // message plus the URL.
                inputStream = connection.inputStream
// 下面对获取到的输入流进行读取
                inputStreamReader = InputStreamReader(inputStream)
                reader = BufferedReader(inputStreamReader)
                do {
                    // Lines are appended without separators until readLine returns null at the end
                    // of the stream.
                    if ((reader.readLine()?.let { buffer.append(it) }) == null)
                        break

                } while (true)

        } catch (e: Exception) {

            PreSendComplete?.let { it(ObjectAjax(false, (e.message ?: e.toString()) + url,-4)) }
            return ""
        }finally {
// 关闭资源 和连接
            inputStreamReader?.close()
            reader?.close()
            inputStream?.close()
            connection?.disconnect()
        }
            // The body is parsed only after the connection is closed. The same ObjectAjax mapping
            // as the TCP path is used.
            var finalline =buffer.toString()
            try
            {

                var objectajax:ObjectAjax<Boolean>?= Gson().fromJson(finalline,ObjectAjax::class.java) as ObjectAjax<Boolean>
                if (objectajax!=null)
                {
                    PreSendComplete?.let { it(ObjectAjax(objectajax.`object`,objectajax.message, objectajax.status)) }
                    return ""
                }

            }catch (ex: Exception)
            {
                PreSendComplete?.let { it( ObjectAjax(false,(ex.message ?: ex.toString())  + url + finalline,-4)) }

            }
            return ""



    }
}
