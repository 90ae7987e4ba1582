/*
 * Pays with a gift card by posting the same form to every login URL of the current config at once,
 * one coroutine for each. PreSendComplete counts the answers under a lock on this object and calls
 * the callback at most once: with the first answer whose status is not -4, or with the last answer
 * if all are -4. download marks its own failures with -4. The counters start at zero only in a new
 * instance.
 */
package com.github.cytavel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PayBuGiftCard {

    private var FinishTaskCount: Int = 0
    private var TaskCount: Int = 0
    private var TaskFinished: Boolean = false
    private var payComplete: ((ObjectAjax<PayList>) -> Unit)? = null

    // Hands on the first result that is not -4, or the last result once all addresses have answered
    private val PreSendComplete: (ObjectAjax<PayList>) -> Unit = {
        synchronized(this) {
            if (!TaskFinished) {
                FinishTaskCount++
                if (TaskCount == FinishTaskCount || it.status != -4) {
                    TaskFinished = true
                    payComplete?.invoke(it)
                }
            }
        }
    }

    fun Pay(userId: String, cardId: String, password: String, callback: (ObjectAjax<PayList>) -> Unit) {
        payComplete = callback
        val config = VPNConfigService().GetCurrentConfig("")!!
        // An empty loginUrl starts no request, so the callback is never called.
        TaskCount = config.loginUrl.size
        for (url in config.loginUrl) {
            GlobalScope.launch(Dispatchers.Default) {
                val root = if (url.indexOf(":") < 0) "http://" + url.trim() else url.trim()
                PreSendComplete(download(userId, cardId, password, "$root/API/PayByGiftCard.aspx?clientType=Android&Version=1.0"))
            }
        }
    }

    fun download(userId: String, cardId: String, password: String, url: String): ObjectAjax<PayList> {
        if (!url.uppercase().startsWith("HTTP")) {
            return ObjectAjax(null, "不支持非http协议", -4)
        }
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.connectTimeout = 2000
            conn.doOutput = true
            val data = "UserID=" + URLEncoder.encode(userId) + "&CardID=" + URLEncoder.encode(cardId) +
                    "&CardPassword=" + URLEncoder.encode(password) + "&clienttype=Android_Mobile"
            conn.outputStream.use { it.write(data.toByteArray()) }
            val result = conn.inputStream.bufferedReader().use { it.readText() }
            val type = object : TypeToken<ObjectAjax<PayList>>() {}.type
            return Gson().fromJson<ObjectAjax<PayList>>(result, type) ?: ObjectAjax(null, url, -4)
        } catch (e: Exception) {
            return ObjectAjax(null, e.message + url, -4)
        } finally {
            conn?.disconnect()
        }
    }
}
