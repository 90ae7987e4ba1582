/*
 * Packs one ad-load failure into JSON and passes the text to App.sendUDP. The linked map keeps the
 * keys in the order written, so the JSON starts with UserID and ends with Message. Code stays a
 * number and every other value is a string.
 */
package com.github.cytavel

import com.google.gson.Gson

// reports an ad-load failure as JSON to the config's debug server through App.sendUDP
class ADSReport {
    fun SendADSReport(
        userID: String, applicationSign: String, applicationVersion: String, applicationADMobID: String,
        applicationName: String, adUnitId: String, code: Int, message: String
    ) {
        val report = linkedMapOf(
            "UserID" to userID, "ApplicationSign" to applicationSign, "ApplicationVersion" to applicationVersion,
            "ApplicationADMobID" to applicationADMobID, "ApplicationName" to applicationName,
            "AdUnitID" to adUnitId, "Code" to code, "Message" to message
        )
        App.sendUDP(Gson().toJson(report))
    }
}
