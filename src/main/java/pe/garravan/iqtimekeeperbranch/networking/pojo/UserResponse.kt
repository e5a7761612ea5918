package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

/**
 * Answer of start_session and compare_face: data holds the user and, after a face comparison, the
 * capture log recorded for them.
 */
data class UserResponse(
        @SerializedName("status")
        var status: String? = null,
        @SerializedName("data")
        var data: CaptureKey? = null,
        @SerializedName("error")
        var error: APIError? = null
)
