/*
 * Generic Gson envelope that pairs a nullable payload of type T with a nullable message and an
 * integer status.
 */
package com.github.cytavel

import com.google.gson.annotations.SerializedName

data class ObjectAjax<T>(
    @SerializedName("Object")
    var `object`: T?,
    @SerializedName("Message")
    var message: String?,
    @SerializedName("Status")
    var status: Int
)
