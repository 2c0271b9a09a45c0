// Stand-in for the app's server, the mobility part: public capabilities and fleet, taxi and delivery requests
// with their dispatch to nearby online operators, the rider's requests and cancel, the driver's offers, active
// jobs, trip transitions and position, tracking, road routes, vehicle summaries and photos, driver history, fare
// quotes (R111) and earnings, trip safety reports. A rider's request becomes the offers the drivers see; accepting
// and moving it on changes what tracking and "my requests" show. The seeded operators no account drives act on
// their own (see [autopilot]), so a run with no driver signed in moves too. State in [MobilityState]; accounts, phone codes and the
// registration contract in MobilityAccountRoutes.kt.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.Instant
import javax.imageio.ImageIO
import standin.MobilityState.jobs
import standin.MobilityState.offers
import standin.MobilityState.operators
import standin.MobilityState.quotes

object MobilityRoutes {
    private const val M = "/api/v1/mobility"

    fun register() {
        MobilityState.operators // loads the seed and the operators' accounts when the server starts
        StandInServer.route("GET", "/api/v1/public/mobility/capabilities", ::capabilities)
        StandInServer.route("GET", "/api/v1/public/mobility/fleet", ::fleet)
        StandInServer.route("GET", "$M/delivery/capabilities", ::deliveryCapabilities)
        StandInServer.route("GET", "$M/r100/vehicles/(\\d+)/booking-eligibility", ::bookingEligibility)
        StandInServer.route("POST", "$M/requests/taxi", ::createTaxi)
        StandInServer.route("POST", "$M/requests/delivery", ::createDelivery)
        StandInServer.route("POST", "$M/requests/(\\d+)/r91-dispatch", ::dispatch)
        StandInServer.route("POST", "$M/requests/(\\d+)/cancel", ::cancel)
        StandInServer.route("POST", "$M/requests/(\\d+)/transition", ::transition)
        StandInServer.route("GET", "$M/me/requests", ::myRequests)
        StandInServer.route("GET", "$M/me/offers", ::myOffers)
        StandInServer.route("POST", "$M/offers/(\\d+)/accept", ::accept)
        StandInServer.route("POST", "$M/offers/(\\d+)/decline", ::decline)
        StandInServer.route("GET", "$M/me/active-jobs", ::activeJobs)
        StandInServer.route("POST", "/api/v1/mobility-workspace/me/location", ::location)
        StandInServer.route("GET", "/api/v1/mobility-workspace/jobs/([^/]+)/tracking", ::tracking)
        StandInServer.route("GET", "/api/v1/road-route", ::roadRoute)
        StandInServer.route("GET", "$M/r100/requests/(\\d+)/vehicle-summary", ::vehicleSummary)
        StandInServer.route("GET", "$M/r100/(vehicles|drivers)/(\\d+)/photo", ::photo)
        StandInServer.route("GET", "$M/r100/me/driver-history", ::driverHistory)
        StandInServer.route("POST", "$M/r100/requests/(\\d+)/safety-report", ::safetyReport)
        StandInServer.route("GET", "$M/r111/requests/(\\d+)/quote", ::riderQuotes)
        StandInServer.route("POST", "$M/r111/requests/(\\d+)/quotes/(\\d+)/decision", ::decide)
        StandInServer.route("GET", "$M/r111/offers/(\\d+)/quote", ::driverQuote)
        StandInServer.route("POST", "$M/r111/offers/(\\d+)/quote", ::propose)
        StandInServer.route("GET", "$M/r111/me/driver-gross-earnings", ::earnings)
        StandInServer.route("GET", "/api/", ::photon)
        MobilityAccountRoutes.register()
    }

    /**
     * Runs a handler for a signed-in caller, one at a time over the shared state. While the switch
     * service_available is off the service answers 503 with a plain text, as a gateway in front of it would.
     */
    private fun signedIn(call: Call, handle: (Account) -> Reply): Reply {
        if (!MobilityState.flag("service_available")) return Reply(503, mapOf("detail" to "mobility service is restarting"))
        val account = Accounts.byBearer(call) ?: return error(401, "SESSION_EXPIRED")
        return synchronized(MobilityState) { MobilityState.expireOffers(); handle(account) }
    }

    // ── Public ──────────────────────────────────────────────────────────────

    private fun capabilities(call: Call) = ok(mapOf(
        "contract" to "ASTRA_R91R87_PILOT_CAPABILITIES",
        "booking_enabled" to MobilityState.flag("booking_enabled"),
        "pilot_enabled" to MobilityState.flag("pilot_enabled"),
        "booking_write_enabled" to MobilityState.flag("booking_write_enabled"),
    ))

