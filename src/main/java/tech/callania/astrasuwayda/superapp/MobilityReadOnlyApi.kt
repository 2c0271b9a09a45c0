/*
 * Retrofit endpoint that fetches the caller's mobility requests as raw JSON, authorized by the
 * given header value.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonElement

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface MobilityReadOnlyApi {
    @GET("api/v1/mobility/me/requests")
    suspend fun myRequests(
        @Header("Authorization") authorization: String
    ): Response<JsonElement>
}
