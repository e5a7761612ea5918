/*
 * A time check records branch office, id, time, coordinates, wifi name, check type and status,
 * with JSON names set for Gson. It is built only from a Parcel; the companion reads the last check
 * type from the default preferences.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import android.content.Context
import android.os.Parcel

import androidx.preference.PreferenceManager

import com.google.gson.annotations.SerializedName

open class TimeCheck protected constructor(parcel: Parcel){
    @SerializedName("branch_office")
    var mBranchOffice: BranchOffice? = null
    @SerializedName("id")
    var mId: String? = null
    @SerializedName("time")
    var mTime: String? = null
    @SerializedName("lat")
    var mLatitude: Double? = null
    @SerializedName("lon")
    var mLongitude: Double? = null
    @SerializedName("wifi")
    var mNetworkName: String? = null
    @SerializedName("check_type")
    var mCheckType: String? = null
    @SerializedName("status")
    var mStatus: String? = null

    /**
     * This block must stay below the property declarations, because Kotlin runs them in text
     * order. It reads the parcel in a fixed order: serializable, two strings, two doubles, three
     * strings.
     */
    init{
        mBranchOffice = parcel.readSerializable() as BranchOffice?
        mId = parcel.readString()
        mTime = parcel.readString()
        // readDouble yields a primitive, so both coordinates are non-null after construction.
        mLatitude = parcel.readDouble()
        mLongitude = parcel.readDouble()
        mNetworkName = parcel.readString()
        mCheckType = parcel.readString()
        mStatus = parcel.readString()
    }

    companion object {
        fun getLastCheckType(activity: Context?): String? {
            // Returns the empty string when no check type was saved, and this class only reads the
            // key.
            return PreferenceManager.getDefaultSharedPreferences(activity).getString("sp_last_check_type", "")
        }
    }
}
