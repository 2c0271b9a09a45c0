package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Mobility client. Every call carries the caller's bearer in the Authorization header. */
interface R79MobilityApi {

    /** Create a taxi request. */
    @POST("api/v1/mobility/requests/taxi")
    suspend fun createRequest(
        @Header("Authorization") bearer: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Create a delivery request. */
    @POST("api/v1/mobility/requests/delivery")
    suspend fun createDeliveryRequest(
        @Header("Authorization") bearer: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Whether delivery requests may be written (contract version and the two write flags). */
    @GET("api/v1/mobility/delivery/capabilities")
    suspend fun deliveryCapabilities(@Header("Authorization") bearer: String): Response<JsonObject>

    /** Move a request to another state. */
    @POST("api/v1/mobility/requests/{jobId}/transition")
    suspend fun transition(
        @Header("Authorization") bearer: String,
        @Path("jobId") jobId: Long,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Rider cancel. */
    @POST("api/v1/mobility/requests/{jobId}/cancel")
    suspend fun cancelRequest(
        @Header("Authorization") bearer: String,
        @Path("jobId") jobId: Long,
    ): Response<JsonObject>

    /** Caller's active jobs. */
    @GET("api/v1/mobility/me/active-jobs")
    suspend fun activeJobs(@Header("Authorization") bearer: String): Response<JsonObject>

    /** Offers open to the calling driver. */
    @GET("api/v1/mobility/me/offers")
    suspend fun offers(@Header("Authorization") bearer: String): Response<JsonObject>

    /** Dispatch a request to a specific driver. */
    @POST("api/v1/mobility/requests/{jobId}/r91-dispatch")
    suspend fun dispatch(
        @Header("Authorization") bearer: String,
        @Path("jobId") jobId: Long,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Accept an offer. */
    @POST("api/v1/mobility/offers/{offerId}/accept")
    suspend fun accept(
        @Header("Authorization") bearer: String,
        @Path("offerId") offerId: Long,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /**
     * Decline an offer. Unlike [accept], this call sends no body; the path carries the offer id,
     * so pass [R79DriverOffer.offerId] here, not its jobId. Retrofit sends the bearer string
     * unchanged as the Authorization value, so it must already hold the whole header value. The
     * reply comes back as a raw Response, so a non-2xx status does not throw and the caller has to
     * check it.
     */
    @POST("api/v1/mobility/offers/{offerId}/decline")
    suspend fun decline(
        @Header("Authorization") bearer: String,
        @Path("offerId") offerId: Long,
    ): Response<JsonObject>

    /** Report the caller's current position. */
    @POST("api/v1/mobility-workspace/me/location")
    suspend fun location(
        @Header("Authorization") bearer: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Driver ride-safety report for a job. */
    @POST("api/v1/mobility/r100/requests/{jobId}/safety-report")
    suspend fun safetyReport(
        @Header("Authorization") bearer: String,
        @Path("jobId") jobId: Long,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Read-only vehicle summary for a job. */
    @GET("api/v1/mobility/r100/requests/{jobId}/vehicle-summary")
    suspend fun rideSummary(
        @Header("Authorization") bearer: String,
        @Path("jobId") jobId: Long,
    ): Response<JsonObject>

    /** Driver's own booking history, paged by the [before] boundary. */
    @GET("api/v1/mobility/r100/me/driver-history")
    suspend fun driverHistory(
        @Header("Authorization") bearer: String,
        @Query("before") before: Long,
    ): Response<JsonObject>

    /** Booking eligibility of a vehicle for the given pickup position. */
    @GET("api/v1/mobility/r100/vehicles/{vehicleId}/booking-eligibility")
    suspend fun r111ExactBookingEligibility(
        @Header("Authorization") bearer: String,
        @Path("vehicleId") vehicleId: Long,
        @Query("pickup_latitude") pickupLatitude: Double,
        @Query("pickup_longitude") pickupLongitude: Double,
    ): Response<JsonObject>

    /** Rider reads the driver quotes for a job. */
    @GET("api/v1/mobility/r111/requests/{jobId}/quote")
    suspend fun r111RiderQuotes(
        @Header("Authorization") bearer: String,
        @Path("jobId") jobId: Long,
    ): Response<JsonObject>

    /** Driver reads the quote of an offer. */
    @GET("api/v1/mobility/r111/offers/{offerId}/quote")
    suspend fun r111DriverQuote(
        @Header("Authorization") bearer: String,
        @Path("offerId") offerId: Long,
    ): Response<JsonObject>

    /** Driver proposes a fare on an offer. */
    @POST("api/v1/mobility/r111/offers/{offerId}/quote")
    suspend fun r111Propose(
        @Header("Authorization") bearer: String,
        @Path("offerId") offerId: Long,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Rider decides on one driver quote. */
    @POST("api/v1/mobility/r111/requests/{jobId}/quotes/{quoteId}/decision")
    suspend fun r111Decide(
        @Header("Authorization") bearer: String,
        @Path("jobId") jobId: Long,
        @Path("quoteId") quoteId: Long,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /** Driver's own gross earnings. */
    @GET("api/v1/mobility/r111/me/driver-gross-earnings")
    suspend fun r111GrossEarnings(
        @Header("Authorization") bearer: String,
    ): Response<JsonObject>
}
