/*
 * Gson model of an error body; any field absent from the JSON stays null.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

data class APIError (
    @SerializedName("description")
    var description: String?=null,

    @SerializedName("reason")
    var reason: String?=null,

    @SerializedName("suggestion")
    var suggestion: String?=null
)
