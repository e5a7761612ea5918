/*
 * Keeps one chosen DirectionIP in the default shared preferences as a JSON string under a fixed
 * key; directionIPSelected writes it and getCurrentDirectionIPObject reads it back with Gson.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import android.app.Activity

import androidx.preference.PreferenceManager

import com.google.gson.Gson

data class DirectionIP(
        var ip: String? = null
){
    companion object {
        @JvmStatic
        fun directionIPSelected(activity: Activity?, directionIP: DirectionIP){
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val gson = Gson()
            val jsonCurrentDirectionIP = gson.toJson(directionIP)
            // apply() saves in the background, and a new call replaces the previous selection.
            preferences.edit().putString("sp_direction_ip_selected", jsonCurrentDirectionIP).apply()
        }

        @JvmStatic
        fun getCurrentDirectionIPObject(activity: Activity?): DirectionIP? {
            val jsonCurrentDirectionIP = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("sp_direction_ip_selected", "" )
            // If nothing was saved, the stored value is the empty default, and Gson returns null
            // for it.
            return Gson().fromJson(jsonCurrentDirectionIP, DirectionIP::class.java)
        }
    }
}
