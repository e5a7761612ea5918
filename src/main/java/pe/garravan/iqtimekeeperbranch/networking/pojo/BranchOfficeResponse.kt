/*
 * Holds a branch-list reply as Gson parses it; keys missing from the JSON leave their property
 * null.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

data class BranchOfficeResponse(
        @SerializedName("status")
        var status: String? = null,

        @SerializedName("data")
        var data: List<BranchOffice>? = null,

        @SerializedName("error")
        var error: APIError? = null
)
