/*
 * Declares Retrofit suspend calls against api/v1 paths for auth, catalog, search, offers, public
 * lists and direct ratings. Each call returns a Retrofit Response, so non-success HTTP codes
 * arrive as values the caller must check, while network failures can still throw. Most bodies stay
 * as Gson JsonObject or JsonElement for callers to parse; only the marketplace home and the public
 * rating decode into DTOs. Only me, myRating, putRating and deleteRating take an Authorization
 * header, and it is passed on every call rather than added centrally.
 */
package tech.callania.astrasuwayda.r9

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface R9Api {
    @POST("api/v1/auth/register")
    suspend fun registerEmail(@Body body: EmailRegisterBody): Response<JsonObject>

    @POST("api/v1/auth/verify-email")
    suspend fun verifyEmail(@Body body: EmailVerifyBody): Response<JsonObject>

    @POST("api/v1/auth/verify-email/resend")
    suspend fun resendEmailVerification(@Body body: EmailResendBody): Response<JsonObject>

    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginBody): Response<JsonObject>

    /**
     * Takes a RefreshBody, the same type logout sends, and neither call carries an Authorization
     * header.
     */
    @POST("api/v1/auth/refresh")
    suspend fun refresh(@Body body: RefreshBody): Response<JsonObject>

    @POST("api/v1/auth/logout")
    suspend fun logout(@Body body: RefreshBody): Response<JsonObject>

    /**
     * The header value is sent exactly as given, so the caller must include any scheme prefix the
     * server expects.
     */
    @GET("api/v1/users/me")
    suspend fun me(@Header("Authorization") authorization: String): Response<JsonObject>

    @GET("api/v1/marketplace/home")
    suspend fun marketplaceHome(): Response<MarketplaceHomeDto>

    @GET("api/v1/catalog/providers")
    suspend fun catalogProviders(): Response<JsonElement>

    @GET("api/v1/catalog/organizations")
    suspend fun catalogOrganizations(): Response<JsonElement>

    /**
     * q is required here; limit falls back to 50, as it does for organization discovery.
     */
    @GET("api/v1/catalog/discovery/providers")
    suspend fun discoveryProviders(@Query("q") query: String, @Query("limit") limit: Int = 50): Response<JsonElement>

    @GET("api/v1/catalog/discovery/organizations")
    suspend fun discoveryOrganizations(@Query("q") query: String, @Query("limit") limit: Int = 50): Response<JsonElement>

    /**
     * Directory search falls back to 24 results when no limit is passed, fewer than the discovery
     * calls.
     */
    @GET("api/v1/mobile/search/directory")
    suspend fun directorySearch(@Query("q") query: String, @Query("limit") limit: Int = 24): Response<JsonElement>

    /**
     * This is sent as an untyped map, so key names and value types are not checked at compile
     * time. Without @JvmSuppressWildcards the parameter compiles to Map<String, ?>, which Retrofit
     * refuses.
     */
    @POST("api/v1/mobile/search/assistant")
    suspend fun assistantSearch(@Body body: @JvmSuppressWildcards Map<String, Any?>): Response<JsonElement>

    @GET("api/v1/mobile/pharmacies/duty")
    suspend fun pharmacyDuty(): Response<JsonElement>

    /**
     * Also falls back to 24 when no limit is given.
     */
    @GET("api/v1/offers")
    suspend fun publicOffers(@Query("limit") limit: Int = 24): Response<JsonElement>

    /**
     * The public lists of doctors, pharmacies, medical-device shops and optical shops, used when the home
     * payload carries no rated entity.
     */
    @GET("api/v1/public/doctors")
    suspend fun publicDoctors(): Response<JsonElement>

    @GET("api/v1/public/pharmacies")
    suspend fun publicPharmacies(): Response<JsonElement>

    @GET("api/v1/public/medical-devices")
    suspend fun publicMedicalDevices(): Response<JsonElement>

    @GET("api/v1/public/optical-shops")
    suspend fun publicOpticalShops(): Response<JsonElement>

    @GET("api/v1/catalog/providers/{id}")
    suspend fun providerDetail(@Path("id") id: String): Response<JsonObject>

    @GET("api/v1/catalog/organizations/{id}")
    suspend fun organizationDetail(@Path("id") id: String): Response<JsonObject>

    /**
     * Needs no header and decodes into DirectRatingDto, unlike the /me variant below, which
     * returns a raw JsonObject.
     */
    @GET("api/v1/service-interactions/direct-ratings/{type}/{id}")
    suspend fun publicRating(@Path("type") type: String, @Path("id") id: String): Response<DirectRatingDto>

    @GET("api/v1/service-interactions/direct-ratings/{type}/{id}/me")
    suspend fun myRating(
        @Header("Authorization") authorization: String,
        @Path("type") type: String,
        @Path("id") id: String,
    ): Response<JsonObject>

    /**
     * Writes to the same type/id path that publicRating reads, with the new values sent as a
     * DirectRatingBody.
     */
    @PUT("api/v1/service-interactions/direct-ratings/{type}/{id}")
    suspend fun putRating(
        @Header("Authorization") authorization: String,
        @Path("type") type: String,
        @Path("id") id: String,
        @Body body: DirectRatingBody,
    ): Response<JsonObject>

    @DELETE("api/v1/service-interactions/direct-ratings/{type}/{id}")
    suspend fun deleteRating(
        @Header("Authorization") authorization: String,
        @Path("type") type: String,
        @Path("id") id: String,
    ): Response<JsonObject>
}
