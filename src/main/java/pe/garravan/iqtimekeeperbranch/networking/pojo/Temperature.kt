/*
 * Gson-mapped temperature record: status, the "temperatura" value and a message, all nullable
 * strings.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

data class Temperature(
        @SerializedName("status")
        var status: String? = null,
        @SerializedName("temperatura")
        var temperatura: String? = null,
        @SerializedName("message")
        var message: String? = null
)
