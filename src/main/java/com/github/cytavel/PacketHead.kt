/*
 * Packet header that converts to and from JSON with Gson, using the capitalized keys from the
 * annotations. A new Gson instance is built on every call. fromJson returns null instead of
 * throwing.
 */
package com.github.cytavel

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class PacketHead(
    @SerializedName("Confuse")
    var Confuse: Confuse,
    @SerializedName("LengthPoint")
    var LengthPoint: Int,
    @SerializedName("Packet")
    var packet: String,
    @SerializedName("ReturnPacket")
    var ReturnPacket: String
) {
    fun toJson(): String {
        return GsonBuilder().create().toJson(this)
    }

    companion object {
        fun fromJson(json: String?): PacketHead? {
            // Null or empty input returns null before Gson is reached.
            if (json.isNullOrEmpty())
                return null
            return try {
                GsonBuilder().create().fromJson(json, PacketHead::class.java)
            } catch (ex: Exception) {
                null
            }
        }
    }
}
