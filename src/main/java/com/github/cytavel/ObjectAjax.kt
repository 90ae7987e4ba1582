package com.github.cytavel

import com.google.gson.annotations.SerializedName

/**
 * T is erased at runtime, so Gson needs the full generic type to build Object.
 */
data class ObjectAjax<T>(
    @SerializedName("Object")
    var Object: T?,
    @SerializedName("Message")
    var Message: String?,
    @SerializedName("Status")
    var Status: Int
)
