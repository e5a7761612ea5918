/*
 * Gson-mapped reply to sending a temperature, holding only a nullable status and APIError.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

data class SendTemperatureResponse(
        @SerializedName("status")
        var status: String? = null,
        @SerializedName("error")
        var error: APIError? = null
)
