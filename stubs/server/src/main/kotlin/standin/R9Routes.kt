// Stand-in for the app's server, the AstraSuwayda marketplace part (r9): e-mail accounts and sessions over
// [Accounts], the marketplace home, published offers, catalog providers and organisations with their discovery
// and public lists, direct ratings (stored per account) and duty pharmacies. State in memory, seeded from
// seed/r9/marketplace.json. The assistant and directory answers are in R9Assistant.kt.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

object R9Routes {
    private val data = seed("r9/marketplace.json").asJsonObject
    private val zone = ZoneId.of("Asia/Damascus")
    val services: Map<String, JsonObject> = data.getAsJsonArray("services").map { it.asJsonObject }.associateBy { it.str("id")!! }
    val entities: List<JsonObject> = data.getAsJsonArray("entities").map { it.asJsonObject }

    /** Offers with their windows fixed from the seed's day offsets when the server starts. */
    private val offers: List<JsonObject> = data.getAsJsonArray("offers").map { seedOffer ->
        seedOffer.asJsonObject.deepCopy().apply {
            val today = Instant.now().truncatedTo(ChronoUnit.DAYS)
            addProperty("starts_at", today.plus(remove("starts_in_days").asLong, ChronoUnit.DAYS).toString())
            addProperty("ends_at", today.plus(remove("ends_in_days").asLong, ChronoUnit.DAYS).toString())
        }
    }

    /** "type:id" → rater → review. Seeded reviews have their own raters; an account rates under its id. */
    private val ratings = ConcurrentHashMap<String, ConcurrentHashMap<String, JsonObject>>().apply {
        entities.forEach { e ->
            val reviews = ConcurrentHashMap<String, JsonObject>()
            e.getAsJsonArray("reviews").forEachIndexed { i, r -> reviews["seed-$i"] = r.asJsonObject.deepCopy().apply { addProperty("source", "seed") } }
            put(key(e), reviews)
        }
    }

    fun register() {
        StandInServer.route("POST", "/api/v1/auth/register", ::registerEmail)
        StandInServer.route("POST", "/api/v1/auth/verify-email", ::verifyEmail)
        StandInServer.route("POST", "/api/v1/auth/verify-email/resend", ::resendCode)
        StandInServer.route("POST", "/api/v1/auth/login", ::login)
        StandInServer.route("POST", "/api/v1/auth/refresh", ::refresh)
        StandInServer.route("POST", "/api/v1/auth/logout", ::logout)
        StandInServer.route("GET", "/api/v1/users/me", ::me)
        StandInServer.route("GET", "/api/v1/marketplace/home", ::home)
        StandInServer.route("GET", "/api/v1/offers", ::publicOffers)
        StandInServer.route("GET", "/api/v1/catalog/(providers|organizations)", ::catalogList)
        StandInServer.route("GET", "/api/v1/catalog/(providers|organizations)/([^/]+)", ::catalogDetail)
        StandInServer.route("GET", "/api/v1/catalog/discovery/(providers|organizations)", ::discovery)
        StandInServer.route("GET", "/api/v1/public/(doctors|pharmacies|medical-devices|optical-shops)", ::publicList)
        val rating = "/api/v1/service-interactions/direct-ratings/(provider|organization)/([^/]+)"
        StandInServer.route("GET", rating, ::publicRating)
        StandInServer.route("GET", "$rating/me", ::myRating)
        StandInServer.route("PUT", rating, ::saveRating)
        StandInServer.route("DELETE", rating, ::deleteRating)
        StandInServer.route("GET", "/api/v1/mobile/pharmacies/duty", ::dutyPharmacies)
        // The search paths are shared with the catalog: CatalogRoutes registers them and hands the marketplace's
        // calls to R9Assistant.
    }

    // ── Accounts ────────────────────────────────────────────────────────────

    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    private fun registerEmail(call: Call): Reply {
        val body = call.json
        val email = body.str("email")?.trim()?.lowercase().orEmpty()
        val name = body.str("full_name", "name", "display_name")?.trim().orEmpty()
        val password = body.str("password").orEmpty()
        if (!emailPattern.matches(email) || name.length < 2 || password.length < 8) return error(422, "invalid registration")
        Accounts.register(email, name, password) ?: return error(409, "email already registered")
        return Reply(201, mapOf("status" to "verification_pending", "email" to email))
    }

