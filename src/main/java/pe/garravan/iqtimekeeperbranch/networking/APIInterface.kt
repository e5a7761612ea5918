/*
 * Retrofit description of the attendance backend, where each method builds a Call that the caller
 * must execute or enqueue. Gson turns each reply into the named response type. Every endpoint
 * except startSession and getBranch sends the session token in the access-token header. Form
 * endpoints send their Fields as a URL-encoded body and multipart ones send parts, while Path
 * values are placed into the URL and Query values are appended to it.
 */
package pe.garravan.iqtimekeeperbranch.networking

import java.util.HashMap
import okhttp3.MultipartBody
import okhttp3.RequestBody
import pe.garravan.iqtimekeeperbranch.networking.pojo.AdminAuthResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.BranchOfficeResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.GetBranchOfficeResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.SendTemperatureResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.TimeCheckResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.UserListResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.UserResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.shouldApplyCovidResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface APIInterface {

    /**
     * Takes no token; it is the only endpoint here that sends email and password.
     */
    @FormUrlEncoded
    @POST("sessions/start_session")
    fun startSession(@Field("email") email: String,
                        @Field("password") password: String) : Call<UserResponse>

    /**
     * q carries the search text, and both query parameters are sent on every call.
     */
    @GET("users")
    fun getUsers(@Header("access-token") authToken: String,
                     @Query("organization_id") organizationId: Int,
                     @Query("q") query: String) : Call<UserListResponse>

    @FormUrlEncoded
    @POST("users/{user_id}/admin_authorization")
    fun adminAuthorization(@Header("access-token") authToken: String,
                           @Path("user_id") userId: Int,
                           @Field("password") password: String) : Call<AdminAuthResponse>

    /**
     * PATCH with a single file part; a null userId makes Retrofit throw when it builds the
     * request, since path values may not be null.
     */
    @Multipart
    @PATCH("users/{user_id}/register_photo")
    fun registerPhoto(@Header("access-token") authToken: String,
                        @Path("user_id") userId: Int?,
                        @Part file: MultipartBody.Part) : Call<AdminAuthResponse>

    @GET("branch_offices")
    fun getBranches(@Header("access-token") authToken: String,
                        @Query("organization_id") organizationId: Int) : Call<BranchOfficeResponse>

    @GET("branch_offices/{branch_id}")
    fun getBranch(@Path("branch_id") branch_id: Int?) : Call<GetBranchOfficeResponse>

    /**
     * Retrofit leaves out any null Field, so a check without temperature, answers or capture id
     * sends only the fields given; branchOfficeId must not be null.
     */
    @FormUrlEncoded
    @POST("branch_offices/{branch_id}/time_checks")
    fun createTimeCheck(@Header("access-token") apiKey: String,
                            @Path("branch_id") branchOfficeId: Int?,
                            @Field("user_id") userId: Int?,
                            @Field("check_type") checkType: String?,
                            @Field("temperature") temperature: String?,
                            @Field("covid_answers") answers: String?,
                            @Field("capture_log_id") captureId: String?) : Call<TimeCheckResponse>

    /**
     * Retrofit rejects a null hashBody map when building the request, whereas a null picture part
     * is simply left out.
     */
    @Multipart
    @POST("users/compare_face")
    fun compareFace(@Header("access-token") apiKey: String,
                            @PartMap hashBody: HashMap<String, RequestBody>?,
                            @Part picture: MultipartBody.Part?) : Call<UserResponse>

    @FormUrlEncoded
    @POST("branch_offices/{branch_office_id}/temperature_registration")
    fun sendTemperatureRegister(@Header("access-token") apiKey: String,
                                @Path("branch_office_id") branchOfficeId: Int?,
                                @Field("user_id") userId: Int,
                                @Field("temperature") temperature: String) : Call<SendTemperatureResponse>

    /**
     * A GET, so userId and checkType travel in the query string rather than a body.
     */
    @GET("branch_offices/should_apply_covid")
    fun getShouldApplyCovid(@Header("access-token") apiKey: String,
                            @Query("user_id") userId: Int,
                            @Query("check_type") checkType: String) : Call<shouldApplyCovidResponse>
}
