/*
 * Retrofit service that fetches one Temperature reading from the sensor.
 */
package pe.garravan.iqtimekeeperbranch.networking

import pe.garravan.iqtimekeeperbranch.networking.pojo.Temperature
import retrofit2.Call
import retrofit2.http.GET

interface APISensor {

    /**
     * The leading slash resolves against the host root, dropping any base-URL path.
     */
    @GET("/temperature/1")
    fun getTemperature() : Call<Temperature>
}
