/*
 * Wraps the mobility HTTP API in typed workflows for riders and drivers: booking taxis and
 * deliveries, dispatching, cancelling and moving jobs, driver offers, fare quotes, earnings,
 * history and presence. Every request is sent through the private call helper, which reads the
 * bearer from the session store, retries once after a 401, and turns failures into
 * R79Result.Error. Each workflow checks its inputs before any network call, answering 422 on bad
 * input, then checks the shape of the success body. A success body of the wrong shape becomes
 * error status -2, while -1 means a thrown exception left the server outcome unknown. Booking
 * methods chain calls: createTaxiAndDispatch may call dispatchExisting, and
 * createDeliveryAndDispatch first calls deliveryWriteAvailable.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import retrofit2.Response
import tech.callania.astrasuwayda.r9.R9Repository
import tech.callania.astrasuwayda.r9.R9SessionStore

/** Tolerant typed accessors: null when the key is absent or holds another kind of value. */
private fun JsonObject.long(k: String): Long? =
    runCatching { get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong }.getOrNull()
private fun JsonObject.int(k: String): Int? =
    runCatching { get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt }.getOrNull()
private fun JsonObject.double(k: String): Double? =
    runCatching { get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble }.getOrNull()
/**
 * Only JSON strings qualify, so a numeric value such as 12 returns null rather than "12".
 */
private fun JsonObject.string(k: String): String? =
    runCatching { get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString }.getOrNull()

