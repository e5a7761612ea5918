package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

/**
 * Response wrapper whose data is a single TimeCheck.
 */
data class TimeCheckResponse(
        @SerializedName("status")
        var status: String? = null,
        @SerializedName("data")
        var data: TimeCheck? = null,
        @SerializedName("error")
        var error: APIError? = null
)
