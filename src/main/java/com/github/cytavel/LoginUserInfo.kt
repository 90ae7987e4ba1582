/*
 * Holds a user's login response as a Gson-mapped record and converts it to and from JSON text.
 * Each SerializedName annotation binds a constructor parameter to a JSON key, so toJson writes the
 * keys that fromJson reads back. Parsing turns absent, empty or malformed input into null instead
 * of an exception.
 */
package com.github.cytavel

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * Gson builds instances without running this constructor. A key missing from the JSON therefore
 * leaves its field null (or 0/false for primitives) even though the Kotlin types are non-null.
 * LoginHomePage has no annotation and is matched by its own name. Because servers and WhiteList
 * are arrays, the generated equals and hashCode compare them by reference, not by content.
 */
data class LoginUserInfo(
        @SerializedName("BlockADVDomains") var BlockADVDomains: List<String>,
        @SerializedName("DeviceName") var DeviceName: String,
        @SerializedName("Deviceid") var Deviceid: String,
        @SerializedName("Error") var error: String,
        @SerializedName("EmailChecked") var EmailChecked: Boolean,
        @SerializedName("GarbleDomains") var GarbleDomains: List<String>,
        @SerializedName("IPV6TestDomain") var IPV6TestDomain: String,
        @SerializedName("IV") var IV: String,
        @SerializedName("MainServer") var MainServer: ProxyServerInfo,
        @SerializedName("Servers") var servers: Array<ProxyServerInfo>,
        @SerializedName("NetPacketPlan") var NetPacketPlan: String,
        @SerializedName("NetPacketUseage") var NetPacketUseage: String,
        @SerializedName("OptionalServer") var OptionalServer: ProxyServerInfo,
        @SerializedName("Password") var Password: String,
        @SerializedName("ServerSign") var ServerSign: String,
        @SerializedName("SupportHomePage") var SupportHomePage: String,
        var LoginHomePage: String,
        @SerializedName("Ticket") var Ticket: String,
        @SerializedName("UserID") var userID: String,
        @SerializedName("UserLevel") var UserLevel: String,
        @SerializedName("renewcontentline1") var renewcontentline1: String,
        @SerializedName("renewcontentline2") var renewcontentline2: String,
        @SerializedName("renewfeealert") var renewfeealert: Boolean,
        @SerializedName("renewtitle") var renewtitle: String,
        @SerializedName("renewurl") var renewurl: String,
        @SerializedName("renewOperTitle") var renewOperTitle: String,
        @SerializedName("ShowVip") var ShowVip: Boolean,
        @SerializedName("UDPHead") var UDPHead: String,
        @SerializedName("status") var status: Int,
        @SerializedName("ShowADV") var ShowADV: Boolean,
        @SerializedName("ExpireDate") var ExpireDate: String,
        @SerializedName("WhiteList") var WhiteList: Array<String>,
        @SerializedName("DataPack") var DataPack: Long,
        @SerializedName("ValidDataPacket") var ValidDataPacket: Long,
        @SerializedName("FriendCode") var FriendCode: String,
        @SerializedName("ActiveCode") var activeCode: String,
        @SerializedName("Android_Version") var Android_Version: String,
        @SerializedName("MultiPathSupport") var MultiPathSupport: Boolean,
        @SerializedName("ForcePay") var ForcePay: Boolean,
        @SerializedName("ShowRateWarning") var ShowRateWarning: Boolean
) {
    fun toJson(): String {
        // A fresh default Gson is built on each call. It skips null fields, so an object parsed
        // from partial JSON serializes without those keys.
        return GsonBuilder().create().toJson(this)
    }

    companion object {
        // Returns null for empty input or unparseable JSON
        fun fromJson(json: String?): LoginUserInfo? {
            if (json.isNullOrEmpty()) {
                return null
            }
            try {
                // Any Exception is caught below and turned into null. Examples are a syntax error
                // on malformed text or a type mismatch, such as a string where status expects a
                // number.
                return GsonBuilder().create().fromJson(json, LoginUserInfo::class.java)
            } catch (e: Exception) {
                return null
            }
        }
    }
}
