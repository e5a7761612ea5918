/*
 * Holds the COVID screening settings, meaning the question list plus whether to ask questions and
 * take temperature, and keeps them in default shared preferences as JSON under sp_question_covid.
 * storeDataSelected writes that key and getCurrentDataObject reads it back, returning null while
 * nothing has been stored, since the empty default string parses to null.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import android.app.Activity

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Data(
    @SerializedName("covid_questions")
    var covidQuestions: List<CovidQuestion> ?= null,
    @SerializedName("should_ask_questions")
    var shouldAskQuestions: Boolean ?= null,
    @SerializedName("should_take_temperature")
    var shouldTakeTemperature: Boolean ?= null,
) : Serializable {

    companion object {
        @JvmStatic
        fun storeDataSelected(ctx: Activity?, data: Data) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(
                "sp_question_covid",
                Gson().toJson(data)
            ).apply()
        }

        @JvmStatic
        fun getCurrentDataObject(activity: Activity?): Data? {
            val json = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("sp_question_covid", "")
            return Gson().fromJson(json, Data::class.java)
        }
    }
}
