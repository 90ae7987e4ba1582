package com.github.cytavel.database

import com.google.gson.GsonBuilder

/**
 * The chosen server as the VPN service reads it from shadowsocks.conf.
 */
data class NewProfile(
    var IV: String = "",
    var password: String = "",
    var host: String = "",
    var remotePort: Int = 0,
    var packetHead: String = "",
    var packetErrorHead: String = "",
    var packetreturnHeadLen: Int = 0,
    var shakePacketHead: String = "",
    var shakePacketreturnHeadLen: Int = 0
) {
    fun toJson(): String {
        return GsonBuilder().create().toJson(this)
    }
}
