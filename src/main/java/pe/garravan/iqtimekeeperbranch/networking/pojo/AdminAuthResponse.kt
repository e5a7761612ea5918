/*
 * Gson model of the admin authorization reply: a status plus an optional nested APIError.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

data class AdminAuthResponse (
    @SerializedName("status")
    var status: String?=null,

    @SerializedName("error")
    var error: APIError?=null
)
