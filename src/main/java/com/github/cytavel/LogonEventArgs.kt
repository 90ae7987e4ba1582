/*
 * Gson-mapped logon outcome: a client id, an optional error message, a status code, and user info
 * that defaults to null when absent.
 */
package com.github.cytavel

import com.google.gson.annotations.SerializedName

data class LogonEventArgs(
    @SerializedName("ClientIDC")
    var ClientIDC: String,
    @SerializedName("ErrorMsg")
    var ErrorMsg: String?,
    @SerializedName("status")
    var status: Int,
    @SerializedName("LoginUserInfo")
    var LoginUserInfo: LoginUserInfo? = null
)
