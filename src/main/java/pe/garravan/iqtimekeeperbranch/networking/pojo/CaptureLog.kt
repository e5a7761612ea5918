/*
 * Keeps the log id and branch office id as strings, unlike BranchOffice's Int id.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

data class CaptureLog(
        @SerializedName("branch_office_id")
        var branchOfficeId: String? = null,

        @SerializedName("id")
        var id: String? = null,
)
