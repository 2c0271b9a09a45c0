// Stand-in for the app's catalog server: the As-Suwayda service directory seeded from seed/catalog.json (its
// version, its bootstrap), the Android release from seed/release.json, and the assistant and directory searches
// that match a query against that directory. Not the real back end.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object CatalogRoutes {
    fun register() {
        StandInServer.route("GET", "/api/v1/mobile/catalog/version", ::version)
        StandInServer.route("GET", "/api/v1/mobile/bootstrap") { ok(bootstrap()) }
        StandInServer.route("GET", "/api/v1/mobile/app/release") { ok(seed("release.json").asJsonObject.apply { remove("_about") }) }
        // The marketplace (r9) calls the same two paths on the same host: its assistant turns ask for 12 results
        // (the catalog for its own limit, 20), and only the catalog's directory client calls api.example.
        StandInServer.route("POST", "/api/v1/mobile/search/assistant") { call ->
            if (call.json.get("limit")?.asInt == 12) R9Assistant.assistant(call) else assistant(call)
        }
        StandInServer.route("GET", "/api/v1/mobile/search/directory") { call ->
            if (call.host == "api.example") directory(call) else R9Assistant.directory(call)
        }
    }

    private const val STALE_COUNTS = "standin.catalog.staleCounts"

    /**
     * When on, the bootstrap sends every child_count and service_count as 0, as a catalog edited without
     * recounting would; the app's validator must refuse it. Kept in a system property so that the copy of this
     * object a test's class loader holds switches the copy that serves.
     */
    var staleCounts: Boolean
        get() = System.getProperty(STALE_COUNTS) != null
        set(on) {
            if (on) System.setProperty(STALE_COUNTS, "on") else System.clearProperty(STALE_COUNTS)
        }

    /** The fields the app reads of each table, in order; a seed row sends null for those it leaves out. */
    private val fields = mapOf(
        "categories" to listOf("id", "parent_id", "root_id", "depth", "is_root", "slug", "name_ar", "icon_key", "sort_order",
            "child_count", "service_count", "breadcrumb_ar", "active", "updated_at"),
        "services" to listOf("id", "category_id", "name_ar", "description_ar", "price_min", "price_max", "currency", "active", "updated_at"),
        "providers" to listOf("id", "display_name_ar", "headline_ar", "phone_public", "locality_ar", "address_ar", "latitude",
            "longitude", "rating", "review_count", "verified", "image_url", "whatsapp", "email", "website_url", "facebook_url",
            "instagram_url", "linkedin_url", "tiktok_url", "active", "updated_at"),
        "organizations" to listOf("id", "name_ar", "description_ar", "phone_public", "whatsapp", "email", "website_url",
            "facebook_url", "instagram_url", "linkedin_url", "tiktok_url", "active", "updated_at"),
        "branches" to listOf("id", "organization_id", "name_ar", "locality_ar", "address_ar", "latitude", "longitude", "phone_public",
            "whatsapp", "email", "website_url", "facebook_url", "instagram_url", "linkedin_url", "tiktok_url", "active", "updated_at"),
        "provider_services" to listOf("provider_id", "service_id", "price_text_ar", "availability_text_ar", "description_ar",
            "description_en", "active"),
        "branch_services" to listOf("branch_id", "service_id", "price_text_ar", "description_ar", "description_en", "active"),
    )
    private val defaults = mapOf("active" to JsonPrimitive(true), "verified" to JsonPrimitive(false), "review_count" to JsonPrimitive(0))

    private val catalogSeed by lazy { seed("catalog.json").asJsonObject }

    /** The whole dataset: every row with every field, the hierarchy computed from the parent links, and its version. */
    private fun bootstrap(): JsonObject {
        val tables = JsonObject()
        fields.forEach { (table, names) ->
            tables.add(table, JsonArray().apply {
                catalogSeed[table].asJsonArray.forEach { row ->
                    add(JsonObject().apply { names.forEach { add(it, row.asJsonObject[it] ?: defaults[it] ?: JsonNull.INSTANCE) } })
                }
            })
        }
        computeHierarchy(tables.rows("categories"), tables.rows("services"))
        val digest = MessageDigest.getInstance("MD5").digest(StandInServer.gson.toJson(tables).toByteArray())
        return JsonObject().apply {
            addProperty("dataset_version", "m2-" + digest.joinToString("") { "%02x".format(it) })
            add("generated_at", catalogSeed["generated_at"])
            tables.entrySet().forEach { (table, rows) -> add(table, rows) }
        }
    }

    private fun computeHierarchy(categories: List<JsonObject>, services: List<JsonObject>) {
        val byId = categories.associateBy { it.str("id") }
        val children = categories.groupBy { it.str("parent_id") }
        val direct = services.groupingBy { it.str("category_id") }.eachCount()
        fun subtreeServices(id: String?): Int = (direct[id] ?: 0) + children[id].orEmpty().sumOf { subtreeServices(it.str("id")) }
        categories.forEach { category ->
            val id = category.str("id")
            val path = generateSequence(category) { byId[it.str("parent_id")] }.toList().asReversed()
            category.addProperty("root_id", path.first().str("id"))
            category.addProperty("depth", path.size - 1)
            category.addProperty("is_root", category.str("parent_id") == null)
            category.addProperty("sort_order", children.getValue(category.str("parent_id")).indexOf(category) + 1)
            category.addProperty("child_count", if (staleCounts) 0 else children[id].orEmpty().size)
            category.addProperty("service_count", if (staleCounts) 0 else subtreeServices(id))
            category.addProperty("breadcrumb_ar", path.joinToString(" \u203a ") { it.str("name_ar").orEmpty() })
        }
    }

    private fun version(call: Call): Reply {
        val dataset = bootstrap()
        return ok(mapOf("dataset_version" to dataset["dataset_version"], "generated_at" to dataset["generated_at"]))
    }

    /** Other callers post more keys (conversation, context, sort mode…); this part reads only query, the location and limit. */
    private fun assistant(call: Call): Reply {
        val body = call.json
        val query = body.str("query")?.trim().orEmpty()
        if (query.length < 2) return error(422, "query must hold at least 2 characters")
        val search = Search(query, body.num("latitude"), body.num("longitude"))
        val results = search.results.take((body.num("limit")?.toInt() ?: 20).coerceIn(1, 50))
        val engine = mapOf(
            "provider" to "stand-in", "model" to null, "ai_used" to false, "fallback_reason" to "keyword_matching",
            "candidate_service_count" to search.matched.size, "candidate_strategy" to "token_match", "timeout_seconds" to 0,
            "deterministic_constraints" to search.constraints, "location_grounded" to (search.location != null || search.latitude != null),
            "prompt_catalog_bounded" to true, "fast_path_used" to (search.exactService != null),
            "fast_path_reason" to search.exactService?.let { "exact_service_name" },
        )
        return ok(mapOf(
            "query" to query,
            "understanding" to mapOf(
                "summary_ar" to search.summary(results.size), "requested_date" to search.date, "after_time" to search.afterTime,
                "before_time" to search.beforeTime, "location_text" to search.location, "keywords" to search.terms.map { it.first },
            ),
            "assistant_engine" to engine,
            "matched_services" to search.matched.map { (service, relevance) ->
                mapOf("id" to service.str("id"), "name_ar" to service.str("name_ar"),
                    "category_breadcrumb_ar" to search.breadcrumbOf(service), "relevance" to relevance)
            },
            "results" to results,
            "result_count" to results.size,
            "ranking_policy" to "relevance_verified_rating_locality_distance",
            "booking_availability_is_authoritative" to false,
        ))
    }

    private fun directory(call: Call): Reply {
        val query = call.query["q"].orEmpty().trim()
        val results = Search(query, null, null).results.take((call.query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 50))
        return ok(mapOf("query" to query, "results" to results, "result_count" to results.size))
    }

    /** One query understood against the dataset: its terms, date, times and place, the services it matches and who offers them. */
    private class Search(val query: String, val latitude: Double?, val longitude: Double?) {
        private val data = bootstrap()
        private val categories = data.rows("categories").associateBy { it.str("id") }
        private val services = data.rows("services").filter { it.active }
        private val providers = data.rows("providers").filter { it.active }.associateBy { it.str("id") }
        private val organizations = data.rows("organizations").filter { it.active }.associateBy { it.str("id") }
        private val branches = data.rows("branches").filter { it.active && it.str("organization_id") in organizations }.associateBy { it.str("id") }

        private val words = words(query)
        private val keys = words.map { it.second }.toSet()
        val location = (providers.values + branches.values).mapNotNull { it.str("locality_ar") }.distinct()
            .firstOrNull { place -> words(place).all { (_, part) -> keys.any { names(it, part) } } }
        private val placeKeys = location?.let { place -> keys.filter { key -> words(place).any { names(key, it.second) } } }.orEmpty()
        val date: String? = when {
            "يوم" in keys -> LocalDate.now().toString()
            keys.any { it in setOf("بكرا", "بكره", "غدا") } -> LocalDate.now().plusDays(1).toString()
            else -> null
        }
        private val times = Regex("(بعد|قبل)\\s+(?:ال)?(?:ساعه\\s*)?(\\d{1,2})(?::(\\d{2}))?").findAll(normalize(query))
            .associate { it.groupValues[1] to it.groupValues[2].padStart(2, '0') + ":" + it.groupValues[3].ifEmpty { "00" } }
        val afterTime = times["بعد"]
        val beforeTime = times["قبل"]
        val constraints = listOfNotNull(date?.let { "requested_date=$it" }, afterTime?.let { "after_time=$it" },
            beforeTime?.let { "before_time=$it" }, location?.let { "location=$it" })

        /** The words that name what is wanted: not filler, numbers nor the place. */
        val terms = words.filter { (_, key) -> key.length >= 2 && key !in stopWords && key !in placeKeys && key.any(Char::isLetter) }
            .distinctBy { it.second }

        fun breadcrumbOf(service: JsonObject) = categories[service.str("category_id")]?.str("breadcrumb_ar")

        /** Each term counts 1 where it names the service, 0.6 its category path, 0.4 its description. */
        val matched: List<Pair<JsonObject, Double>> = services.map { service ->
            val name = words(service.str("name_ar").orEmpty())
            val category = words(breadcrumbOf(service).orEmpty())
            val description = words(service.str("description_ar").orEmpty())
            val weight = terms.sumOf { (_, key) ->
                when {
                    name.any { similar(it.second, key) } -> 1.0
                    category.any { similar(it.second, key) } -> 0.6
                    description.any { similar(it.second, key) } -> 0.4
                    else -> 0.0
                }
            }
            service to if (terms.isEmpty()) 0.0 else round(weight / terms.size, 2)
        }.filter { it.second > 0 }.sortedByDescending { it.second }

        val exactService = services.firstOrNull { s -> terms.isNotEmpty() && words(s.str("name_ar").orEmpty()).map { it.second } == terms.map { it.second } }

        val results: List<Map<String, Any?>> = matched.flatMap { (service, relevance) ->
            data.rows("provider_services").filter { it.active && it.str("service_id") == service.str("id") }.mapNotNull { link ->
                providers[link.str("provider_id")]?.let { result("provider", it, null, service, relevance, link) }
            } + data.rows("branch_services").filter { it.active && it.str("service_id") == service.str("id") }.mapNotNull { link ->
                branches[link.str("branch_id")]?.let { result("branch", it, organizations[it.str("organization_id")], service, relevance, link) }
            }
        }.sortedWith(compareByDescending<MutableMap<String, Any?>> { it["score"] as Double }.thenBy { it["display_name_ar"] as String })
            .onEachIndexed { index, row -> row["rank"] = index + 1 }

        /** Scored out of 1: half the service's relevance, then verified 0.1, rating 0.15, the asked-for place 0.15, nearness 0.1. */
        private fun result(kind: String, target: JsonObject, organization: JsonObject?, service: JsonObject, relevance: Double,
                           link: JsonObject): MutableMap<String, Any?> {
            val reasons = mutableListOf("يقدّم خدمة «${service.str("name_ar")}»")
            organization?.let { reasons += "فرع من ${it.str("name_ar")}" }
            var score = 0.5 * relevance
            val verified = kind == "provider" && target.bool("verified")
            if (verified) {
                score += 0.1
                reasons += "مزوّد موثّق"
            }
            val rating = target.num("rating")
            if (rating != null) {
                score += 0.15 * rating / 5
                reasons += "تقييم $rating من 5 (${target.num("review_count")?.toInt() ?: 0} مراجعة)"
            }
            if (location != null && target.str("locality_ar") == location) {
                score += 0.15
                reasons += "في $location"
            }
            val lat = target.num("latitude")
            val lon = target.num("longitude")
            val distance = if (latitude != null && longitude != null && lat != null && lon != null) {
                round(distanceKm(latitude, longitude, lat, lon), 1)
            } else null
            if (distance != null) {
                score += 0.1 * (1 - distance / 50).coerceAtLeast(0.0)
                reasons += "على بعد ${String.format(Locale.ROOT, "%.1f", distance)} كم"
            }
            return linkedMapOf(
                "kind" to kind, "target_id" to target.str("id"), "organization_id" to organization?.str("id"),
                "service_id" to service.str("id"), "service_name_ar" to service.str("name_ar"), "category_breadcrumb_ar" to breadcrumbOf(service),
                "display_name_ar" to (target.str("display_name_ar") ?: target.str("name_ar")),
                "headline_ar" to (target.str("headline_ar") ?: organization?.str("name_ar")),
                "phone_public" to target.str("phone_public"), "locality_ar" to target.str("locality_ar"), "address_ar" to target.str("address_ar"),
                "latitude" to lat, "longitude" to lon, "distance_km" to distance, "rating" to rating,
                "review_count" to (target.num("review_count")?.toInt() ?: 0), "verified" to verified,
                "price_text_ar" to link.str("price_text_ar"),
                "service_description_ar" to (link.str("description_ar") ?: service.str("description_ar")),
                "availability_match" to null, "score" to round(score, 3), "ranking_reasons_ar" to reasons, "rank" to 0,
                "whatsapp" to (target.str("whatsapp") ?: organization?.str("whatsapp")),
                "facebook_url" to (target.str("facebook_url") ?: organization?.str("facebook_url")),
                "website_url" to (target.str("website_url") ?: organization?.str("website_url")),
            )
        }

        fun summary(shown: Int): String {
            val top = matched.firstOrNull()?.first ?: return "لم أجد في دليل السويداء خدمة تطابق «$query». جرّب كلمات أخرى."
            return buildString {
                append("تبحث عن «${top.str("name_ar")}»")
                location?.let { append(" في $it") }
                date?.let { append(" بتاريخ $it") }
                afterTime?.let { append(" بعد الساعة $it") }
                beforeTime?.let { append(" قبل الساعة $it") }
                append(". الخدمات المطابقة: ${matched.size}، والجهات التي تقدّمها: $shown.")
            }
        }
    }

    private val stopWords = setOf("في", "من", "علي", "الي", "عن", "بدي", "بدنا", "بده", "بدها", "اريد", "نريد", "ابحث", "ابي", "لي",
        "مع", "او", "يا", "شي", "حدا", "عندي", "عند", "قريب", "قرب", "جنب", "هل", "يوجد", "فيه", "مين", "وين", "اين", "اي", "ما", "كيف",
        "بس", "كتير", "منيح", "افضل", "احسن", "يوم", "بكرا", "بكره", "غدا", "بعد", "قبل", "ساعه", "صباحا", "مسا", "ظهر", "عصر", "ليلا")
    private val marks = Regex("[\\u064B-\\u065F\\u0670\\u0640]")
    private val articles = listOf("وال", "بال", "فال", "كال", "لل", "ال")

    /** Arabic folded for matching: no diacritics or tatweel, one alef, hamza carriers plain, ة as ه, Arabic-Indic digits as ASCII. */
    private fun normalize(text: String): String = marks.replace(text.lowercase(), "").map { c ->
        when (c) {
            'أ', 'إ', 'آ', 'ٱ' -> 'ا'
            'ة' -> 'ه'
            'ى', 'ئ' -> 'ي'
            'ؤ' -> 'و'
            in '٠'..'٩' -> '0' + (c - '٠')
            else -> c
        }
    }.joinToString("").replace("ء", "")

    /** Each word of a text with its key: folded and without a leading article. */
    private fun words(text: String): List<Pair<String, String>> = text.split(Regex("[^\\p{L}\\p{N}\\p{M}]+")).filter { it.isNotEmpty() }
        .map { word ->
            val folded = normalize(word)
            word to (articles.firstOrNull { folded.startsWith(it) && folded.length - it.length >= 2 }?.let { folded.removePrefix(it) } ?: folded)
        }.filter { it.second.isNotEmpty() }

    /** A query word that names a place, alone or after a one-letter preposition or conjunction (بشهبا, وصلخد). */
    private fun names(key: String, place: String) =
        key == place || key.length == place.length + 1 && key[0] in "بولفك" && key.endsWith(place)

    /** Same word up to a suffix: equal, or sharing all but the last letter of the shorter (at least 3 letters). */
    private fun similar(a: String, b: String): Boolean {
        val common = a.commonPrefixWith(b).length
        return a == b || common >= 3 && common >= minOf(a.length, b.length) - 1
    }

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    private fun round(value: Double, places: Int) = Math.round(value * 10.0.pow(places)) / 10.0.pow(places)

    private fun JsonObject.rows(table: String): List<JsonObject> = getAsJsonArray(table).map { it.asJsonObject }
    private fun JsonObject.value(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
    private fun JsonObject.str(key: String): String? = value(key)?.asString
    private fun JsonObject.num(key: String): Double? = (value(key) as? JsonPrimitive)?.takeIf { it.isNumber }?.asDouble
    private fun JsonObject.bool(key: String): Boolean = value(key)?.asBoolean ?: false
    private val JsonObject.active get() = bool("active")
}
