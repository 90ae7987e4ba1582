/*
 * Holds one proxy server's description as a data class whose properties map onto JSON keys through
 * Gson, and converts it to and from JSON. toJson writes the whole object, including the nested
 * PacketHead and ShakePacket values, with a fresh default Gson. The companion's fromJson parses a
 * string back and returns null rather than throwing for null, empty or unparsable input.
 */
package com.github.cytavel

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName equals its property name, so the JSON keys keep these exact spellings. Gson
 * fills the fields without calling this constructor, so a key missing from the input leaves a
 * non-null String or nested field holding null and a number at zero. ShakePacketErrorHead is typed
 * Any, so Gson reads it as whatever shape the JSON has, such as a map, list, string or double.
 */
data class ProxyServerInfo(
    @field:SerializedName(value = "AccessRule") var AccessRule: Int,
    @field:SerializedName(value = "HTTPSDBEncrypy") var HTTPSDBEncrypy: Boolean,
    @field:SerializedName(value = "IDC_GroupID") var IDC_GroupID: String,
    @field:SerializedName(value = "IDC_ID") var IDC_ID: String,
    @field:SerializedName(value = "IDC_Server_ID") var IDC_Server_ID: String,
    @field:SerializedName(value = "PacketErrorHead") var PacketErrorHead: String,
    @field:SerializedName(value = "PacketHead") var PacketHead: PacketHead,
    @field:SerializedName(value = "CheckPacket") var CheckPacket: String,
    @field:SerializedName(value = "PacketreturnHeadLen") var PacketreturnHeadLen: Int,
    @field:SerializedName(value = "ServerActiveUser") var ServerActiveUser: Int,
    @field:SerializedName(value = "ServerArea") var ServerArea: String,
    @field:SerializedName(value = "ServerDownloadRate") var ServerDownloadRate: Int,
    @field:SerializedName(value = "ServerID") var ServerID: String,
    @field:SerializedName(value = "ServerIPV4") var ServerIPV4: String,
    @field:SerializedName(value = "ServerIPV4Status") var ServerIPV4Status: Int,
    @field:SerializedName(value = "ServerIPV6") var ServerIPV6: String,
    @field:SerializedName(value = "ServerIPV6Status") var ServerIPV6Status: Int,
    @field:SerializedName(value = "ServerMonthDownloadCount") var ServerMonthDownloadCount: Int,
    @field:SerializedName(value = "ServerMonthUploadCount") var ServerMonthUploadCount: Int,
    @field:SerializedName(value = "ServerName") var ServerName: String,
    @field:SerializedName(value = "ServerProtocol") var ServerProtocol: String,
    @field:SerializedName(value = "ServerRedirectRule") var ServerRedirectRule: String,
    @field:SerializedName(value = "ServerRegistUser") var ServerRegistUser: Int,
    @field:SerializedName(value = "ServerStatus") var ServerStatus: Int,
    @field:SerializedName(value = "Country") var Country: String?,
    @field:SerializedName(value = "ServerSupportNetFlex") var ServerSupportNetFlex: Int,
    @field:SerializedName(value = "CheckData") var CheckData: String,
    @field:SerializedName(value = "ServerTCPPort") var ServerTCPPort: Int,
    @field:SerializedName(value = "ServerUDPPort") var ServerUDPPort: Int,
    @field:SerializedName(value = "ServerUploadRate") var ServerUploadRate: Int,
    @field:SerializedName(value = "ServiceHeartTicket") var ServiceHeartTicket: String,
    @field:SerializedName(value = "ShakePacket") var ShakePacket: ShakePacket,
    @field:SerializedName(value = "ShakePacketErrorHead") var ShakePacketErrorHead: Any,
    @field:SerializedName(value = "ShakePacketreturnHeadLen") var ShakePacketreturnHeadLen: Int,
    @field:SerializedName(value = "ShareServer") var ShareServer: Int,
    @field:SerializedName(value = "Pings") var Pings: Long
) {
    // A default Gson omits null fields, so a null Country is dropped from the output instead of
    // written as null.
    fun toJson(): String {
        val gson = GsonBuilder().create()
        return gson.toJson(this)
    }
    companion object {
         fun fromJson(jsonString: String?): ProxyServerInfo? {
            // Null and "" are rejected here before Gson sees them.
            if(jsonString.isNullOrEmpty()) {
                return null
            }
             try {
                 val gson = GsonBuilder().create()
                 return gson.fromJson(jsonString, ProxyServerInfo::class.java)
             } catch (ex: Exception) {
                 return null
             }
        }
    }
}
