/*
 * Carries three Long settings and round-trips them through JSON with Gson under the annotated
 * field names; parsing yields null rather than throwing.
 */
package com.github.cytavel

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class Confuse(
    @SerializedName("confusePoint")
    val confusePoint: Long,

    @SerializedName("confuselength")
    val confuselength: Long,

    @SerializedName("confuseType")
    val confuseType: Long
) {
    fun toJson(): String = GsonBuilder().create().toJson(this)

    companion object {
        fun fromJson(string: String?): Confuse? {
            if (string.isNullOrEmpty()) return null
            return try {
                GsonBuilder().create().fromJson(string, Confuse::class.java)
            } catch (_: Exception) {
                // Malformed JSON or mismatched types end here, so callers get the same null as for
                // empty input.
                null
            }
        }
    }
}
