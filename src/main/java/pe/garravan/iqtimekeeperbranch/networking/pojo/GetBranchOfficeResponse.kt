/*
 * Gson-mapped reply holding a status, a BranchOffice under "data" and an APIError, all nullable.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

data class GetBranchOfficeResponse(
        @SerializedName("status")
        var status: String? = null,
        @SerializedName("data")
        var data: BranchOffice? = null,
        @SerializedName("error")
        var error: APIError? = null
)
