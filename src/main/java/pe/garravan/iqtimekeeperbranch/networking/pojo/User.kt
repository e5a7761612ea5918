/*
 * A user record, Serializable and mapped to JSON by Gson. The companion saves the current user as
 * JSON under Constants.CURRENT_USER in the default preferences. It also reports whether such a
 * value exists and turns it back into a User.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import android.app.Activity

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.Serializable

import pe.garravan.iqtimekeeperbranch.util.Constants

data class User(
        @SerializedName("first_name")
        @JvmField var firstName: String? = null,
        @SerializedName("last_name")
        @JvmField var lastName: String? = null,
        @SerializedName("organization_id")
        @JvmField var organizationId: Int? = null,
        @SerializedName("id")
        @JvmField var userId: Int? = null
) : Serializable {

    companion object {

        @JvmStatic
        fun isUserLoggedin(activity: Activity?): Boolean {
            // Logged in means only that the stored string is not empty; the JSON is not parsed.
            return PreferenceManager.getDefaultSharedPreferences(activity).getString(Constants.CURRENT_USER, "") != ""
        }

        @JvmStatic
        fun storeUserObject(activity: Activity?, user: User) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val gson = Gson()
            val jsonCurrentUser = gson.toJson(user)
            // apply() writes in the background, and this replaces any stored user.
            preferences.edit().putString(Constants.CURRENT_USER, jsonCurrentUser).apply()
        }

        @JvmStatic
        fun getUserObject(activity: Activity?): User? {
            val jsonCurrentUser = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(Constants.CURRENT_USER, "" )
            // An empty value gives null without parsing, the same rule isUserLoggedin uses.
            return if(jsonCurrentUser == "")
                null
            else
                Gson().fromJson(jsonCurrentUser, User::class.java)
        }
    }
}
