package com.github.cytavel

import com.google.gson.annotations.SerializedName

// the part of a repository contents answer that VPNConfigService reads: the file as Base64
data class gitapiEntity(@SerializedName(value = "content") var content: String)
