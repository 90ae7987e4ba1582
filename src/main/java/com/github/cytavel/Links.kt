/*
 * Holds three link strings that Gson maps from the JSON keys git, html and self.
 */
package com.github.cytavel

import com.google.gson.annotations.SerializedName

data class Links(
    @SerializedName("git")
    val git: String,
    @SerializedName("html")
    val html: String,
    @SerializedName("self")
    val self: String
)
