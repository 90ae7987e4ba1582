package com.github.cytavel

import com.google.gson.annotations.SerializedName

// a ConfigVersion as JSON text and its Base64 signature
data class SystemInfoConfig(
    @SerializedName(value = "content") var content: String,
    @SerializedName(value = "sign") var sign: String
)