    private fun verifyEmail(call: Call): Reply {
        val email = call.json.str("email").orEmpty()
        if (!Accounts.verify(email, call.json.str("code").orEmpty())) return error(400, "invalid or expired code")
        return ok(mapOf("status" to "verified", "email" to email.trim().lowercase()))
    }

    /** Answers the same whether or not the address waits for a code, as the app's notice says. */
    private fun resendCode(call: Call): Reply {
        Accounts.find(call.json.str("email").orEmpty())?.takeIf { !it.emailVerified }?.let(Accounts::issueCode)
        return ok(mapOf("status" to "sent_if_pending"))
    }

    private fun login(call: Call): Reply {
        val account = Accounts.find(call.json.str("email").orEmpty())
            ?.takeIf { it.password == call.json.str("password") } ?: return error(401, "invalid credentials")
        if (!account.emailVerified) return error(403, "email not verified")
        val (access, refresh) = Accounts.issueTokens(account)
        return ok(mapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer"))
    }

    private fun refresh(call: Call): Reply {
        val (access, refresh) = Accounts.refresh(call.json.str("refresh_token").orEmpty()) ?: return error(401, "invalid refresh token")
        return ok(mapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer"))
    }

    private fun logout(call: Call): Reply {
        call.json.str("refresh_token")?.let(Accounts::logout)
        return ok(mapOf("status" to "logged_out"))
    }

    /** The account, with whatever other parts of the stand-in keep in its profile. */
    private fun me(call: Call): Reply {
        val account = Accounts.byBearer(call) ?: return error(401, "not authenticated")
        return ok(account.profile.deepCopy().apply {
            addProperty("id", account.id)
            addProperty("email", account.email)
            addProperty("full_name", account.fullName)
            addProperty("name", account.fullName)
            addProperty("email_verified", account.emailVerified)
        })
    }

    // ── Marketplace ─────────────────────────────────────────────────────────

    private fun home(call: Call): Reply {
        val rated = entities.filter { ratingCount(it) > 0 }
        val live = liveOffers()
        return ok(mapOf(
            "meta" to mapOf("generated_at" to Instant.now().toString(), "timezone" to zone.id),
            "counts" to mapOf(
                "organizations" to entities.count { it.str("entity_type") == "organization" },
                "providers" to entities.count { it.str("entity_type") == "provider" },
                "entities" to entities.size,
                "rated_entities" to rated.size,
                "open_now" to entities.count { it.get("open_now").asBoolean },
            ),
            "categories" to data.getAsJsonArray("categories"),
            "recommended" to entities.filter { it.get("verified").asBoolean }.sortedByDescending { confidence(it) }.take(8).map(::entityJson),
            "recently_added" to entities.sortedByDescending { it.str("created_at") }.take(6).map(::entityJson),
            "highest_rated" to rated.sortedWith(compareByDescending<JsonObject> { average(it) }.thenByDescending { ratingCount(it) }).take(6).map(::entityJson),
            "open_now" to entities.filter { it.get("open_now").asBoolean }.take(8).map(::entityJson),
            "offers" to live.map { offer ->
                val entity = entityById(offer.str("entity_type"), offer.str("entity_id"))
                mapOf(
                    "id" to offer.str("id"), "title_ar" to offer.str("title_ar"), "description_ar" to offer.str("description_ar"),
                    "discount_text_ar" to discountText(offer), "starts_at" to offer.str("starts_at"), "ends_at" to offer.str("ends_at"),
                    "entity_type" to offer.str("entity_type"), "entity_id" to offer.str("entity_id"), "display_name_ar" to entity?.str("display_name_ar"),
                )
            },
        ))
    }

    private fun publicOffers(call: Call): Reply {
        val limit = call.query["limit"]?.toIntOrNull() ?: 24
        return ok(mapOf("items" to liveOffers().take(limit).map { offer ->
            offer.deepCopy().apply { addProperty("entity_name_ar", entityById(offer.str("entity_type"), offer.str("entity_id"))?.str("display_name_ar")) }
        }))
    }

    /** Published offers whose window holds the present moment. */
    private fun liveOffers(): List<JsonObject> {
        val now = Instant.now()
        return offers.filter { it.str("status") == "published" && Instant.parse(it.str("starts_at")) <= now && now < Instant.parse(it.str("ends_at")) }
    }

    private fun discountText(offer: JsonObject): String? {
        val original = offer.num("original_price") ?: return null
        val price = offer.num("offer_price") ?: return null
        return if (original > price) "خصم ${((original - price) * 100 / original).toInt()}%" else null
    }

    private fun catalogList(call: Call): Reply = ok(mapOf("items" to ofType(call.groups[0]).map(::entityJson)))

    private fun catalogDetail(call: Call): Reply =
        ofType(call.groups[0]).firstOrNull { it.str("entity_id") == call.groups[1] }?.let { ok(entityJson(it)) } ?: error(404, "not found")

    /** Entities of one type whose published name holds every word of q. */
    private fun discovery(call: Call): Reply {
        val words = R9Assistant.normalize(call.query["q"].orEmpty()).split(' ').filter { it.length >= 2 }
        val limit = call.query["limit"]?.toIntOrNull() ?: 50
        val found = ofType(call.groups[0]).filter { e ->
            val name = R9Assistant.normalize("${e.str("display_name_ar")} ${e.str("display_name_en")}")
            words.isNotEmpty() && words.all { name.contains(it) }
        }
        return ok(mapOf("items" to found.take(limit).map(::entityJson)))
    }

    /** A public list, best rated first. */
    private fun publicList(call: Call): Reply {
        val list = mapOf("doctors" to "doctor", "pharmacies" to "pharmacy", "medical-devices" to "medical_device", "optical-shops" to "optical_shop").getValue(call.groups[0])
        return ok(mapOf("items" to entities.filter { it.str("public_list") == list }.sortedByDescending { confidence(it) }.map(::entityJson)))
    }

    private fun ofType(plural: String) = entities.filter { it.str("entity_type") == plural.removeSuffix("s") }

    fun entityById(type: String?, id: String?): JsonObject? = entities.firstOrNull { it.str("entity_type") == type && it.str("entity_id") == id }

    /** An entity as the app reads it: every field, lists never null, the rating from the stored reviews. */
    fun entityJson(e: JsonObject): JsonObject = JsonObject().apply {
        listOf("entity_type", "entity_id", "display_name_ar", "display_name_en", "description_ar", "image_url", "public_slug", "verified",
            "created_at", "updated_at", "address_ar", "locality_ar", "latitude", "longitude", "open_now", "contacts", "branches",
            "recommendation_reasons_ar").forEach { add(it, e.get(it) ?: JsonNull.INSTANCE) }
        add("services", JsonArray().apply { e.getAsJsonArray("services").forEach { add(serviceJson(it.asJsonObject)) } })
        add("rating", JsonObject().apply { addProperty("average_rating", average(e)); addProperty("rating_count", ratingCount(e)) })
        listOf("matched_service_id", "matched_service_name_ar", "matched_category_breadcrumb_ar", "matched_target_kind", "matched_target_id")
            .forEach { add(it, JsonNull.INSTANCE) }
    }

    /** An entity's service card: the catalog service with the entity's own prices. */
    fun serviceJson(card: JsonObject): JsonObject = JsonObject().apply {
        val service = services.getValue(card.str("service_id")!!)
        addProperty("id", service.str("id"))
        addProperty("name_ar", service.str("name_ar"))
        addProperty("description_ar", service.str("description_ar"))
        addProperty("category_breadcrumb_ar", service.str("category_breadcrumb_ar"))
        listOf("price_mode", "price_amount", "price_min", "price_max", "currency", "duration_minutes").forEach { add(it, card.get(it) ?: JsonNull.INSTANCE) }
    }

    // ── Ratings ─────────────────────────────────────────────────────────────

    private fun key(e: JsonObject) = "${e.str("entity_type")}:${e.str("entity_id")}"

    private fun reviews(e: JsonObject): Collection<JsonObject> = ratings[key(e)]?.values.orEmpty()

    fun ratingCount(e: JsonObject): Int = reviews(e).size

    fun average(e: JsonObject): Double =
        reviews(e).map { it.get("rating").asInt }.takeIf { it.isNotEmpty() }?.average()?.let { Math.round(it * 100) / 100.0 } ?: 0.0

    /** The average pulled towards 4 as if five more ratings of 4 were given, so a larger sample ranks higher. */
    fun confidence(e: JsonObject): Double = (average(e) * ratingCount(e) + 20.0) / (ratingCount(e) + 5.0)

    private fun ratedEntity(call: Call): JsonObject? = entityById(call.groups[0], call.groups[1])

    private fun publicRating(call: Call): Reply {
        val e = ratedEntity(call) ?: return error(404, "not found")
        return ok(aggregate(e).apply {
            add("reviews", JsonArray().apply { reviews(e).sortedByDescending { it.str("created_at") }.take(20).forEach { add(it) } })
            addProperty("policy", "public_aggregate")
        })
    }

    private fun aggregate(e: JsonObject) = JsonObject().apply {
        addProperty("entity_type", e.str("entity_type"))
        addProperty("entity_id", e.str("entity_id"))
        addProperty("average_rating", average(e))
        addProperty("rating_count", ratingCount(e))
    }

    private fun myRating(call: Call): Reply {
        val account = Accounts.byBearer(call) ?: return error(401, "not authenticated")
        val e = ratedEntity(call) ?: return error(404, "not found")
        val mine = ratings.getValue(key(e))[account.id]
        return ok(JsonObject().apply {
            add("rating", JsonObject().apply {
                add("rating", mine?.get("rating") ?: JsonNull.INSTANCE)
                add("comment", mine?.get("comment") ?: JsonNull.INSTANCE)
            })
        })
    }

    private fun saveRating(call: Call): Reply {
        val account = Accounts.byBearer(call) ?: return error(401, "not authenticated")
        val e = ratedEntity(call) ?: return error(404, "not found")
        val value = call.json.num("rating")?.toInt()?.takeIf { it in 1..5 } ?: return error(422, "rating must be 1..5")
        val comment = call.json.str("comment")
        val review = JsonObject().apply {
            addProperty("rating", value)
            addProperty("comment", comment)
            addProperty("created_at", Instant.now().toString())
            addProperty("source", "app")
        }
        ratings.getValue(key(e))[account.id] = review
        return ok(aggregate(e).apply { add("rating", review) })
    }

    private fun deleteRating(call: Call): Reply {
        val account = Accounts.byBearer(call) ?: return error(401, "not authenticated")
        val e = ratedEntity(call) ?: return error(404, "not found")
        val removed = ratings.getValue(key(e)).remove(account.id) != null
        return ok(aggregate(e).apply { addProperty("deleted", removed) })
    }

    // ── Duty pharmacies ─────────────────────────────────────────────────────

    /** Today's duty roster (Damascus time): the pharmacies whose weekdays hold today, on duty now first. */
    private fun dutyPharmacies(call: Call): Reply {
        val now = ZonedDateTime.now(zone)
        val today = now.dayOfWeek
        val rows = entities.filter { e -> e.get("duty")?.asJsonObject?.getAsJsonArray("weekdays")?.any { DayOfWeek.of(it.asInt) == today } == true }
            .map { e ->
                val (from, hours) = when (e.getAsJsonObject("duty").str("shift")) {
                    "day" -> LocalTime.of(8, 0) to 12L
                    "night" -> LocalTime.of(20, 0) to 12L
                    else -> LocalTime.MIDNIGHT to 24L
                }
                val start = now.with(from).truncatedTo(ChronoUnit.MINUTES)
                val end = start.plusHours(hours)
                mapOf(
                    "id" to e.str("entity_id"), "pharmacy_name_ar" to e.str("display_name_ar"), "address_ar" to e.str("address_ar"),
                    "phone" to e.getAsJsonArray("contacts")[0].asJsonObject.str("value"),
                    "starts_at" to start.toOffsetDateTime().toString(), "ends_at" to end.toOffsetDateTime().toString(),
                    "is_on_duty_now" to (!now.isBefore(start) && now.isBefore(end)),
                    "latitude" to e.num("latitude"), "longitude" to e.num("longitude"),
                )
            }.sortedByDescending { it["is_on_duty_now"] as Boolean }
        return ok(mapOf("items" to rows))
    }

    /** The first of the keys that holds a string (or number) value. */
    fun JsonObject.str(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { k -> get(k)?.takeIf { it.isJsonPrimitive }?.asString }

    fun JsonObject.num(key: String): Double? = get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }
}
