package pe.garravan.iqtimekeeperbranch.networking

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Built once on first access and shared by every caller. Connect, read and write each time out
     * after 60 seconds. The system property iqtimekeeper.api.url points it at another server.
     */
    private val retrofit: Retrofit by lazy {

        Retrofit.Builder()
            .baseUrl(System.getProperty("iqtimekeeper.api.url", "https://www.attendance-service.example/api/v1/"))
            .client(OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @JvmStatic
    fun getClient(): Retrofit = retrofit
}
