package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

/**
 * Answer of should_apply_covid: question says whether to take the temperature and which questions
 * to ask.
 */
data class shouldApplyCovidResponse(
        @SerializedName("status")
        var status: String? = null,
        @SerializedName("question")
        var question: Data? = null,
        @SerializedName("error")
        var error: APIError? = null
)
