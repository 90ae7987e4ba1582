/*
 * Maps a JSON configuration document onto a Kotlin data class and back, using the capitalized key
 * names given in each SerializedName annotation. Data comes in through the companion fromJson,
 * which returns null for null, empty or unparseable text instead of throwing. It goes out through
 * toJson, which writes the same key names. Each call builds its own default Gson instance, so the
 * two directions share no state.
 */
package com.github.cytavel

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by reflection and, with no no-arg constructor, can skip the Kotlin
 * constructor. A key missing from the JSON can then leave a non-null String or Array field holding
 * null, and an Int or Boolean field at 0 or false. Because several fields are Array<String>, the
 * generated equals and hashCode compare those arrays by identity, so two instances parsed from
 * identical JSON are not equal.
 */
data class ConfigVersion (
    @SerializedName("AndroidClientUrl")
    val androidClientUrl: String,

    @SerializedName("AndroidClientVersion")
    val androidClientVersion: String,

    @SerializedName("AndroidClientVersionCode")
    val androidClientVersionCode: String,

    @SerializedName("AndroidClientSummary")
    val androidClientSummary: String,

    @SerializedName("AndroidBetaClientVersionCode")
    val androidBetaClientVersionCode: String,

    @SerializedName("AndroidBetaClientUrl")
    val androidBetaClientUrl: String,

    @SerializedName("AndroidBetaClientVersion")
    val androidBetaClientVersion: String,

    @SerializedName("AndroidBetaClientSummary")
    var androidBetaClientSummary: String,

    @SerializedName("AndroidClientVersionSign")
    val androidClientVersionSign: String,

    @SerializedName("AndroidTVClientUrl")
    val androidTVClientUrl: String,

    @SerializedName("AndroidTVClientVersion")
    val androidTVClientVersion: String,

    @SerializedName("AndroidTVClientVersionCode")
    val androidTVClientVersionCode: String,

    @SerializedName("AndroidTVClientVersionSign")
    val androidTVClientVersionSign: String,

    @SerializedName("CentOSClientVersion")
    val centOSClientVersion: String,

    @SerializedName("CentOSClientVersionSign")
    val centOSClientVersionSign: String,

    @SerializedName("CentosClientUrl")
    val centosClientUrl: String,

    @SerializedName("ClientMinProtocolVersion")
    val clientMinProtocolVersion: String,

    @SerializedName("ClientProtocolVersion")
    val clientProtocolVersion: String,

    @SerializedName("ConfigTimeTicket")
    val configTimeTicket: String,

    @SerializedName("IOSClientUrl")
    val iOSClientUrl: String,

    @SerializedName("IOSClientVersion")
    val iOSClientVersion: String,

    @SerializedName("OpenWRTClientUrl")
    val openWRTClientUrl: String,

    @SerializedName("OpenWRTClientVersion")
    val openWRTClientVersion: String,

    @SerializedName("OpenWRTClientVersionSign")
    val openWRTClientVersionSign: String,

    @SerializedName("WindowClientVersion")
    val windowClientVersion: String,

    @SerializedName("WindowClientVersionSign")
    val windowClientVersionSign: String,

    @SerializedName("WindowsClientUrl")
    val windowsClientUrl: String,

    @SerializedName("RootWebUrl")
    var rootWebUrl: Array<String>,

    @SerializedName("ShowADVForce")
    val showADVForce: Boolean,

    @SerializedName("AndroidLiteClientUrl")
    val androidLiteClientUrl: String,

    @SerializedName("AndroidLiteClientVersion")
    var androidLiteClientVersion: String,

    @SerializedName("AndroidLiteClientVersionCode")
    var androidLiteClientVersionCode: Int,

    @SerializedName("IOSLiteClientVersion")
    val iOSLiteClientVersion: String,

    @SerializedName("IOSLiteClientUrl")
    val iOSLiteClientUrl: String,

    @SerializedName("AndroidLiteClientSummary")
    val androidLiteClientSummary: String,

    @SerializedName("AndroidLiteClientLocalUrl")
    val androidLiteClientLocalUrl: String,

    @SerializedName("ConfigUrl")
    var configUrl: Array<String>,

    @SerializedName("LoginUrl")
    var loginUrl: Array<String>,

    @SerializedName("MaxAdvPerDay")
    var maxAdvPerDay: Int,

    @SerializedName("AndroidMiniVersion")
    val androidMiniVersion: String,

    @SerializedName("AndroidListSi")
    val androidListSi: Array<String>,

    @SerializedName("DebugServer")
    var debugServer: String,

    @SerializedName("DebugServerPort")
    var debugServerPort: Int,

    @SerializedName("ClientAreaSupport")
    var clientAreaSupport: String,

    @SerializedName("ServiceEmail")
    var serviceEmail: String,

    @SerializedName("ServiceTeleGroup")
    var serviceTeleGroup: String,

    @SerializedName("ServiceTeleChannel")
    var serviceTeleChannel: String,

    @SerializedName("ServiceTwitter")
    var serviceTwitter: String,

    @SerializedName("ServiceYoutubeChannel")
    var serviceYoutubeChannel: String,

    @SerializedName("PayCardByAddress")
    var payCardByAddress: String
) {
    companion object {
        fun fromJson(json: String?): ConfigVersion? {
            // Null and empty input return early without touching Gson, so fromJson(null) and
            // fromJson("") both give null.
            if (json.isNullOrEmpty()) return null
            return try {
                // A plain builder registers no custom adapters, so only the SerializedName mapping
                // and Gson's default rules decide how keys bind to fields.
                val gson = GsonBuilder().create()
                // The JSON literal null also parses to null here, so a null result does not always
                // mean parsing failed.
                gson.fromJson(json, ConfigVersion::class.java)
            } catch (e: Exception) {
                // Every Exception ends up here, so callers cannot tell malformed text such as "{"
                // apart from a type mismatch such as "MaxAdvPerDay":"abc"; both yield null.
                null
            }
        }
    }

    // Serializes the current values, including any var field changed after parsing. Default Gson
    // omits null fields, so a key that was missing on input stays absent rather than being written
    // as null.
    fun toJson(): String {
        val gson = GsonBuilder().create()
        // The output is compact, with no pretty printing, and uses the annotated key names, so
        // fromJson can read it back.
        return gson.toJson(this)
    }
}