    private fun fleet(call: Call) = synchronized(MobilityState) {
        ok(mapOf("items" to operators.values.filter { it.capability == "TAXI" }.map { op ->
            val free = op.online && MobilityState.activeJobOf(op) == null
            mapOf(
                "operator_id" to op.id, "public_name" to op.publicName, "office_name" to op.office, "rating" to op.rating,
                "verified" to op.verified, "review_status" to op.fleetState.lowercase(),
                "availability_status" to when { !op.online -> "offline"; free -> "online"; else -> "on_trip" },
                "driver_photo_url" to "$M/r100/drivers/${op.id}/photo",
                "vehicles" to listOfNotNull(op.vehicle?.let { v ->
                    mapOf(
                        "vehicle_id" to v.id, "make" to v.make, "model" to v.model, "color" to v.color, "model_year" to v.modelYear,
                        "vehicle_class" to v.tier, "vehicle_type" to v.type, "verified" to (v.state == "VERIFIED"),
                        "review_status" to v.state.lowercase(), "is_available" to free, "exact_selection_available" to v.exactSelection,
                        "vehicle_photo_url" to "$M/r100/vehicles/${v.id}/photo",
                    )
                }),
            )
        }))
    }

    private fun deliveryCapabilities(call: Call) = signedIn(call) {
        ok(mapOf(
            "contract_version" to "ASTRA_DELIVERY_PREORDER_V1",
            "booking_write_enabled" to MobilityState.flag("delivery_write_enabled"),
            "atomic_offer_claim_enabled" to MobilityState.flag("atomic_offer_claim_enabled"),
        ))
    }

    /** A car can be booked exactly when it is verified, free, online and within 30 km of the pickup. */
    private fun eligible(op: Operator, pickup: Point): Boolean {
        val v = op.vehicle ?: return false
        return op.verified && v.state == "VERIFIED" && v.exactSelection && op.online && MobilityState.activeJobOf(op) == null &&
            MobilityState.inArea(pickup) && MobilityState.metres(op.position, pickup) <= 30_000
    }

    private fun bookingEligibility(call: Call) = signedIn(call) {
        val vehicleId = call.groups[0].toLong()
        val op = MobilityState.operatorOfVehicle(vehicleId) ?: return@signedIn error(404, "VEHICLE_NOT_FOUND")
        val pickup = point(call.query["pickup_latitude"]?.toDoubleOrNull(), call.query["pickup_longitude"]?.toDoubleOrNull())
            ?: return@signedIn error(422, "INVALID_PICKUP")
        ok(mapOf("vehicle_id" to vehicleId, "eligible" to eligible(op, pickup)))
    }

    // ── Rider ───────────────────────────────────────────────────────────────

