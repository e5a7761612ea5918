/*
 * Pairs a user with a capture log, read by Gson from user and capture_log.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

data class CaptureKey(
        @SerializedName("user")
        var user: User? = null,

        @SerializedName("capture_log")
        var captureLog: CaptureLog? = null
)
