// Stand-in for the app's API server (the maker's, which cannot be had): HTTP, raw TCP and UDP on 127.0.0.1.
//
// In a test:  val s = ApiServer.start()        // free ports; users, gift cards, messages from stubs/host/seed.json
//             s.pointApp(activity)             // VPNConfig preference -> this server (login over http), config cache reset,
//                                              // online messages pulled from here; s.pointApp(activity, s.tcpUrl) logs in over tcp
//             s.httpUrl  s.tcpUrl  s.udpPort   // addresses; s.configUrl is the signed config (PrivateProInfo.aspx)
//             s.config  s.signKey              // the ConfigVersion served and the key that signs it (swap it for a bad signature)
//             s.adReports  s.mails  s.served   // what arrived: UDP ad reports, reset mails, names of the requests answered
//             s.stop()
// By hand:    ApiServer.main(args): free ports, or the ports given (http tcp udp); prints the VPNConfig JSON to use.
package com.github.cytavel.stubs

import android.app.Activity
import android.content.Context
import com.github.cytavel.VPNConfigService
import com.github.cytavel.onlinemessage_service
import com.github.cytavel.shareappinstallapk
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import kotlin.concurrent.thread

class ApiServer private constructor(httpPort: Int, tcpPort: Int, udpPort: Int) {
    private val localhost = InetAddress.getByName("127.0.0.1")
    private val pool = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress(localhost, httpPort), 0)
    private val tcp = ServerSocket(tcpPort, 50, localhost)
    private val udp = DatagramSocket(udpPort, localhost)
    private val seed = JsonParser.parseString(
        listOf(File("stubs/host/seed.json"), File("../stubs/host/seed.json")).first { it.exists() }.readText()
    ).asJsonObject
    private val users = seed["users"].asJsonArray.associate { it.asJsonObject["UserID"].asString.lowercase() to it.asJsonObject }.toMutableMap()
    private val cards = seed["cards"].asJsonArray.associate { it.asJsonObject["CardID"].asString to it.asJsonObject }
    private val delivered = HashSet<String>()

    val httpUrl = "http://127.0.0.1:" + http.address.port
    val tcpUrl = "tcp://127.0.0.1:" + tcp.localPort
    val udpPort = udp.localPort
    val configUrl = "$httpUrl/api/PrivateProInfo.aspx?android"
    val config: JsonObject = seed["config"].asJsonObject.deepCopy().apply {
        add("LoginUrl", urls(httpUrl))
        add("RootWebUrl", urls(httpUrl))
        add("ConfigUrl", urls(configUrl))
        addProperty("DebugServer", "127.0.0.1")
        addProperty("DebugServerPort", udp.localPort)
    }
    private val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)))
    var signKey: PrivateKey = privateKey
    val adReports = CopyOnWriteArrayList<String>()
    val mails = CopyOnWriteArrayList<String>()
    val served = CopyOnWriteArrayList<String>()

    init {
        http.executor = pool
        http.createContext("/") { ex -> answerHttp(ex) }
        http.start()
        thread(isDaemon = true) { while (!tcp.isClosed) runCatching { val s = tcp.accept(); pool.execute { runCatching { answerTcp(s) } } } }
        thread(isDaemon = true) {
            val buf = ByteArray(65536)
            while (!udp.isClosed) runCatching {
                val p = DatagramPacket(buf, buf.size)
                udp.receive(p)
                adReports.add(String(p.data, 0, p.length, Charsets.UTF_8))
            }
        }
    }

    // writes the VPNConfig preference that VPNConfigService.GetCurrentConfig reads, pointing the app here
    fun pointApp(activity: Activity, vararg loginUrls: String) {
        val c = config.deepCopy()
        if (loginUrls.isNotEmpty()) {
            c.add("LoginUrl", urls(*loginUrls))
            c.add("RootWebUrl", urls(*loginUrls))
        }
        activity.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("VPNConfig", c.toString()).commit()
        VPNConfigService.UIContent = activity
        VPNConfigService::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }.set(null, null)
        onlinemessage_service.messageUrl = "$httpUrl/api/message.aspx?userid="
        shareappinstallapk.downloadUrl = "$httpUrl/download/dawnvpn.apk"
    }

    fun stop() {
        http.stop(0)
        tcp.close()
        udp.close()
        pool.shutdownNow()
    }

    private fun answerHttp(ex: HttpExchange) {
        try {
            val form = parseForm(ex.requestURI.rawQuery) + parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val name = ex.requestURI.path.substringAfterLast('/').lowercase()
            val body = answer(name, form) ?: seed["files"].asJsonObject[name]?.asString?.toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            if (body != null) ex.responseBody.write(body)
        } finally {
            ex.close()
        }
    }

    // a request is "<name>\r\ndata:<URL-safe Base64 of a JSON object>", with no end mark: read until the JSON is whole
    private fun answerTcp(s: Socket) {
        s.use {
            s.soTimeout = 3000
            val text = StringBuilder()
            val buf = ByteArray(8192)
            var json: JsonObject? = null
            while (json == null) {
                val n = s.getInputStream().read(buf)
                if (n < 0) break
                text.append(String(buf, 0, n, Charsets.UTF_8))
                json = runCatching {
                    JsonParser.parseString(String(Base64.getUrlDecoder().decode(text.toString().substringAfter("data:").trim()))).asJsonObject
                }.getOrNull()
            }
            val name = text.toString().substringBefore("\r\n")
            val form = json?.entrySet()?.associate { it.key to it.value.asString }?.toMutableMap() ?: return
            if (name == "adlin" || name == "reser") {
                form["Password"]?.let { form["Password"] = URLDecoder.decode(it, "UTF-8") }
                form["DesKey"]?.let { form["DesKey"] = URLDecoder.decode(it, "UTF-8") }
            }
            answer(name, form)?.let { s.getOutputStream().write(it + '\n'.code.toByte()) }
        }
    }

    @Synchronized
    private fun answer(name: String, f: Map<String, String>): ByteArray? {
        val text = when (name) {
            "login_ad_user.aspx", "adlin", "refreshserver.aspx", "reser" -> login(f)
            "registernewuser.aspx", "rgist" -> register(f)
            "forgetpassword.aspx", "fgpas" -> forgetPassword(f["emailadderess"] ?: "")
            "paybygiftcard.aspx" -> pay(f)
            "privateproinfo.aspx" -> signedConfig()
            "message.aspx" -> messages(f["userid"] ?: "")
            else -> return null
        }
        served.add(name)
        return text.toByteArray(Charsets.UTF_8)
    }

    // LoginUserInfo as Base64 JSON; DesKey is the client's key, RSA-encrypted with the app's public key
    private fun login(f: Map<String, String>): String {
        val desKey = runCatching {
            Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, privateKey) }
                .doFinal(Base64.getMimeDecoder().decode(f["DesKey"]))
        }.getOrNull()
        val user = users[f["UserID"]?.lowercase()]
        val info = when {
            desKey == null -> JsonObject().apply { addProperty("status", -2); addProperty("Error", "The key could not be read") }
            user == null || user["Password"].asString != f["Password"] ->
                JsonObject().apply { addProperty("status", 1); addProperty("Error", "Wrong email or password") }
            else -> user.deepCopy().apply {
                remove("Password")
                val servers = seed["servers"].asJsonArray
                add("Servers", servers)
                add("MainServer", servers[0])
                addProperty("IV", Base64.getEncoder().encodeToString(desKey))
                addProperty("Deviceid", f["deviceid"] ?: "")
                addProperty("DeviceName", f["devicename"] ?: "")
                addProperty("status", 0)
                addProperty("Error", "")
            }
        }
        return Base64.getEncoder().encodeToString(info.toString().toByteArray(Charsets.UTF_8))
    }

    private fun register(f: Map<String, String>): String {
        val email = f["email"] ?: ""
        val password = f["Password"] ?: ""
        return when {
            email.indexOf('@') < 1 || password.isEmpty() || password != f["SurePassword"] -> ajax(false, "Email or password not valid", 1)
            users.containsKey(email.lowercase()) -> ajax(false, "This email is already registered", 1)
            else -> {
                users[email.lowercase()] = JsonObject().apply {
                    addProperty("UserID", email)
                    addProperty("Password", password)
                    addProperty("UserLevel", "Level0")
                    addProperty("ExpireDate", LocalDate.now().toString())
                    addProperty("ActiveCode", UUID.randomUUID().toString().substring(0, 8).uppercase())
                }
                ajax(true, "", 0)
            }
        }
    }

    private fun forgetPassword(email: String): String {
        if (!users.containsKey(email.lowercase())) return ajax(false, "No account uses this email", 1)
        mails.add(email)
        return ajax(true, "A mail to reset the password was sent to $email", 0)
    }

    // a card pays once: it moves the user's ExpireDate on by its days and gives a PayList
    private fun pay(f: Map<String, String>): String {
        val user = users[f["UserID"]?.lowercase()] ?: return ajax(null, "Unknown user", 1)
        val card = cards[f["CardID"]]
        if (card == null || card["Password"].asString != f["CardPassword"]) return ajax(null, "Wrong card number or password", 1)
        if (card.has("UsedBy")) return ajax(null, "This card has already been used", 1)
        val today = LocalDate.now()
        val from = runCatching { LocalDate.parse(user["ExpireDate"].asString) }.getOrDefault(today)
        val expire = maxOf(from, today).plusDays(card["Days"].asLong).toString()
        card.addProperty("UsedBy", user["UserID"].asString)
        user.addProperty("ExpireDate", expire)
        val payList = JsonObject().apply {
            addProperty("PayDate", today.toString())
            addProperty("Account", user["UserID"].asString)
            addProperty("ExpireDate", expire)
        }
        return ajax(payList, "", 0)
    }

    // Base64 of {content, sign}: the config JSON and its SHA256withRSA signature
    private fun signedConfig(): String {
        val content = config.toString()
        val sign = Signature.getInstance("SHA256withRSA").apply { initSign(signKey); update(content.toByteArray(Charsets.UTF_8)) }.sign()
        val body = JsonObject().apply {
            addProperty("content", content)
            addProperty("sign", Base64.getEncoder().encodeToString(sign))
        }
        return Base64.getEncoder().encodeToString(body.toString().toByteArray(Charsets.UTF_8))
    }

    // the messages for every device or for this one that it has not been given yet
    private fun messages(device: String): String {
        val out = JsonArray()
        for (m in seed["messages"].asJsonArray.map { it.asJsonObject }) {
            val to = m["DeviceID"].asString
            if ((to.isEmpty() || to == device) && delivered.add(device + "/" + m["MsgID"].asString)) out.add(m)
        }
        return out.toString()
    }

    private fun ajax(obj: Any?, message: String, status: Int): String =
        Gson().toJson(mapOf("Object" to obj, "Message" to message, "Status" to status))

    private fun urls(vararg u: String) = JsonArray().apply { u.forEach { add(it) } }

    private fun parseForm(s: String?): Map<String, String> = (s ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    companion object {
        // the private half of the project's key pair; the app holds the public half (utils.RSA)
        private const val PRIVATE_KEY =
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC43av+wjVOprziiNOr0xXceAwZf710X2D2UfOJMUWQnjipYUSiWUlb1Z1Xxf0ziK0ogelDaFnG2Xcl5S7R9IV9c2Gmxj9ZhNAMgqSMXBS+Q4b3fH6i/nnwg0NIdaj5u1AklUTCkGDKcl9iv5JCx1j0FBMUpLs81UVGlML5kUJvSZrMvRtwoPR5a6iQ15WDBOz4GxYz4aQCLP2T3AIC8yhCXcFPwEwJV51By5fhnVCY2bEjwnfW2sU4qvHRwcH+Hf/4IywNLlZR1+D4TzvtaaYjVMHlFrxrAyg8vfuat/HJ0Qy42Afb1hd5m3JR3zIQDNNx0hCV5VBQPBAkt/hRTnCvAgMBAAECggEAFD7n+zqMWVTBaD3RO1weuh/GPh9TQaTAcGQr5mEoW9zixQoLWOGruwxQnbA9OUuaoHkPHCbCzkLlXZe/4kEumBKZezOdnybVx3Oh+bfhPa+/iZMaJgJLRcqFBTEoPvwDRukMuBIqciwcbirKJdjB0S6cTa0iJFi8VtfWkpEUqYNB+kZICLABwBpsi8ePE59kbPvc1j9IokhCfZcY+35x5ioZnHj2AWLiDV6DDfyaqxedt/TFDintwvJJHi1ey/bMIheqFfqBWugtyepkjwxZx/8VMW+1MBjYENPIayu8TSqxCLJ1HFrGhBJ4Jj4dKU3JyjW0ZtpP1RrHOpRE++pygQKBgQD6fRm3R/9J+qXRXbs/voQv9zj5MqMe1tEceBlEB/0Hv4j7TG+hCKObQyrI5FXcGJVkh5QG/reIP3fWKGDs91q0tDdISpG/RfRws0apTFWS8DqvHx2zdoYaJDpAqrW4BILYsBQdc0SPbZxh8eW59SkzP5J9QUBkefLVOVMlaxsFcQKBgQC87vIEFSGyq82d6Or2xxP5MoXJnAnRumD86TLKQLNay1sVMuxURRst4YDJmP5J8sAb7UXNhgrwbD0XvtU3nL+tGywV39aV/1OBgXjcq/vvF2SNjBx3b+wAAb13uqTjzYVvBuGTCnT9aVDatH91dm0xe737++ak/2zKflz+ExFIHwKBgQCZkmFV0TpfLODEv+axaii5D6VKgxUnLyT9g1RaNVuYiIF/MJmv7RABfOiaSgOp8RiGjejfcQMs8VyTXCYwomZmK6dJFw7MaiM3hXJpEXfVopsYCse244/MLzHXu9G1hG6EU0/Bzo3WMamTEy95FymvVeaGDJ9h+rI6r+6eHlBuwQKBgGDbptsM8k+k4C66P+rvuH+itQ/cnPQWNq6x5sXlUY2Uf0do6dtx6jMlTl8LviGu/2nRxF1PAMCs3M0Vmj1+cI2QRpOYQ2x2jxrvg0SuLuQt+/DNCbL5f+Wo/rcoymu261c2EeLOE5fuq/LTYhyX7/bUV1udkmq4P8+35Hik0dFFAoGAB0hZ3s1C11AV0oGR/CxKblzKzNebKKwJVa0vWcRj1Av79YwzmqqCdPuVekAAyDu7S5rL6Y5TrvC3nDl6v234FMpFqkE56zlfKqiw55Kns7jj9hUfkeQbgt/7Ejusmoa3sfCnSssmPN5+s0SwLAHidqWlN54CYjen8LQPzxctZQs="

        fun start(httpPort: Int = 0, tcpPort: Int = 0, udpPort: Int = 0) = ApiServer(httpPort, tcpPort, udpPort)

        @JvmStatic
        fun main(args: Array<String>) {
            val p = args.map { it.toInt() }
            val s = start(p.getOrElse(0) { 0 }, p.getOrElse(1) { 0 }, p.getOrElse(2) { 0 })
            println("API server stand-in: ${s.httpUrl}  ${s.tcpUrl}  udp://127.0.0.1:${s.udpPort}")
            println("VPNConfig preference: ${s.config}")
        }
    }
}