/** Mobility workflows run with the signed-in session's bearer token. */
class R79MobilityOperations(
    private val api: R79MobilityApi,
    private val r9Repository: R9Repository,
    private val sessionStore: R9SessionStore
) {
    // Retries once with a refreshed token after a 401.
    private suspend fun call(
        operation: suspend (String) -> Response<JsonObject>
    ): R79Result<JsonObject> {
        // With no token, nothing is sent and the caller gets 401 SIGN_IN_REQUIRED, which differs
        // from SESSION_EXPIRED, the fallback for a 401 sent by the server.
        val access = sessionStore.accessToken ?: return R79Result.Error(401, "SIGN_IN_REQUIRED")
        return try {
            val first = operation("Bearer $access")
            // There is only one retry: if the second response is also 401, it goes to the error
            // mapping below as SESSION_EXPIRED or as the server's detail code.
            val response = if (first.code() != 401) first else {
                // This runs before the token is read again, so the retry uses whatever token the
                // session holds afterwards; its own result is not inspected.
                r9Repository.me(true)
                // The token is read again after r9Repository.me(true). If the session has no token by
                // then, the retry is skipped and sign-in is required.
                val replacement = sessionStore.accessToken
                    ?: return R79Result.Error(401, "SIGN_IN_REQUIRED")
                // The operation lambda runs a second time, so bodies built inside the lambda are
                // rebuilt, while objects captured from outside are sent again unchanged.
                operation("Bearer $replacement")
            }
            // A success status with no body, such as 204, is not treated as success; it falls
            // through to the mapping and becomes REQUEST_NOT_COMPLETED.
            if (response.isSuccessful && response.body() != null) {
                R79Result.Ok(response.body()!!)
            } else {
                // The server's detail is used only if the error body is at most 8192 characters,
                // parses as a JSON object, and holds a string detail of 3 to 96 capitals, digits
                // or underscores that starts with a letter. Any parse failure gives null. Example:
                // a 409 with detail "OFFER_TAKEN" keeps that code, while "offer taken" fails the
                // pattern and becomes STATE_CONFLICT.
                val detail = runCatching {
                    response.errorBody()?.string()?.takeIf { it.length <= 8192 }
                        ?.let(JsonParser::parseString)?.asJsonObject
                        ?.get("detail")
                        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                        ?.asString
                        ?.takeIf { candidate -> candidate.matches(Regex("[A-Z][A-Z0-9_]{2,95}")) }
                }.getOrNull()
                R79Result.Error(
                    response.code(),
                    detail ?: when (response.code()) {
                        401 -> "SESSION_EXPIRED"
                        403 -> "MOBILITY_PILOT_OR_ROLE_DENIED"
                        404 -> "ENDPOINT_UNAVAILABLE"
                        409 -> "STATE_CONFLICT"
                        422 -> "INVALID_REQUEST"
                        in 500..599 -> "SERVER_TEMPORARILY_UNAVAILABLE"
                        else -> "REQUEST_NOT_COMPLETED"
                    }
                )
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // reported as an unconfirmed network outcome.
            throw cancelled
        } catch (_: Exception) {
            // The outcome is unknown: the request may still have reached the server.
            R79Result.Error(-1, "NETWORK_OUTCOME_UNCONFIRMED_CHECK_MY_REQUESTS")
        }
    }

    // This always returns 422 without a network call, so callers must pass an idempotency key to
    // the other overload.
    @Deprecated("Use a stable draft idempotency key")
    suspend fun createTaxiAndDispatch(
        pickup: GeoPoint,
        destination: GeoPoint
    ): R79Result<R79BookingReceipt> =
        R79Result.Error(422, "BOOKING_IDEMPOTENCY_KEY_REQUIRED")

    suspend fun createTaxiAndDispatch(
        pickup: GeoPoint,
        destination: GeoPoint,
        idempotencyKey: String,
        selectedVehicleId: Long? = null,
        notes: String = ""
    ): R79Result<R79BookingReceipt> {
        // All checks run before any request: both points must be valid and must differ, and the
        // key must be 1 to 120 characters. Every failure returns the same 422 code.
        if (!pickup.valid || !destination.valid || pickup == destination || idempotencyKey.length !in 1..120) {
            return R79Result.Error(422, "VALID_COORDINATES_REQUIRED")
        }
        val create = JsonObject().apply {
            addProperty("idempotency_key", idempotencyKey)
            selectedVehicleId?.let { addProperty("selected_vehicle_id", it) }
            // Blank notes are left out of the body; other notes are trimmed and cut to 500
            // characters.
            notes.takeIf { it.isNotBlank() }?.let {
                addProperty("notes", it.trim().take(500))
            }
            addProperty("pickup_latitude", pickup.latitude)
            addProperty("pickup_longitude", pickup.longitude)
            addProperty("destination_latitude", destination.latitude)
            addProperty("destination_longitude", destination.longitude)
        }
        // A failed create is returned as it is, so nothing is dispatched when the booking itself
        // did not succeed.
        val request = call { api.createRequest(it, create) }
        if (request is R79Result.Error) return request
        val createBody = (request as R79Result.Ok).value
        // A success body without a numeric job_id gives -2, the status used for a success reply of
        // the wrong shape.
        val jobId = createBody.long("job_id")
            ?: return R79Result.Error(-2, "BOOKING_RESPONSE_MISSING_ID_CHECK_HISTORY")
        val status = createBody.string("status") ?: "REQUESTED"
        // When the create reply already carries a dispatch object, its status and offer count are
        // reported and no second dispatch is sent.
        createBody.get("dispatch")?.takeIf { it.isJsonObject }?.asJsonObject?.let { dispatch ->
            return R79Result.Ok(
                R79BookingReceipt(
                    jobId = jobId,
                    bookingStatus = status,
                    dispatchStatus = dispatch.string("status") ?: "UNCONFIRMED",
                    offers = dispatch.int("offers"),
                    dispatchHttpStatus = 200
                )
            )
        }
        // A booking for a selected vehicle is not sent to radius dispatch.
        if (selectedVehicleId != null) {
            // Offers are null and dispatchHttpStatus is -2 because there is no dispatch reply to
            // read.
            return R79Result.Ok(
                R79BookingReceipt(
                    jobId = jobId,
                    bookingStatus = status,
                    dispatchStatus = "SELECTED_DISPATCH_UNCONFIRMED",
                    offers = null,
                    dispatchHttpStatus = -2
                )
            )
        }
        // A status outside dispatchableMobilityStates is reported as EXISTING_SERVER_REQUEST and
        // is not dispatched.
        if (status !in dispatchableMobilityStates) {
            return R79Result.Ok(
                R79BookingReceipt(jobId, status, "EXISTING_SERVER_REQUEST", null, 200)
            )
        }
        // A dispatch failure does not fail the booking, because the job exists. The Ok receipt
        // carries the dispatch error's code and status; for example, a 409 becomes dispatchStatus
        // STATE_CONFLICT with dispatchHttpStatus 409.
        return when (val dispatch = dispatchExisting(jobId)) {
            is R79Result.Ok -> R79Result.Ok(
                R79BookingReceipt(
                    jobId = jobId,
                    bookingStatus = status,
                    dispatchStatus = dispatch.value.string("status") ?: "UNCONFIRMED",
                    offers = dispatch.value.int("offers"),
                    dispatchHttpStatus = 200
                )
            )
            is R79Result.Error -> R79Result.Ok(
                R79BookingReceipt(jobId, status, dispatch.code, null, dispatch.httpStatus)
            )
        }
    }

    suspend fun deliveryWriteAvailable(): R79Result<Boolean> {
        val response = call { api.deliveryCapabilities(it) }
        if (response is R79Result.Error) return response
        val body = (response as R79Result.Ok).value
        val contractVersion = body.string("contract_version")
        // A missing, null or non-boolean flag counts as false. All three conditions must hold, so
        // any other contract_version turns delivery writes off.
        val bookingWriteEnabled = body.get("booking_write_enabled")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean == true
        val atomicOfferClaimEnabled = body.get("atomic_offer_claim_enabled")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean == true
        val available = contractVersion == "ASTRA_DELIVERY_PREORDER_V1" &&
            bookingWriteEnabled &&
            atomicOfferClaimEnabled
        return R79Result.Ok(available)
    }

    suspend fun createDeliveryAndDispatch(
        draft: AstraDeliveryDraft,
        idempotencyKey: String
    ): R79Result<R79BookingReceipt> {
        // Delivery keys must be 10 to 120 characters, a narrower range than the taxi path's 1 to
        // 120.
        if (idempotencyKey.length !in 10..120) {
            return R79Result.Error(422, "INVALID_IDEMPOTENCY_KEY")
        }
        // validate returns an error code or null; a code stops the request with 422 before any
        // network call.
        AstraDeliveryOrderPolicy.validate(draft)?.let { return R79Result.Error(422, it) }
        val pickup = draft.pickup
            ?: return R79Result.Error(422, "SELECT_BOTH_LOCATIONS")
        val destination = draft.destination
            ?: return R79Result.Error(422, "SELECT_BOTH_LOCATIONS")
        // The capability check runs on every create. Any failure of it, including network or auth
        // errors, is reported as 503 instead of its own status.
        val writeAvailable = deliveryWriteAvailable()
        if (writeAvailable !is R79Result.Ok || !writeAvailable.value) {
            return R79Result.Error(503, "DELIVERY_WRITE_NOT_ACTIVATED")
        }

        // Text fields are trimmed and sent even when empty; only the ready time is left out, and
        // only when it is null.
        val body = JsonObject().apply {
            addProperty("contract_version", "ASTRA_DELIVERY_PREORDER_V1")
            addProperty("idempotency_key", idempotencyKey)
            addProperty("kind", draft.kind.name)
            addProperty("pickup_latitude", pickup.latitude)
            addProperty("pickup_longitude", pickup.longitude)
            addProperty("destination_latitude", destination.latitude)
            addProperty("destination_longitude", destination.longitude)
            addProperty("merchant_name", draft.merchantName.trim())
            addProperty("merchant_phone", draft.merchantPhone.trim())
            addProperty("sender_name", draft.senderName.trim())
            addProperty("sender_phone", draft.senderPhone.trim())
            addProperty("recipient_name", draft.recipientName.trim())
            addProperty("recipient_phone", draft.recipientPhone.trim())
            addProperty("order_description", draft.orderDescription.trim())
            addProperty("order_reference", draft.orderReference.trim())
            draft.pickupReadyAtEpochMillis?.let {
                addProperty("pickup_ready_at_epoch_ms", it)
            }
            addProperty("instructions", draft.instructions.trim())
        }
        val response = call { api.createDeliveryRequest(it, body) }
        if (response is R79Result.Error) return response
        val result = (response as R79Result.Ok).value
        val jobId = result.long("job_id")
            ?: return R79Result.Error(-2, "BOOKING_RESPONSE_MISSING_ID_CHECK_HISTORY")
        val status = result.string("status") ?: "REQUESTED"
        // No client-side dispatch follows. Without a dispatch object, the receipt says
        // SERVER_DISPATCH_UNCONFIRMED with dispatchHttpStatus -2.
        val dispatch = result.get("dispatch")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
        return R79Result.Ok(
            R79BookingReceipt(
                jobId = jobId,
                bookingStatus = status,
                dispatchStatus = dispatch?.string("status") ?: "SERVER_DISPATCH_UNCONFIRMED",
                offers = dispatch?.int("offers"),
                dispatchHttpStatus = if (dispatch != null) 200 else -2
            )
        )
    }

    suspend fun r111ExactBookingEligible(
        vehicleId: Long,
        pickup: GeoPoint
    ): R79Result<Boolean> {
        // A non-positive vehicle id or an invalid pickup is refused with 422 before the request.
        if (vehicleId <= 0L || !pickup.valid) {
            return R79Result.Error(422, "INVALID_VEHICLE_OR_PICKUP")
        }
        val response = call {
            api.r111ExactBookingEligibility(
                it,
                vehicleId,
                pickup.latitude,
                pickup.longitude
            )
        }
        if (response is R79Result.Error) return response
        val body = (response as R79Result.Ok).value
        val echoedVehicleId = body.long("vehicle_id")
        val eligible = body.get("eligible")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean
        // The echoed vehicle_id must equal the requested one and eligible must be a boolean;
        // otherwise the result is -2, so a reply about another vehicle is never read as
        // eligibility.
        if (echoedVehicleId != vehicleId || eligible == null) {
            return R79Result.Error(-2, "INVALID_BOOKING_ELIGIBILITY_RESPONSE")
        }
        return R79Result.Ok(eligible)
    }

    // before defaults to Long.MAX_VALUE, the same value loadRideHistory sends for a null pageId.
    suspend fun loadDriverHistory(before: Long = Long.MAX_VALUE): R79Result<JsonObject> =
        call { api.driverHistory(it, before) }

    /** A page of the driver history as items and the next page's cursor (null on the last page). */
    suspend fun loadRideHistory(pageId: Long? = null): R79Result<R100RideHistoryPage> {
        val response = loadDriverHistory(pageId ?: Long.MAX_VALUE)
        if (response is R79Result.Error) return response
        val body = (response as R79Result.Ok).value
        val items = body.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return R79Result.Error(-2, "UNEXPECTED_HISTORY_FORMAT")
        // Entries that are not objects are dropped without failing the page; next_before is null
        // when it is absent or not a number.
        return R79Result.Ok(R100RideHistoryPage(items.mapNotNull { it.takeIf { item -> item.isJsonObject }?.asJsonObject }, body.long("next_before")))
    }

    suspend fun loadRideSummary(jobId: Long): R79Result<JsonObject> =
        call { api.rideSummary(it, jobId) }

    // The key is sent as request_key, and the other arguments are passed to the server without
    // local checks.
    suspend fun sendSafetyReport(
        jobId: Long,
        category: String,
        description: String,
        key: String
    ): R79Result<JsonObject> =
        call { access ->
            val body = JsonObject().apply {
                addProperty("category", category)
                addProperty("description", description)
                addProperty("request_key", key)
            }
            api.safetyReport(access, jobId, body)
        }

    // A non-positive id is refused before any request, both here and when createTaxiAndDispatch
    // calls this method.
    suspend fun dispatchExisting(jobId: Long): R79Result<JsonObject> {
        if (jobId <= 0) return R79Result.Error(422, "INVALID_JOB_ID")
        // The body carries a fixed radius_m of 8000 and is built inside the lambda, so a retry
        // after a 401 sends a fresh copy.
        return call { access ->
            val body = JsonObject().apply { addProperty("radius_m", 8000) }
            api.dispatch(access, jobId, body)
        }
    }

    suspend fun cancelExisting(jobId: Long): R79Result<String> {
        if (jobId <= 0) return R79Result.Error(422, "INVALID_JOB_ID")
        val response = call { api.cancelRequest(it, jobId) }
        if (response is R79Result.Error) return response
        // Only an explicit CANCELLED status counts. A 200 with any other status returns -2
        // CANCELLATION_UNCONFIRMED, which cancel maps to Failed, not Unavailable.
        return if ((response as R79Result.Ok).value.string("status") == "CANCELLED") {
            R79Result.Ok("CANCELLED")
        } else {
            R79Result.Error(-2, "CANCELLATION_UNCONFIRMED")
        }
    }

    /**
     * The tracking screen's cancel: a network failure, a missing endpoint or a server fault is
     * Unavailable (try later); any other refusal is Failed with its code.
     */
    suspend fun cancel(request: MobilityCancelRequest): MobilityOperationResult =
        when (val result = cancelExisting(request.jobId)) {
            is R79Result.Ok -> MobilityOperationResult.Success(result.value)
            is R79Result.Error ->
                if (result.httpStatus == -1 || result.httpStatus == 404 || result.httpStatus >= 500) MobilityOperationResult.Unavailable
                else MobilityOperationResult.Failed(result.httpStatus, result.code)
        }

    suspend fun transitionJob(jobId: Long, next: String): R79Result<String> {
        if (jobId <= 0) return R79Result.Error(422, "INVALID_JOB_ID")
        val response = call { access ->
            api.transition(access, jobId, JsonObject().apply { addProperty("status", next) })
        }
        if (response is R79Result.Error) return response
        // The server must echo the requested status exactly. For example, asking for ARRIVED and
        // getting back IN_PROGRESS returns -2 TRANSITION_UNCONFIRMED.
        return if ((response as R79Result.Ok).value.string("status") == next) {
            R79Result.Ok(next)
        } else {
            R79Result.Error(-2, "TRANSITION_UNCONFIRMED")
        }
    }

    suspend fun getOffers(): R79Result<List<R79DriverOffer>> {
        val response = call { api.offers(it) }
        if (response is R79Result.Error) return response
        val items = (response as R79Result.Ok).value.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return R79Result.Error(-2, "UNEXPECTED_OFFERS_FORMAT")
        // Unlike getActiveJobDetails, a malformed offer is skipped and the rest are still
        // returned, so the list can be shorter than items.
        val parsed = items.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val item = element.asJsonObject
            val offerId = item.long("offer_id") ?: return@mapNotNull null
            val jobId = item.long("job_id") ?: return@mapNotNull null
            val pickupLat = item.double("pickup_latitude") ?: return@mapNotNull null
            val pickupLng = item.double("pickup_longitude") ?: return@mapNotNull null
            val pickup = GeoPoint(pickupLat, pickupLng)
            if (!pickup.valid) return@mapNotNull null
            // A missing or invalid destination becomes null and the offer is kept, while a missing
            // or invalid pickup drops the offer.
            val destination = run {
                val lat = item.double("destination_latitude")
                val lng = item.double("destination_longitude")
                if (lat == null || lng == null) null
                else GeoPoint(lat, lng).takeIf { it.valid }
            }
            // Only TAXI and DELIVERY offers are kept; any other or missing kind drops the item.
            val kind = item.string("kind")?.takeIf { it in setOf("TAXI", "DELIVERY") }
                ?: return@mapNotNull null
            // agreed_fare accepts any primitive, so the number 1500 and the string "1500" both
            // become "1500". merchant_name is cut to 120 characters.
            R79DriverOffer(
                offerId = offerId,
                jobId = jobId,
                kind = kind,
                pickup = pickup,
                destination = destination,
                expiresAt = item.string("expires_at"),
                passengerCount = item.int("passenger_count"),
                agreedFare = item.get("agreed_fare")
                    ?.takeIf { !it.isJsonNull && it.isJsonPrimitive }
                    ?.asString,
                fareCurrency = item.string("fare_currency"),
                notes = item.string("notes"),
                straightLineKm = item.double("straight_line_km"),
                merchantName = item.string("merchant_name")?.take(120),
                pickupReadyAt = item.string("pickup_ready_at")
            )
        }
        return R79Result.Ok(parsed)
    }

    suspend fun getActiveJobDetails(): R79Result<List<R96ActiveJob>> {
        val response = call { api.activeJobs(it) }
        if (response is R79Result.Error) return response
        val items = (response as R79Result.Ok).value.get("items")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?: return R79Result.Error(-2, "UNEXPECTED_ACTIVE_JOBS_FORMAT")
        // The returns inside map leave getActiveJobDetails itself, so one malformed item fails the
        // whole list with its own -2 code instead of being skipped.
        val parsed = items.map { element ->
            val item = element.takeIf { it.isJsonObject }?.asJsonObject
                ?: return R79Result.Error(-2, "UNEXPECTED_ACTIVE_JOB")
            val jobId = item.long("job_id")?.takeIf { it > 0 }
                ?: return R79Result.Error(-2, "ACTIVE_JOB_ID_MISSING")
            val kind = item.string("kind")?.takeIf { it in setOf("TAXI", "DELIVERY") }
                ?: return R79Result.Error(-2, "ACTIVE_JOB_KIND_MISSING")
            val status = item.string("status")
                ?: return R79Result.Error(-2, "ACTIVE_JOB_STATUS_MISSING")
            // A position with a missing coordinate, or one that is not valid, becomes null and the
            // job is still kept.
            fun point(prefix: String): GeoPoint? {
                val lat = item.double("${prefix}_latitude")
                val lng = item.double("${prefix}_longitude")
                return if (lat == null || lng == null) null else GeoPoint(lat, lng).takeIf { it.valid }
            }
            R96ActiveJob(jobId, kind, status, point("pickup"), point("destination"))
        }
        return R79Result.Ok(parsed)
    }

    suspend fun getActiveJobs(): R79Result<Int> {
        val details = getActiveJobDetails()
        if (details is R79Result.Error) return details
        // Parsing is all-or-nothing, so whenever the result is Ok this count equals the number of
        // items the server sent.
        return R79Result.Ok((details as R79Result.Ok).value.size)
    }

    suspend fun acceptOffer(offerId: Long, key: UUID): R79Result<String> {
        if (offerId <= 0) return R79Result.Error(422, "INVALID_OFFER")
        // The UUID is sent as idempotency_key in the accept body.
        val response = call { access ->
            api.accept(
                access,
                offerId,
                JsonObject().apply { addProperty("idempotency_key", key.toString()) }
            )
        }
        if (response is R79Result.Error) return response
        // A reply without a status string reads as ACCEPTED.
        return R79Result.Ok((response as R79Result.Ok).value.string("status") ?: "ACCEPTED")
    }

    suspend fun declineOffer(offerId: Long): R79Result<String> {
        if (offerId <= 0) return R79Result.Error(422, "INVALID_OFFER")
        val response = call { api.decline(it, offerId) }
        if (response is R79Result.Error) return response
        // A reply without a status string reads as DECLINE_UNCONFIRMED, not as declined.
        return R79Result.Ok((response as R79Result.Ok).value.string("status") ?: "DECLINE_UNCONFIRMED")
    }

    // Returns null unless all three ids are positive, currency is exactly SYP, status is present,
    // and amount_syp is a string decimal above zero with at most two decimals. For example,
    // "1500.50" passes, while "1500.505", "0" and a bare number 1500 fail. The amount string is
    // kept as received.
    private fun JsonObject.parseR111Quote(): R111FareQuote? {
        val quoteId = long("quote_id") ?: return null
        val jobId = long("job_id") ?: return null
        val offerId = long("offer_id") ?: return null
        val amount = string("amount_syp") ?: return null
        if (quoteId <= 0L || jobId <= 0L || offerId <= 0L || string("currency") != "SYP") return null
        val decimal = amount.toBigDecimalOrNull() ?: return null
        if (decimal.signum() <= 0 || decimal.scale() > 2) return null
        return R111FareQuote(
            quoteId = quoteId,
            jobId = jobId,
            offerId = offerId,
            amountSyp = amount,
            status = string("status") ?: return null,
            expiresAt = string("expires_at")
        )
    }

    suspend fun r111DriverQuote(offerId: Long): R79Result<R111FareQuote> {
        if (offerId <= 0L) return R79Result.Error(422, "INVALID_OFFER")
        val response = call { api.r111DriverQuote(it, offerId) }
        if (response is R79Result.Error) return response
        val quote = (response as R79Result.Ok).value.parseR111Quote()
            ?: return R79Result.Error(-2, "UNEXPECTED_FARE_RESPONSE")
        return R79Result.Ok(quote)
    }

    suspend fun r111ProposeFare(
        offerId: Long,
        amount: String,
        proposalKey: UUID
    ): R79Result<R111FareQuote> {
        // The amount must be above zero, have at most two decimals and be at most 9999999999.
        // toPlainString removes exponent notation: "1E+3" has scale -3, passes, and is sent as
        // "1000".
        val decimal = amount.toBigDecimalOrNull()
            ?: return R79Result.Error(422, "INVALID_SYP_AMOUNT")
        if (offerId <= 0L || decimal.signum() <= 0 || decimal.scale() > 2 ||
            decimal > BigDecimal("9999999999")) {
            return R79Result.Error(422, "INVALID_SYP_AMOUNT")
        }
        val response = call { access ->
            api.r111Propose(
                access,
                offerId,
                JsonObject().apply {
                    addProperty("proposal_key", proposalKey.toString())
                    addProperty("amount_syp", decimal.toPlainString())
                    addProperty("currency", "SYP")
                }
            )
        }
        if (response is R79Result.Error) return response
        val quote = (response as R79Result.Ok).value.parseR111Quote()
            ?: return R79Result.Error(-2, "UNEXPECTED_FARE_RESPONSE")
        return R79Result.Ok(quote)
    }

    suspend fun r111RiderFares(jobId: Long): R79Result<R111RiderFares> {
        if (jobId <= 0L) return R79Result.Error(422, "INVALID_JOB_ID")
        val response = call { api.r111RiderQuotes(it, jobId) }
        if (response is R79Result.Error) return response
        val body = (response as R79Result.Ok).value
        // The reply must echo the requested job_id and must carry a job_status string and a quotes
        // array.
        val echoedJobId = body.long("job_id")
        val status = body.string("job_status")
        val rawQuotes = body.get("quotes")?.takeIf { it.isJsonArray }?.asJsonArray
        if (echoedJobId != jobId || status == null || rawQuotes == null) {
            return R79Result.Error(-2, "UNEXPECTED_FARE_RESPONSE")
        }
        // Parsing is all-or-nothing. If any quote fails to parse or names another job, the whole
        // reply is rejected; for example, 3 raw quotes with one bad one give 2 against 3 and a -2
        // error.
        val quotes = rawQuotes.mapNotNull { it.takeIf { item -> item.isJsonObject }?.asJsonObject?.parseR111Quote() }
        if (quotes.size != rawQuotes.size() || quotes.any { it.jobId != jobId }) {
            return R79Result.Error(-2, "UNEXPECTED_FARE_RESPONSE")
        }
        return R79Result.Ok(R111RiderFares(jobId, status, quotes))
    }

    suspend fun r111RiderDecision(
        jobId: Long,
        quoteId: Long,
        approve: Boolean,
        decisionKey: UUID
    ): R79Result<String> {
        if (jobId <= 0L || quoteId <= 0L) return R79Result.Error(422, "INVALID_QUOTE")
        val response = call { access ->
            api.r111Decide(
                access,
                jobId,
                quoteId,
                JsonObject().apply {
                    addProperty("decision_key", decisionKey.toString())
                    addProperty("decision", if (approve) "APPROVE" else "REJECT")
                }
            )
        }
        if (response is R79Result.Error) return response
        val body = (response as R79Result.Ok).value
        val status = body.string("status")
        val bookingStatus = body.string("booking_status")
        val echoedQuoteId = body.long("quote_id")
        // Approve expects ACCEPTED and reject expects REJECTED. The same quote_id must be echoed
        // and booking_status must be present, and that booking status is the returned value.
        if (echoedQuoteId != quoteId || status != (if (approve) "ACCEPTED" else "REJECTED") || bookingStatus == null) {
            return R79Result.Error(-2, "DECISION_UNCONFIRMED_CHECK_BOOKING")
        }
        return R79Result.Ok(bookingStatus)
    }

    suspend fun r111DriverGross(): R79Result<R111GrossSummary> {
        val response = call { api.r111GrossEarnings(it) }
        if (response is R79Result.Error) return response
        val body = (response as R79Result.Ok).value
        val total = body.string("gross_completed_total_syp")
        val rawItems = body.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
        // The total and each item amount must parse as decimals, but unlike quotes they may be
        // zero, negative or have any number of decimals.
        if (body.string("currency") != "SYP" || total == null ||
            total.toBigDecimalOrNull() == null || rawItems == null) {
            return R79Result.Error(-2, "UNEXPECTED_EARNINGS_RESPONSE")
        }
        val items = rawItems.mapNotNull { raw ->
            val item = raw.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val jobId = item.long("job_id") ?: return@mapNotNull null
            val gross = item.string("gross_amount_syp") ?: return@mapNotNull null
            if (jobId <= 0L || gross.toBigDecimalOrNull() == null ||
                item.string("currency") != "SYP"
            ) {
                return@mapNotNull null
            }
            R111GrossEarning(
                jobId = jobId,
                grossSyp = gross,
                earnedAt = item.string("earned_at")
            )
        }
        // Any dropped item fails the whole summary, so a partial earnings list is never returned.
        if (items.size != rawItems.size()) {
            return R79Result.Error(-2, "UNEXPECTED_EARNINGS_RESPONSE")
        }
        val settlementNotConfirmed = body.get("settlement_is_not_confirmed")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean
        // The fourth argument is true only when settlement_is_not_confirmed is an explicit boolean
        // false; a missing or non-boolean flag gives false.
        return R79Result.Ok(
            R111GrossSummary(total, "SYP", items, settlementNotConfirmed == false)
        )
    }

    suspend fun sendLocation(
        capability: String,
        desiredOnline: Boolean,
        point: GeoPoint
    ): R79Result<Boolean> {
        // Only TAXI or DELIVERY with a valid point is sent; anything else returns 422 before the
        // request.
        if (capability !in setOf("TAXI", "DELIVERY") || !point.valid) {
            return R79Result.Error(422, "VALID_LOCATION_REQUIRED")
        }
        val response = call { access ->
            api.location(access, JsonObject().apply {
                addProperty("capability", capability)
                addProperty("desired_online", desiredOnline)
                addProperty("latitude", point.latitude)
                addProperty("longitude", point.longitude)
            })
        }
        if (response is R79Result.Error) return response
        val online = (response as R79Result.Ok).value.get("online")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean
            ?: return R79Result.Error(-2, "PRESENCE_ACK_MISSING")
        // The server's online flag must match the request. For example, desiredOnline true with
        // online false returns PRESENCE_ACK_MISMATCH, so the caller does not take the driver as
        // online.
        if (online != desiredOnline) {
            return R79Result.Error(-2, "PRESENCE_ACK_MISMATCH")
        }
        return R79Result.Ok(online)
    }

}
