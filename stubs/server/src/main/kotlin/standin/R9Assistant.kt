// Stand-in for the app's server, the marketplace's search answers (r9): the directory search and the assistant
// turn, matched against the r9 seed's entities and the catalog services they offer (state in R9Routes).
package standin

import com.google.gson.JsonObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import standin.R9Routes.num
import standin.R9Routes.str

object R9Assistant {
    /** The app's own folding: no diacritics or tatweel, one alef, ه for ة, ي for ى, no punctuation. */
    fun normalize(value: String): String = value.lowercase()
        .replace(Regex("[\u064B-\u065F\u0670\u0640]"), "")
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ى', 'ي')
        .replace('ة', 'ه').replace('ؤ', 'و').replace('ئ', 'ي')
        .replace(Regex("""[^\p{L}\p{N} ]+"""), " ")
        .replace(Regex("""\s+"""), " ").trim()

    private val fillers = setOf("في", "من", "بدي", "بدنا", "عند", "وين", "ابحث", "عن", "اريد", "لي", "شي", "ال")
    // Written as normalize gives them.
    private val sortWords = setOf("الاقرب", "اقرب", "قريب", "مني", "nearest", "الافضل", "افضل", "الاعلي", "اعلي", "تقييم", "تقييما", "best")
    private val moreWords = setOf("غير", "غيرهم", "غيره", "المزيد", "كمان", "اخرين", "اخري")

    /** One entity with one service it offers: what a search answers with. */
    private class Row(val entity: JsonObject, val service: JsonObject) {
        val branches: List<JsonObject> = entity.getAsJsonArray("branches").map { it.asJsonObject }
        val text = normalize((listOf("display_name_ar", "display_name_en", "description_ar", "locality_ar").map { entity.str(it) } +
            listOf("name_ar", "category_breadcrumb_ar", "description_ar").map { service.str(it) } + branches.map { it.str("locality_ar") })
            .filterNotNull().joinToString(" "))
    }

    /** A row answered at the entity itself or at one of its branches. */
    private class Answer(val row: Row, val branch: JsonObject?, val distanceKm: Double?) {
        val kind: String = if (branch != null) "branch" else row.entity.str("entity_type")!!
        val targetId: String = branch?.str("id") ?: row.entity.str("entity_id")!!
    }

    private val rows: List<Row> = R9Routes.entities.flatMap { e ->
        e.getAsJsonArray("services").map { Row(e, R9Routes.services.getValue(it.asJsonObject.str("service_id")!!)) }
    }

    private val localities: List<String> = rows.flatMap { r -> listOf(r.entity.str("locality_ar")) + r.branches.map { it.str("locality_ar") } }
        .filterNotNull().distinct()

    private fun sameWord(a: String, b: String) = a.removePrefix("ال") == b.removePrefix("ال")

    /** A word is found when the text holds it, or holds it without its article (الاطباء, اطباء). */
    private fun found(text: String, word: String) =
        text.contains(word) || (word.startsWith("ال") && word.length > 4 && text.contains(word.removePrefix("ال")))

    private fun contentWords(q: String) = q.split(' ').filter { it.length >= 2 && it !in fillers && it !in sortWords && it !in moreWords }

    private fun score(row: Row, words: List<String>): Int = words.map { w ->
        when {
            normalize(row.entity.str("display_name_ar").orEmpty()).contains(w) -> 3
            normalize(row.service.str("name_ar").orEmpty()).contains(w) -> 2
            else -> 1
        }
    }.sum()

    /** GET api/v1/mobile/search/directory?q=&limit=: the rows holding every word of q, best match first. */
    fun directory(call: Call): Reply {
        val words = contentWords(normalize(call.query["q"].orEmpty()))
        val limit = call.query["limit"]?.toIntOrNull() ?: 24
        val hits = if (words.isEmpty()) emptyList() else rows.filter { r -> words.all { found(r.text, it) } }
            .sortedWith(compareByDescending<Row> { score(it, words) }.thenByDescending { R9Routes.confidence(it.entity) })
            .take(limit)
        return ok(mapOf("results" to hits.mapIndexed { i, r ->
            resultJson(Answer(r, null, null)).apply { addProperty("rank", i + 1); addProperty("score", score(r, words)) }
        }))
    }

