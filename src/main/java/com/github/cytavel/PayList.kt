/*
 * A Gson-mapped payment record; the JSON keys PayDate, Account and ExpireDate become nullable
 * strings.
 */
package com.github.cytavel

import com.google.gson.annotations.SerializedName

data class PayList(@SerializedName(value="PayDate") var PayDate:String?,
                   @SerializedName(value="Account") var Account:String?,
                   @SerializedName(value="ExpireDate") var ExpireDate:String?,
)