    private fun point(lat: Double?, lon: Double?) = if (lat == null || lon == null) null else Point(lat, lon)
    private fun JsonObject.number(name: String) = (get(name) as? JsonPrimitive)?.takeIf { it.isNumber }?.asDouble
    private fun JsonObject.text(name: String) = (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.asString?.trim().orEmpty()
    private fun JsonObject.endpoint(prefix: String) = point(number("${prefix}_latitude"), number("${prefix}_longitude"))

    /** The checks a new request of either kind passes; null when it may be made. */
    private fun refusal(rider: Account, key: String, keyRange: IntRange, pickup: Point?, destination: Point?): Reply? = when {
        key.length !in keyRange -> error(422, "INVALID_IDEMPOTENCY_KEY")
        pickup == null || destination == null -> error(422, "VALID_COORDINATES_REQUIRED")
        !MobilityState.inArea(pickup) || !MobilityState.inArea(destination) -> error(422, "OUTSIDE_SERVICE_AREA")
        jobs.values.any { it.riderId == rider.id && it.status !in MobilityState.terminal } -> error(409, "CUSTOMER_ACTIVE_REQUEST_EXISTS")
        else -> null
    }

    private fun receipt(job: Job, dispatch: Boolean) = buildMap {
        put("job_id", job.id)
        put("status", job.status)
        if (dispatch) put("dispatch", mapOf("status" to job.status, "offers" to offers.values.count { it.jobId == job.id && it.status == "PENDING" }))
    }

    private fun createTaxi(call: Call) = signedIn(call) { rider ->
        val body = call.json
        val key = body.text("idempotency_key")
        jobs.values.firstOrNull { it.riderId == rider.id && it.key == key }?.let { return@signedIn ok(receipt(it, it.selectedVehicleId != null)) }
        if (!MobilityState.flag("booking_write_enabled")) return@signedIn error(503, "BOOKING_WRITE_DISABLED")
        val pickup = body.endpoint("pickup")
        val destination = body.endpoint("destination")
        refusal(rider, key, 1..120, pickup, destination)?.let { return@signedIn it }
        val selected = body.number("selected_vehicle_id")?.toLong()
        val chosen = selected?.let { MobilityState.operatorOfVehicle(it)?.takeIf { op -> eligible(op, pickup!!) } ?: return@signedIn error(409, "SELECTED_VEHICLE_UNAVAILABLE") }
        val job = Job(MobilityState.nextId(), "TAXI", rider.id, key, pickup!!, destination!!, body.text("notes").take(500), selected, null)
        jobs[job.id] = job
        // A chosen car gets the one offer at once; otherwise the app asks for radius dispatch.
        if (chosen != null) offerTo(job, listOf(chosen))
        ok(receipt(job, chosen != null))
    }

    private fun createDelivery(call: Call) = signedIn(call) { rider ->
        val body = call.json
        val key = body.text("idempotency_key")
        jobs.values.firstOrNull { it.riderId == rider.id && it.key == key }?.let { return@signedIn ok(receipt(it, true)) }
        if (body.text("contract_version") != "ASTRA_DELIVERY_PREORDER_V1") return@signedIn error(422, "CONTRACT_VERSION_MISMATCH")
        if (!MobilityState.flag("delivery_write_enabled")) return@signedIn error(503, "DELIVERY_WRITE_NOT_ACTIVATED")
        val kind = body.text("kind")
        val missing = when {
            kind !in setOf("SHOP_PICKUP", "PERSONAL_PARCEL") -> "DELIVERY_KIND_REQUIRED"
            body.text("recipient_name").length < 2 || body.text("recipient_phone").count(Char::isDigit) < 7 -> "RECIPIENT_REQUIRED"
            kind == "SHOP_PICKUP" && body.text("merchant_name").length < 2 -> "MERCHANT_NAME_REQUIRED"
            kind == "PERSONAL_PARCEL" && body.text("sender_name").length < 2 -> "SENDER_NAME_REQUIRED"
            body.text("order_description").length < 3 -> "ORDER_DESCRIPTION_REQUIRED"
            else -> null
        }
        missing?.let { return@signedIn error(422, it) }
        val pickup = body.endpoint("pickup")
        val destination = body.endpoint("destination")
        refusal(rider, key, 10..120, pickup, destination)?.let { return@signedIn it }
        val job = Job(MobilityState.nextId(), "DELIVERY", rider.id, key, pickup!!, destination!!, body.text("instructions").take(500), null, body.deepCopy())
        jobs[job.id] = job
        // Deliveries are dispatched by the server as they are made.
        offerTo(job, nearby(job, MobilityState.setting("dispatch_radius_m").asDouble))
        ok(receipt(job, true))
    }

    /** Online, verified, free operators of the job's kind within the radius of its pickup, not offered it but for offers that expired. */
    private fun nearby(job: Job, radius: Double) = operators.values.filter { op ->
        op.capability == job.kind && op.verified && op.online && MobilityState.activeJobOf(op) == null &&
            MobilityState.metres(op.position, job.pickup) <= radius && offers.values.none { it.jobId == job.id && it.operatorId == op.id && it.status != "EXPIRED" }
    }

    private fun offerTo(job: Job, candidates: List<Operator>) {
        val expires = Instant.now().plusSeconds(MobilityState.setting("offer_ttl_seconds").asLong)
        candidates.forEach { op ->
            val offer = Offer(MobilityState.nextId(), job.id, op.id, expires).also { offers[it.id] = it }
            if (op.id in MobilityState.autonomous) autoQuote(job, offer)
        }
        job.status = when {
            offers.values.any { it.jobId == job.id && it.status == "PENDING" } -> "OFFERED"
            job.kind == "TAXI" -> "SEARCHING"
            else -> "SEARCHING_COURIER"
        }
    }

    private fun ownJob(call: Call, rider: Account): Job? = jobs[call.groups[0].toLong()]?.takeIf { it.riderId == rider.id }

    private fun dispatch(call: Call) = signedIn(call) { rider ->
        val job = ownJob(call, rider) ?: return@signedIn error(404, "REQUEST_NOT_FOUND")
        if (job.status !in setOf("REQUESTED", "SEARCHING", "SEARCHING_COURIER", "OFFERED")) return@signedIn error(409, "STATE_CONFLICT")
        val radius = (call.json.number("radius_m") ?: MobilityState.setting("dispatch_radius_m").asDouble).coerceIn(500.0, 30_000.0)
        val found = nearby(job, radius)
        offerTo(job, found)
        ok(mapOf("job_id" to job.id, "status" to job.status, "offers" to found.size))
    }

    private fun myRequests(call: Call) = signedIn(call) { rider ->
        ok(mapOf("items" to jobs.values.filter { it.riderId == rider.id }.sortedByDescending { it.id }.map { job ->
            mapOf(
                "id" to job.id, "kind" to job.kind, "status" to job.status, "created_at" to job.createdAt.toString(),
                "notes" to job.notes, "straight_line_km" to km(job),
            )
        }))
    }

    private fun km(job: Job) = Math.round(MobilityState.metres(job.pickup, job.destination) / 100.0) / 10.0

    private fun retractOffers(job: Job) = offers.values.filter { it.jobId == job.id && it.status == "PENDING" }.forEach { it.status = "RETRACTED" }

    private fun cancel(call: Call) = signedIn(call) { rider ->
        val job = ownJob(call, rider) ?: return@signedIn error(404, "REQUEST_NOT_FOUND")
        if (job.status !in MobilityState.cancellable) return@signedIn error(409, "NOT_CANCELLABLE")
        job.status = "CANCELLED"
        job.endedAt = Instant.now()
        retractOffers(job)
        ok(mapOf("job_id" to job.id, "status" to job.status))
    }

    // ── Driver / courier ────────────────────────────────────────────────────

    private fun ownOffer(call: Call, driver: Account): Offer? =
        offers[call.groups[0].toLong()]?.takeIf { offer -> MobilityState.operatorsOf(driver).any { it.id == offer.operatorId } }

    private fun myOffers(call: Call) = signedIn(call) { driver ->
        val mine = MobilityState.operatorsOf(driver).map { it.id }.toSet()
        ok(mapOf("items" to offers.values.filter { it.operatorId in mine && it.status == "PENDING" }.map { offer ->
            val job = jobs.getValue(offer.jobId)
            val d = job.delivery
            mapOf(
                "offer_id" to offer.id, "job_id" to job.id, "kind" to job.kind,
                "pickup_latitude" to job.pickup.lat, "pickup_longitude" to job.pickup.lon,
                "destination_latitude" to job.destination.lat, "destination_longitude" to job.destination.lon,
                "expires_at" to offer.expiresAt.toString(), "passenger_count" to if (job.kind == "TAXI") 1 else 0,
                "agreed_fare" to job.agreedFare, "fare_currency" to "SYP", "notes" to job.notes, "straight_line_km" to km(job),
                "merchant_name" to d?.text("merchant_name"),
                "pickup_ready_at" to d?.number("pickup_ready_at_epoch_ms")?.let { Instant.ofEpochMilli(it.toLong()).toString() },
            )
        }))
    }

    private fun accept(call: Call) = signedIn(call) { driver ->
        val offer = ownOffer(call, driver) ?: return@signedIn error(404, "OFFER_NOT_FOUND")
        val key = call.json.text("idempotency_key")
        val job = jobs.getValue(offer.jobId)
        if (offer.status == "ACCEPTED" && offer.acceptKey == key) return@signedIn ok(mapOf("status" to "ACCEPTED", "job_id" to job.id))
        if (offer.status != "PENDING" || job.operatorId != null || job.status in MobilityState.terminal) return@signedIn error(409, "OFFER_EXPIRED")
        val op = operators.getValue(offer.operatorId)
        if (MobilityState.activeJobOf(op) != null) return@signedIn error(409, "OPERATOR_BUSY")
        if (job.selectedVehicleId != null && op.vehicle?.id != job.selectedVehicleId) return@signedIn error(409, "R100_SELECTED_VEHICLE_UNAVAILABLE")
        offer.status = "ACCEPTED"
        offer.acceptKey = key
        retractOffers(job)
        job.operatorId = op.id
        job.status = "ACCEPTED"
        job.acceptedAt = Instant.now()
        ok(mapOf("status" to "ACCEPTED", "job_id" to job.id))
    }

    private fun decline(call: Call) = signedIn(call) { driver ->
        val offer = ownOffer(call, driver) ?: return@signedIn error(404, "OFFER_NOT_FOUND")
        if (offer.status != "PENDING") return@signedIn error(409, "OFFER_EXPIRED")
        offer.status = "DECLINED"
        MobilityState.searchAgainWhenNoOfferPending(jobs.getValue(offer.jobId))
        ok(mapOf("status" to "DECLINED", "offer_id" to offer.id))
    }

    private fun jobPoints(job: Job) = mapOf(
        "pickup_latitude" to job.pickup.lat, "pickup_longitude" to job.pickup.lon,
        "destination_latitude" to job.destination.lat, "destination_longitude" to job.destination.lon,
    )

    private fun activeJobs(call: Call) = signedIn(call) { driver ->
        val mine = MobilityState.operatorsOf(driver).map { it.id }.toSet()
        ok(mapOf("items" to jobs.values.filter { it.operatorId in mine && it.status !in MobilityState.terminal }.map { job ->
            mapOf("job_id" to job.id, "kind" to job.kind, "status" to job.status) + jobPoints(job)
        }))
    }

    /** Only the assigned operator moves a job, one step at a time along its kind's chain. */
    private fun transition(call: Call) = signedIn(call) { driver ->
        val job = jobs[call.groups[0].toLong()] ?: return@signedIn error(404, "REQUEST_NOT_FOUND")
        if (MobilityState.operatorsOf(driver).none { it.id == job.operatorId }) return@signedIn error(403, "NOT_ASSIGNED_OPERATOR")
        val steps = if (job.kind == "TAXI") MobilityState.rideSteps else MobilityState.deliverySteps
        val next = call.json.text("status")
        val at = steps.indexOf(job.status)
        if (at < 0 || steps.getOrNull(at + 1) != next) return@signedIn error(409, "INVALID_TRANSITION")
        job.status = next
        if (next in MobilityState.terminal) job.endedAt = Instant.now()
        ok(mapOf("job_id" to job.id, "status" to job.status))
    }

    private fun location(call: Call) = signedIn(call) { driver ->
        val body = call.json
        val op = MobilityState.operatorsOf(driver).firstOrNull { it.capability == body.text("capability") }
            ?: return@signedIn error(403, "MOBILITY_PILOT_OR_ROLE_DENIED")
        if (!op.verified) return@signedIn error(403, "OPERATOR_NOT_VERIFIED")
        val at = point(body.number("latitude"), body.number("longitude")) ?: return@signedIn error(422, "VALID_LOCATION_REQUIRED")
        if (!MobilityState.inArea(at)) return@signedIn error(422, "OUTSIDE_SERVICE_AREA")
        val online = body.get("desired_online")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        op.online = online
        op.position = at
        op.seenAt = System.currentTimeMillis()
        StandInServer.log("operator ${op.id} ${if (online) "online" else "offline"} at ${at.lat},${at.lon}")
        ok(mapOf("online" to online, "capability" to op.capability, "operator_id" to op.id))
    }

    // ── Tracking, route, vehicle ────────────────────────────────────────────

    /** A job its rider or its assigned operator's account may read. */
    private fun readableJob(call: Call, account: Account, id: Long): Job? =
        jobs[id]?.takeIf { job -> job.riderId == account.id || MobilityState.operatorsOf(account).any { it.id == job.operatorId } }

    private fun tracking(call: Call) = signedIn(call) { account ->
        val id = call.groups[0].toLongOrNull() ?: return@signedIn error(404, "REQUEST_NOT_FOUND")
        if (jobs[id] == null) return@signedIn error(404, "REQUEST_NOT_FOUND")
        val job = readableJob(call, account, id) ?: return@signedIn error(403, "ACCESS_DENIED")
        if (job.riderId == account.id) autopilot(job)
        val op = job.operatorId?.let { operators[it] }
        val fresh = op != null && MobilityState.fresh(op)
        ok(buildMap {
            put("job_id", job.id)
            put("status", job.status)
            put("operator_id", op?.id)
            put("public_name", op?.publicName)
            put("location_fresh", fresh)
            if (fresh) {
                put("latitude", op!!.position.lat)
                put("longitude", op.position.lon)
                put("last_heartbeat_at", Instant.ofEpochMilli(op.seenAt.coerceAtMost(System.currentTimeMillis())).toString())
            }
            putAll(jobPoints(job))
        })
    }

    /** A road-like path: along the pickup's parallel, then along the drop-off's meridian, at ~300 m steps. */
    private fun roadRoute(call: Call): Reply {
        val q = call.query
        val a = point(q["pickup_lat"]?.toDoubleOrNull(), q["pickup_lon"]?.toDoubleOrNull())
        val b = point(q["drop_lat"]?.toDoubleOrNull(), q["drop_lon"]?.toDoubleOrNull())
        if (a == null || b == null) return error(422, "INVALID_POINTS")
        if (!MobilityState.inArea(a) || !MobilityState.inArea(b)) return error(422, "OUTSIDE_SERVICE_AREA")
        // The reply has the shape of an OSRM route response: routes carrying a GeoJSON LineString
        // geometry, a distance in metres and a duration in seconds. Unlike OSRM, it leaves out the
        // top-level code and waypoints and each route's legs, and its path follows no road
        // network. It is two straight legs that meet where the pickup's latitude crosses the
        // drop-off's longitude, and the leg shorter than 1 m is dropped.
        val corner = Point(a.lat, b.lon)
        val legs = listOf(a to corner, corner to b).filter { MobilityState.metres(it.first, it.second) > 1 }
        val path = mutableListOf(listOf(a.lon, a.lat))
        legs.forEach { (from, to) ->
            val steps = (MobilityState.metres(from, to) / 300).toInt().coerceAtLeast(1)
            (1..steps).forEach { i -> path += listOf(from.lon + (to.lon - from.lon) * i / steps, from.lat + (to.lat - from.lat) * i / steps) }
        }
        val metres = legs.sumOf { MobilityState.metres(it.first, it.second) }
        // OSRM takes its durations from the speeds of its road profile. Here every metre is timed
        // at one flat speed, so for example 7,000 m gives 7000 / (35000 / 3600) = 720 s.
        val seconds = metres / (35_000.0 / 3600) // 35 km/h in town and on the mountain roads
        return ok(mapOf("routes" to listOf(mapOf(
            "geometry" to mapOf("type" to "LineString", "coordinates" to path),
            "distance" to Math.round(metres).toDouble(), "duration" to Math.round(seconds).toDouble(),
        ))))
    }

    private fun vehicleSummary(call: Call) = signedIn(call) { account ->
        val id = call.groups[0].toLong()
        if (jobs[id] == null) return@signedIn error(404, "REQUEST_NOT_FOUND")
        val job = readableJob(call, account, id) ?: return@signedIn error(403, "ACCESS_DENIED")
        val op = job.operatorId?.let { operators[it] } ?: return@signedIn error(404, "VEHICLE_NOT_ASSIGNED")
        ok(mapOf(
            "job_id" to job.id,
            "vehicle" to op.vehicle?.let { mapOf("id" to it.id, "make" to it.make, "model" to it.model, "color" to it.color, "plate" to it.plate) },
            "driver_name" to op.publicName,
            "driver_photo_url" to "$M/r100/drivers/${op.id}/photo",
        ))
    }

    private val colours = mapOf("أبيض" to Color(0xF2F2F2), "فضي" to Color(0xB8BEC6), "أسود" to Color(0x1E1E1E), "أحمر" to Color(0xB3261E), "أزرق" to Color(0x1E4FB3))

    /** A plain picture in the car's colour (or, for a driver, a tone from the operator id), as PNG. */
    private fun photo(call: Call) = signedIn(call) {
        val id = call.groups[1].toLong()
        val colour = if (call.groups[0] == "vehicles") {
            val op = MobilityState.operatorOfVehicle(id) ?: return@signedIn error(404, "PHOTO_NOT_FOUND")
            colours[op.vehicle!!.color] ?: Color.GRAY
        } else {
            operators[id] ?: return@signedIn error(404, "PHOTO_NOT_FOUND")
            Color.getHSBColor((id % 12) / 12f, 0.35f, 0.8f)
        }
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = colour; fillRect(0, 0, 64, 48); dispose() }
        Reply(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
    }

    /** The caller's offers, newest first, 20 a page below the `before` offer id. */
    private fun driverHistory(call: Call) = signedIn(call) { driver ->
        val mine = MobilityState.operatorsOf(driver).map { it.id }.toSet()
        val before = call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val all = offers.values.filter { it.operatorId in mine && it.id < before }.sortedByDescending { it.id }
        val page = all.take(20)
        ok(buildMap {
            put("items", page.map { offer ->
                val job = jobs.getValue(offer.jobId)
                val outcome = when (offer.status) {
                    "ACCEPTED" -> when (job.status) { "COMPLETED", "DELIVERED" -> "COMPLETED"; "CANCELLED", "EXPIRED", "FAILED", "FAILED_DELIVERY" -> "CANCELLED"; else -> "ASSIGNED" }
                    "DECLINED" -> "REJECTED"
                    "EXPIRED" -> "MISSED"
                    else -> offer.status
                }
                mapOf(
                    "job_id" to job.id, "outcome" to outcome, "created_at" to offer.createdAt.toString(), "straight_line_km" to km(job),
                    "trip_seconds" to if (offer.status == "ACCEPTED") job.endedAt?.let { it.epochSecond - job.acceptedAt!!.epochSecond } else null,
                    "assignment_seconds" to if (offer.status == "ACCEPTED") job.acceptedAt!!.epochSecond - offer.createdAt.epochSecond else null,
                    "notes" to job.notes, "agreed_fare" to job.agreedFare, "fare_currency" to "SYP",
                )
            })
            if (all.size > page.size) put("next_before", page.last().id)
        })
    }

    private val reportCategories = setOf("ACCIDENT", "UNSAFE_DRIVING", "MISCONDUCT", "OTHER")

    /** A safety report on a trip by its rider or its driver; the same request_key again answers with the same report. */
    private fun safetyReport(call: Call) = signedIn(call) { account ->
        val id = call.groups[0].toLong()
        if (jobs[id] == null) return@signedIn error(404, "REQUEST_NOT_FOUND")
        val job = readableJob(call, account, id) ?: return@signedIn error(403, "ACCESS_DENIED")
        val body = call.json
        val key = body.text("request_key")
        MobilityState.reports.values.firstOrNull { it.jobId == job.id && it.key == key }
            ?.let { return@signedIn ok(mapOf("report_id" to it.id, "status" to "RECEIVED")) }
        val category = body.text("category")
        val description = body.text("description")
        when {
            category !in reportCategories -> return@signedIn error(422, "INVALID_CATEGORY")
            key.length !in 1..120 -> return@signedIn error(422, "INVALID_REQUEST_KEY")
            description.length > 1000 -> return@signedIn error(422, "DESCRIPTION_TOO_LONG")
        }
        val report = SafetyReport(MobilityState.nextId(), job.id, account.id, category, description, key)
        MobilityState.reports[report.id] = report
        StandInServer.log("safety report ${report.id} on job ${job.id}: $category")
        ok(mapOf("report_id" to report.id, "status" to "RECEIVED"))
    }

    // ── Operators that act on their own ─────────────────────────────────────

    /** An autonomous operator's fare for an offer: 3000 SYP and 1500 SYP a straight-line km, rounded up to 500. */
    private fun autoQuote(job: Job, offer: Offer) {
        val amount = Math.ceil((3000 + 1500 * km(job)) / 500).toLong() * 500
        val quote = Quote(MobilityState.nextId(), job.id, offer.id, amount.toString(), "autopilot-${offer.id}",
            Instant.now().plusSeconds(MobilityState.setting("quote_ttl_seconds").asLong))
        quotes[quote.id] = quote
    }

    private fun between(a: Point, b: Point) = Point((a.lat + b.lat) / 2, (a.lon + b.lon) / 2)

    /**
     * One step of a trip as an autonomous operator drives it, taken each time its rider reads the tracking:
     * the operator whose fare the rider approved takes the request, then moves it on along its kind's steps,
     * driving to the pickup and on to the destination.
     */
    private fun autopilot(job: Job) {
        if (job.status in MobilityState.terminal) return
        val assigned = job.operatorId
        if (assigned == null) {
            val offer = offers.values.firstOrNull { o ->
                o.jobId == job.id && o.status == "PENDING" && o.operatorId in MobilityState.autonomous &&
                    quotes.values.any { it.offerId == o.id && it.status == "ACCEPTED" }
            } ?: return
            if (MobilityState.activeJobOf(operators.getValue(offer.operatorId)) != null) return
            offer.status = "ACCEPTED"
            retractOffers(job)
            job.operatorId = offer.operatorId
            job.status = "ACCEPTED"
            job.acceptedAt = Instant.now()
            return
        }
        if (assigned !in MobilityState.autonomous) return
        val op = operators.getValue(assigned)
        val steps = if (job.kind == "TAXI") MobilityState.rideSteps else MobilityState.deliverySteps
        val next = steps.getOrNull(steps.indexOf(job.status) + 1) ?: return
        job.status = next
        op.position = when (next) {
            "DRIVER_EN_ROUTE", "COURIER_EN_ROUTE_TO_PICKUP" -> between(op.position, job.pickup)
            "IN_TRANSIT" -> between(job.pickup, job.destination)
            "AT_DROPOFF", "COMPLETED", "DELIVERED" -> job.destination
            else -> job.pickup
        }
        if (next in MobilityState.terminal) job.endedAt = Instant.now()
    }

    // ── Fares (R111) ────────────────────────────────────────────────────────

    private fun quoteJson(q: Quote) = mapOf(
        "quote_id" to q.id, "job_id" to q.jobId, "offer_id" to q.offerId, "amount_syp" to q.amount, "currency" to "SYP",
        "status" to (if (q.status == "PROPOSED" && q.expiresAt.isBefore(Instant.now())) "EXPIRED" else q.status), "expires_at" to q.expiresAt.toString(),
    )

    private fun riderQuotes(call: Call) = signedIn(call) { rider ->
        val job = ownJob(call, rider) ?: return@signedIn error(404, "REQUEST_NOT_FOUND")
        ok(mapOf("job_id" to job.id, "job_status" to job.status, "quotes" to quotes.values.filter { it.jobId == job.id }.map(::quoteJson)))
    }

    private fun driverQuote(call: Call) = signedIn(call) { driver ->
        val offer = ownOffer(call, driver) ?: return@signedIn error(404, "OFFER_NOT_FOUND")
        val quote = quotes.values.lastOrNull { it.offerId == offer.id } ?: return@signedIn error(404, "QUOTE_NOT_FOUND")
        ok(quoteJson(quote))
    }

    private fun propose(call: Call) = signedIn(call) { driver ->
        val offer = ownOffer(call, driver) ?: return@signedIn error(404, "OFFER_NOT_FOUND")
        val body = call.json
        val key = body.text("proposal_key")
        quotes.values.firstOrNull { it.offerId == offer.id && it.key == key }?.let { return@signedIn ok(quoteJson(it)) }
        if (offer.status != "PENDING") return@signedIn error(409, "OFFER_EXPIRED")
        val amount = body.text("amount_syp").toBigDecimalOrNull()
        if (amount == null || amount.signum() <= 0 || amount.scale() > 2 || body.text("currency") != "SYP") return@signedIn error(422, "INVALID_SYP_AMOUNT")
        quotes.values.filter { it.offerId == offer.id && it.status == "PROPOSED" }.forEach { it.status = "SUPERSEDED" }
        val quote = Quote(MobilityState.nextId(), offer.jobId, offer.id, amount.toPlainString(), key,
            Instant.now().plusSeconds(MobilityState.setting("quote_ttl_seconds").asLong))
        quotes[quote.id] = quote
        ok(quoteJson(quote))
    }

    /** Approving fixes the fare; rejecting the last open quote of an unassigned request cancels it. */
    private fun decide(call: Call) = signedIn(call) { rider ->
        val job = ownJob(call, rider) ?: return@signedIn error(404, "REQUEST_NOT_FOUND")
        val quote = quotes[call.groups[1].toLong()]?.takeIf { it.jobId == job.id } ?: return@signedIn error(404, "QUOTE_NOT_FOUND")
        val body = call.json
        val approve = body.text("decision") == "APPROVE"
        val answer = { mapOf("quote_id" to quote.id, "status" to quote.status, "booking_status" to job.status) }
        if (quote.decisionKey != null && quote.decisionKey == body.text("decision_key")) return@signedIn ok(answer())
        if (quote.status != "PROPOSED" || quote.expiresAt.isBefore(Instant.now())) return@signedIn error(409, "QUOTE_NOT_OPEN")
        quote.decisionKey = body.text("decision_key")
        if (approve) {
            quote.status = "ACCEPTED"
            job.agreedFare = quote.amount
        } else {
            quote.status = "REJECTED"
            offers[quote.offerId]?.takeIf { it.status == "PENDING" }?.status = "DECLINED"
            if (job.operatorId == null && job.status in MobilityState.cancellable && quotes.values.none { it.jobId == job.id && it.status == "PROPOSED" }) {
                job.status = "CANCELLED"
                job.endedAt = Instant.now()
                retractOffers(job)
            }
        }
        ok(answer())
    }

    private fun earnings(call: Call) = signedIn(call) { driver ->
        val mine = MobilityState.operatorsOf(driver).map { it.id }.toSet()
        val earned = jobs.values.filter { it.operatorId in mine && it.status in setOf("COMPLETED", "DELIVERED") && it.agreedFare != null }
        ok(mapOf(
            "currency" to "SYP",
            "gross_completed_total_syp" to earned.fold(BigDecimal.ZERO) { sum, job -> sum + BigDecimal(job.agreedFare) }.toPlainString(),
            "items" to earned.map { mapOf("job_id" to it.id, "gross_amount_syp" to it.agreedFare, "currency" to "SYP", "earned_at" to it.endedAt.toString()) },
            "settlement_is_not_confirmed" to true,
        ))
    }

    // ── Photon geocoder over the gazetteer ──────────────────────────────────

    private fun plain(text: String) = text.lowercase().replace(Regex("[\\u064B-\\u065F\\u0670\\u0640]"), "")
        .replace(Regex("[أإآ]"), "ا").replace('ى', 'ي').replace('ة', 'ه').trim()

    /**
     * The Photon geocoder answers this path with the same GeoJSON FeatureCollection and the same
     * q, limit and bbox parameters, bbox given as minLon,minLat,maxLon,maxLat. Unlike Photon, this
     * searches only the seeded gazetteer and ignores every other parameter. Each feature's state
     * and country are fixed texts rather than taken from the place.
     */
    private fun photon(call: Call): Reply {
        val q = plain(call.query["q"].orEmpty())
        if (q.isEmpty()) return error(400, "EMPTY_QUERY")
        val box = call.query["bbox"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 }
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 15
        // Photon ranks its hits by relevance. Here a place matches when its folded name or any
        // alias contains the folded query as a plain substring, and hits keep the gazetteer's
        // order, cut at the limit.
        val found = MobilityState.places.filter { place ->
            val lat = place.get("lat").asDouble
            val lon = place.get("lon").asDouble
            val names = listOf(place.get("name").asString) + place.getAsJsonArray("aliases").map { it.asString }
            (box == null || (lon in box[0]..box[2] && lat in box[1]..box[3])) && names.any { plain(it).contains(q) }
        }.take(limit)
        return ok(mapOf("type" to "FeatureCollection", "features" to found.map { place ->
            mapOf(
                "type" to "Feature",
                "geometry" to mapOf("type" to "Point", "coordinates" to listOf(place.get("lon").asDouble, place.get("lat").asDouble)),
                "properties" to mapOf("name" to place.get("name").asString, "type" to place.get("type").asString, "state" to "محافظة السويداء", "country" to "سوريا", "countrycode" to "SY"),
            )
        }))
    }
}