    /**
     * POST api/v1/mobile/search/assistant (the marketplace's form): the query's service words pick the rows; a
     * place named narrows them to the entities or branches there; a turn with no service words continues the
     * context service (a follow-up); "more" leaves out the keys already shown; sort_mode orders by distance
     * from latitude/longitude or by rating.
     */
    fun assistant(call: Call): Reply {
        val body = call.json
        val query = body.str("query").orEmpty().trim()
        val q = normalize(query)
        val limit = (body.num("limit")?.toInt() ?: 12).coerceIn(1, 20)
        val words = q.split(' ')
        val locality = localities.firstOrNull { loc -> words.any { sameWord(it, normalize(loc)) } }
        val content = contentWords(q).filterNot { w -> locality != null && sameWord(w, normalize(locality)) }
        val contextService = body.str("context_service_id")?.let(R9Routes.services::get)
        val followup = content.isEmpty() && contextService != null
        val excluded = if (words.any { it in moreWords }) body.getAsJsonArray("exclude_result_keys")?.map { it.asString }.orEmpty().toSet() else emptySet()
        val origin = if (body.str("sort_mode") == "nearest") body.num("latitude")?.let { lat -> body.num("longitude")?.let { lat to it } } else null

        val candidates = when {
            followup -> rows.filter { it.service.str("id") == contextService!!.str("id") }
            content.isEmpty() -> emptyList()
            else -> rows.filter { r -> content.all { found(r.text, it) } }
        }
        val answers = candidates.mapNotNull { r -> answerAt(r, locality, origin) }
            .filterNot { "${it.kind}:${it.targetId}" in excluded }
            .distinctBy { "${it.kind}:${it.targetId}" }
            .sortedWith(when {
                origin != null -> compareBy<Answer> { it.distanceKm }
                body.str("sort_mode") == "rating" -> compareByDescending<Answer> { R9Routes.confidence(it.row.entity) }
                else -> compareByDescending<Answer> { score(it.row, content) }.thenByDescending { R9Routes.confidence(it.row.entity) }
            })
            .take(limit)

        val service = answers.firstOrNull()?.row?.service ?: contextService
        val where = locality?.let { " في $it" }.orEmpty()
        val order = when {
            origin != null -> " مرتبة من الأقرب إليك."
            body.str("sort_mode") == "rating" -> " مرتبة حسب التقييم."
            else -> "."
        }
        val summary = when {
            answers.isEmpty() -> "لم أجد جهة منشورة تطابق «$query»$where. جرّب وصف الخدمة بكلمة أخرى."
            followup -> "تابعت على طلبك: ${answers.size} جهة تقدم «${service?.str("name_ar")}»$where$order"
            else -> "وجدت ${answers.size} جهة منشورة تقدم «${service?.str("name_ar")}»$where$order"
        }
        val suggestions = if (answers.isEmpty()) listOf("طبيب أطفال", "مطعم", "صيدلية مناوبة الآن")
        else listOf("الأعلى تقييماً", "غيرهم") + localities.filter { it != locality }.take(2).map { "في $it" }
        return ok(mapOf(
            "query" to query,
            "understanding" to mapOf("summary_ar" to summary, "location_text" to locality, "keywords" to content),
            "results" to answers.mapIndexed { i, a -> resultJson(a).apply { addProperty("rank", i + 1); addProperty("score", score(a.row, content)) } },
            "result_count" to answers.size,
            "conversation" to mapOf(
                "suggested_replies_ar" to suggestions,
                "context_service_id" to service?.str("id"),
                "context_domain" to service?.str("domain"),
                "followup_applied" to followup,
            ),
        ))
    }

    /** The row at the entity (no place named, or the entity is there) or at its branch in the place; else none. */
    private fun answerAt(r: Row, locality: String?, origin: Pair<Double, Double>?): Answer? {
        val branch = if (locality == null || r.entity.str("locality_ar") == locality) null
        else r.branches.firstOrNull { it.str("locality_ar") == locality } ?: return null
        val points = if (branch != null) listOf(branch) else listOf(r.entity) + r.branches
        val distance = origin?.let { (lat, lon) -> points.minOf { km(lat, lon, it.num("latitude")!!, it.num("longitude")!!) } }
        return Answer(r, branch, distance)
    }

    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
        return 2 * 6_371.0 * asin(sqrt(h))
    }

    /** A result row with the keys both the directory's and the assistant's readers use, and the whole entity. */
    private fun resultJson(a: Answer): JsonObject = R9Routes.entityJson(a.row.entity).apply {
        val e = a.row.entity
        val s = a.row.service
        addProperty("kind", a.kind)
        addProperty("target_id", a.targetId)
        addProperty("organization_id", if (e.str("entity_type") == "organization") e.str("entity_id") else null)
        addProperty("service_id", s.str("id"))
        addProperty("service_name_ar", s.str("name_ar"))
        addProperty("service_description_ar", s.str("description_ar"))
        addProperty("category_breadcrumb_ar", s.str("category_breadcrumb_ar"))
        addProperty("headline_ar", e.str("description_ar"))
        addProperty("branch_name_ar", a.branch?.str("name_ar"))
        addProperty("phone_public", a.branch?.str("phone_public") ?: e.getAsJsonArray("contacts")[0].asJsonObject.str("value"))
        a.branch?.let { b -> listOf("address_ar", "locality_ar", "latitude", "longitude").forEach { add(it, b.get(it)) } }
        addProperty("distance_km", a.distanceKm)
        addProperty("rating", R9Routes.average(e))
        addProperty("rating_count", R9Routes.ratingCount(e))
        addProperty("review_count", R9Routes.ratingCount(e))
        add("ranking_reasons_ar", e.get("recommendation_reasons_ar"))
        add("price_text_ar", null)
        add("availability_match", null)
    }
}
