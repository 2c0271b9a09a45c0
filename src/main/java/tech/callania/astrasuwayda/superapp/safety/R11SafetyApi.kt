package tech.callania.astrasuwayda.superapp.safety

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** Safety client. Every call carries the caller's bearer in the Authorization header. */
interface R11SafetyApi {

    /** Whether SOS and the device registry are on, whether SOS runs in test mode, and the consent version. */
    @GET("api/v1/safety/capabilities")
    suspend fun capabilities(@Header("Authorization") bearer: String): Response<JsonObject>

    /** Register this app instance for the account. */
    @POST("api/v1/safety/devices/register")
    suspend fun register(
        @Header("Authorization") bearer: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Remove this app instance's registration. */
    @POST("api/v1/safety/devices/revoke")
    suspend fun revoke(
        @Header("Authorization") bearer: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Send an SOS report. */
    @POST("api/v1/safety/sos")
    suspend fun submit(
        @Header("Authorization") bearer: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** The caller's own incident and its status. */
    @GET("api/v1/safety/sos/{id}")
    suspend fun ownStatus(
        @Header("Authorization") bearer: String,
        @Path("id") incidentId: String,
    ): Response<JsonObject>
}
