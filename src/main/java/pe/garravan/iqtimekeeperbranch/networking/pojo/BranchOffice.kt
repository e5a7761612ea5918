/*
 * Models one branch office as Gson maps it from JSON, and keeps the selected branch in the default
 * shared preferences as a JSON string. storeBranchSelected writes a branch under
 * sp_branch_selected and getCurrentBranchObject reads that same key back, so a read returns
 * whatever the last store wrote.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import android.app.Activity

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Changing a property name leaves the JSON unchanged, but changing a SerializedName value breaks
 * both server parsing and branches already stored in preferences.
 */
data class BranchOffice(
        @SerializedName("id")
        var id: Int,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName("lat")
        var latitude: Double? = null,

        @SerializedName("lon")
        var longitude: Double? = null,

        @SerializedName("updated_at")
        var updatedAt: String? = null,

        @SerializedName("organization_id")
        var organizationId: Int ?= null,

        @SerializedName("minimum_distance_to_check")
        var minimumDistanceToCheck: Int ?= null,

        @SerializedName("sensor_ip")
        var sensorIP: String ?= null,

        @SerializedName("apply_covid")
        var applyCovid: Boolean ?= null
) : Serializable {

        companion object {
                @JvmStatic
                fun storeBranchSelected(ctx: Activity?, branchSelected: BranchOffice) {
                        // The key must match the one read in getCurrentBranchObject; apply()
                        // updates the in-memory preferences at once and writes to disk in the
                        // background, so an immediate read sees the new branch.
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(
                                "sp_branch_selected",
                                Gson().toJson(branchSelected)
                        ).apply()
                }

                @JvmStatic
                fun getCurrentBranchObject(activity: Activity?): BranchOffice? {
                        // With nothing stored, the default empty string reaches Gson, which
                        // returns null for empty input: no branch is stored yet.
                        val json = PreferenceManager.getDefaultSharedPreferences(activity)
                                .getString("sp_branch_selected", "")
                        // Gson skips Kotlin constructor defaults, so absent keys leave nullable
                        // fields null and id at 0.
                        return Gson().fromJson(json, BranchOffice::class.java)
                }
        }
}
