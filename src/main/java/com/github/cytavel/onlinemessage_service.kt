/*
 * Fetches a device's messages over HTTP: pull appends the device id to messageUrl, sends a GET
 * with a browser-like User-Agent and returns the response body as one string. messageUrl lives in
 * the companion object, so a change to it affects every later call. The call blocks until the
 * request finishes.
 */
package com.github.cytavel

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class onlinemessage_service{
    companion object{
       // where pull asks for messages; a run may point it at another server
       var messageUrl = "https://www.service.example/api/message.aspx?userid="
       /**
        * Returns "" both when the request throws and, through the empty buffer, when the status is
        * anything but 200, so an empty result can mean failure or no messages.
        */
       fun pull( deviceid:String):String{
            val buffer = StringBuffer()
            var inputStream: InputStream? = null
            var reader: BufferedReader? = null
            var isr: InputStreamReader? = null
            // deviceid is appended as it stands, so id "abc" makes the URL end in "userid=abc".
            val url = messageUrl + deviceid
            val httpConnection = URL(url).openConnection() as HttpURLConnection
            httpConnection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36")
            httpConnection.requestMethod = "GET"
            httpConnection.setRequestProperty("charset", "utf-8")
            httpConnection.setRequestProperty("Content-Type", "text/plain")
            // Only connecting is limited to 2000 ms; no read timeout is set here.
            httpConnection.connectTimeout = 2000

            try {
                // Reading responseCode sends the request; an I/O error here is caught below and
                // yields "".
                if (httpConnection.responseCode == 200) {
                    inputStream = httpConnection.inputStream
                    isr = InputStreamReader(inputStream)
                    reader = BufferedReader(isr)
                    var messagestr: String? = null
                    do {
                        messagestr = reader.readLine()
                        if (messagestr != null) {
                            // readLine drops line breaks, so lines "a" and "b" come back joined as
                            // "ab".
                            buffer.append(messagestr)
                        }
                    } while (messagestr != null)
                }
            } catch (ex: Exception) {
                return ""
            } finally {
                // Runs on the normal path and on the early return, releasing the readers and the
                // connection.
                isr?.close()
                reader?.close()
                inputStream?.close()
                httpConnection.disconnect()
            }
            return buffer.toString()
        }
    }
}
