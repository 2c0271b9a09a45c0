// Stand-in for the app's server, the mobility part (AstraGo, AstraDelivery, the operators): what it holds in
// memory. The fleet, the operators' accounts and the switches come from seed/mobility/fleet.json; the service
// area and the gazetteer are the app's own assets (seed/assets/…). Requests, offers, fare quotes and positions
// are made by the calls.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Point(val lat: Double, val lon: Double)

class Vehicle(val id: Long, val make: String, val model: String, val color: String, val modelYear: String, val plate: String,
              val tier: String, val type: String, val state: String, val exactSelection: Boolean)

class Operator(val id: Long, val capability: String, val publicName: String, val office: String?, val fleetState: String,
               val legacyState: String, val zone: String?, val rating: Double?, val vehicle: Vehicle?) {
    var online = false
    var position = Point(0.0, 0.0)
    var seenAt = 0L
    val verified get() = fleetState == "VERIFIED"
}

class Job(val id: Long, val kind: String, val riderId: String, val key: String, val pickup: Point, val destination: Point,
          val notes: String, val selectedVehicleId: Long?, val delivery: JsonObject?) {
    val createdAt: Instant = Instant.now()
    var status = "REQUESTED"
    var operatorId: Long? = null
    var acceptedAt: Instant? = null
    var endedAt: Instant? = null
    var agreedFare: String? = null
}

class Offer(val id: Long, val jobId: Long, val operatorId: Long, val expiresAt: Instant) {
    val createdAt: Instant = Instant.now()
    var status = "PENDING"
    var acceptKey: String? = null
}

class SafetyReport(val id: Long, val jobId: Long, val accountId: String, val category: String, val description: String, val key: String)

class Quote(val id: Long, val jobId: Long, val offerId: Long, val amount: String, val key: String, val expiresAt: Instant) {
    var status = "PROPOSED"
    var decisionKey: String? = null
}

object MobilityState {
    private val seedData = seed("mobility/fleet.json").asJsonObject
    val settings: JsonObject = seedData.getAsJsonObject("settings")
    val operators = LinkedHashMap<Long, Operator>()
    val jobs = LinkedHashMap<Long, Job>()
    val offers = LinkedHashMap<Long, Offer>()
    val quotes = LinkedHashMap<Long, Quote>()
    val reports = LinkedHashMap<Long, SafetyReport>()
    private val ids = AtomicLong(1000)

    /** The service area's outer ring, [lon, lat] pairs, from the app's r89 asset. */
    private val area: List<Pair<Double, Double>> = seed("assets/r89/as_suwayda.geojson").asJsonObject
        .getAsJsonArray("features")[0].asJsonObject.getAsJsonObject("geometry").getAsJsonArray("coordinates")[0].asJsonArray
        .map { it.asJsonArray[0].asDouble to it.asJsonArray[1].asDouble }

    /** The app's r90 gazetteer, which the Photon stand-in searches. */
    val places: List<JsonObject> = seed("assets/r90/suwayda_places.json").asJsonObject.getAsJsonArray("places").map { it.asJsonObject }

    init {
        seedData.getAsJsonArray("operators").map { it.asJsonObject }.forEach { o ->
            val v = o.get("vehicle")?.takeIf { it.isJsonObject }?.asJsonObject
            operators[o.get("id").asLong] = Operator(
                o.get("id").asLong, o.text("capability")!!, o.text("public_name")!!, o.text("office_name"), o.text("fleet_state")!!,
                o.text("legacy_state")!!, o.text("service_zone"), o.get("rating")?.takeIf { !it.isJsonNull }?.asDouble,
                v?.let {
                    Vehicle(it.get("vehicle_id").asLong, it.text("make")!!, it.text("model")!!, it.text("color")!!, it.text("model_year")!!,
                        it.text("plate")!!, it.text("tier")!!, it.text("vehicle_type")!!, it.text("vehicle_state")!!,
                        it.get("exact_selection_available").asBoolean)
                },
            ).apply {
                online = o.get("online").asBoolean
                position = Point(o.get("latitude").asDouble, o.get("longitude").asDouble)
                seenAt = if (online) Long.MAX_VALUE else 0L // seeded operators online stay fresh
            }
        }
        // The operators' accounts, signed up and verified, with their operator ids and phone in the profile.
        seedData.getAsJsonArray("accounts").map { it.asJsonObject }.forEach { a ->
            val account = Accounts.find(a.text("email")!!) ?: Accounts.register(a.text("email")!!, a.text("full_name")!!, a.text("password")!!)!!
            account.emailVerified = true
            account.pendingCode = null
            account.profile.addProperty("phone", a.text("phone"))
            account.profile.add("operator_ids", a.getAsJsonArray("operator_ids"))
        }
    }

