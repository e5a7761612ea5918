/*
 * Holds one question's id and text; Serializable so that Data, which lists these, serializes too.
 */
package pe.garravan.iqtimekeeperbranch.networking.pojo

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CovidQuestion(
    @SerializedName("id")
    var id: Int ?= null,
    @SerializedName("text")
    var text: String ?= null
) : Serializable
