package com.github.cytavel.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64

/**
 * Base64 text as hex, two characters a byte; characters outside the alphabet are skipped, and
 * empty text, or text whose last group is a single character, gives "".
 */
fun Base64TransToC(text: String?): String = try {
    Base64.decode(text ?: "", Base64.DEFAULT).joinToString("") { "%02X".format(it) }
} catch (e: IllegalArgumentException) {
    ""
}

fun broadcastReceiver(callback: (Context, Intent) -> Unit): BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = callback(context, intent)
}
