/*
 * Writes and reads whole files as UTF-8 text, printing the stack trace of any exception instead of
 * passing it to the caller.
 */
package com.github.cytavel.utils

import java.io.FileInputStream
import java.io.FileOutputStream

object FileUtil {

    fun saveText(path: String?, txt: String) {
        try {
            FileOutputStream(path).use { file ->
                file.write(txt.toByteArray(charset("UTF-8")))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openText(path: String?): String {
        // Stays empty if opening or reading throws, so failures return the empty string.
        var stringJSON = ""
        try {
            FileInputStream(path).use { file ->
                val size = file.available()
                val buffer = ByteArray(size)
                file.read(buffer)
                stringJSON = String(buffer, charset("UTF-8"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return stringJSON
    }
}
