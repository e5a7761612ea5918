/*
 * Gson-mapped reply with a status, a list of User records and an APIError; each may be null.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

data class UserListResponse(
        @SerializedName(value = "status")
        var status: String? = null,
        @SerializedName(value = "data")
        var data: List<User>? = null,
        @SerializedName(value = "error")
        var error: APIError? = null
)
