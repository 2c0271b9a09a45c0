/*
 * Retrofit GET for the mobility status: callers pass the whole Authorization value and read status
 * codes from the raw Response.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface OperatorAccountStatusApi {
    @GET("api/v1/account/mobility-status")
    suspend fun get(@Header("Authorization") bearer: String): Response<JsonObject>
}