    /** The seeded operators no account drives: they take their offers and move their trips on their own. */
    val autonomous: Set<Long> = operators.keys - seedData.getAsJsonArray("accounts")
        .flatMap { a -> a.asJsonObject.getAsJsonArray("operator_ids").map { it.asLong } }.toSet()

    fun nextId() = ids.incrementAndGet()

    fun setting(name: String): JsonElement = settings.get(name)
    fun flag(name: String) = setting(name).asBoolean

    /** The operators an account drives for, from its profile. */
    fun operatorsOf(account: Account): List<Operator> =
        (account.profile.get("operator_ids") as? JsonArray)?.mapNotNull { operators[it.asLong] }.orEmpty()

    fun operatorOfVehicle(vehicleId: Long) = operators.values.firstOrNull { it.vehicle?.id == vehicleId }

    fun activeJobOf(operator: Operator) = jobs.values.firstOrNull { it.operatorId == operator.id && it.status !in terminal }

    fun fresh(operator: Operator) =
        operator.online && (operator.seenAt == Long.MAX_VALUE || System.currentTimeMillis() - operator.seenAt <= setting("location_fresh_seconds").asLong * 1000)

    /** Lazily ends the offers whose time is up. */
    fun expireOffers() {
        val now = Instant.now()
        offers.values.filter { it.status == "PENDING" && it.expiresAt.isBefore(now) }.forEach { offer ->
            offer.status = "EXPIRED"
            searchAgainWhenNoOfferPending(jobs.getValue(offer.jobId))
        }
    }

    /** An offered request none of whose offers is still pending (declined or expired) is searching again. */
    fun searchAgainWhenNoOfferPending(job: Job) {
        if (job.status == "OFFERED" && offers.values.none { it.jobId == job.id && it.status == "PENDING" }) {
            job.status = if (job.kind == "TAXI") "SEARCHING" else "SEARCHING_COURIER"
        }
    }

    val terminal = setOf("COMPLETED", "DELIVERED", "CANCELLED", "EXPIRED", "FAILED", "FAILED_DELIVERY")
    val cancellable = setOf("REQUESTED", "SEARCHING", "SEARCHING_COURIER", "OFFERED", "ACCEPTED", "DRIVER_EN_ROUTE", "COURIER_EN_ROUTE_TO_PICKUP")
    val rideSteps = listOf("ACCEPTED", "DRIVER_EN_ROUTE", "DRIVER_ARRIVED", "PASSENGER_ONBOARD", "COMPLETED")
    val deliverySteps = listOf("ACCEPTED", "COURIER_EN_ROUTE_TO_PICKUP", "AT_PICKUP", "PICKED_UP", "IN_TRANSIT", "AT_DROPOFF", "DELIVERED")

    /** Ray casting over the area's ring. */
    fun inArea(p: Point): Boolean {
        var inside = false
        for (i in 0 until area.size - 1) {
            val (xi, yi) = area[i]
            val (xj, yj) = area[i + 1]
            if ((yi > p.lat) != (yj > p.lat) && p.lon < (xj - xi) * (p.lat - yi) / (yj - yi) + xi) inside = !inside
        }
        return inside
    }

    /** Great-circle distance in metres. */
    fun metres(a: Point, b: Point): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    private fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
}
