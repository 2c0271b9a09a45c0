/*
 * Turns a free-text Arabic query into a search plan, then decides whether a linked record matches
 * that plan. plan normalizes the text returned by R14NearbyRanking.stripNearby, picks one intent
 * by keyword and builds deduplicated query variants that start with that text. accepts matches the
 * normalized category breadcrumb and service name against specific intents, and matches query
 * tokens against the record text for GENERAL. Both methods compare normalized text, so keyword
 * literals must be written in normalized form.
 */
package tech.callania.astrasuwayda.r9

object R14SearchPolicy {
    enum class Intent { PEDIATRICS, DENTISTRY, DOCTORS, RESTAURANTS, KINDERGARTENS, PHARMACIES, GENERAL }

    /**
     * The first entry of queries is raw when raw is non-blank. requireChicken can be true only
     * with the RESTAURANTS intent.
     */
    data class Plan(val raw: String, val intent: Intent, val queries: List<String>, val requireChicken: Boolean = false)

    data class LinkedRecord(
        val serviceId: String?,
        val serviceNameAr: String?,
        val categoryBreadcrumbAr: String?,
        val displayNameAr: String,
        val headlineAr: String? = null,
        val serviceDescriptionAr: String? = null,
        val localityAr: String? = null,
    )

    // Strips Arabic diacritics and tatweel, folds letter variants, and collapses punctuation and whitespace.
    fun normalize(value: String): String = value
        .lowercase()
        .replace(Regex("[\u064B-\u065F\u0670\u0640]"), "")
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ى', 'ي')
        .replace('ة', 'ه').replace('ؤ', 'و').replace('ئ', 'ي')
        .replace(Regex("""[^\p{L}\p{N} ]+"""), " ")
        .replace(Regex("""\s+"""), " ").trim()

    fun plan(query: String): Plan {
        val raw = R14NearbyRanking.stripNearby(query).trim().replace(Regex("""\s+"""), " ")
        val q = normalize(raw)
        fun has(term: String) = q.contains(term)
        // A doctor word must stand as a whole token. The two specialty phrases count as doctor
        // wording even when no doctor word appears.
        val wantsDoctor = Regex("""(^| )(طبيب|طبيبه|اطباء|دكتور|دكتوره|دكاتره)( |$)""").containsMatchIn(q) || has("طب الاطفال") || has("طب الاسنان")
        // The first matching branch wins, so kindergarten phrases take precedence even though
        // "رياض الاطفال" also contains "اطفال". A query with both a doctor word and "مطعم"
        // resolves to a doctor intent.
        val intent = when {
            has("رياض الاطفال") || has("روضه") || has("حضانه") -> Intent.KINDERGARTENS
            wantsDoctor && has("اطفال") -> Intent.PEDIATRICS
            wantsDoctor && has("اسنان") -> Intent.DENTISTRY
            wantsDoctor -> Intent.DOCTORS
            has("مطعم") || has("مطاعم") -> Intent.RESTAURANTS
            has("صيدلي") -> Intent.PHARMACIES
            else -> Intent.GENERAL
        }
        val queries = when (intent) {
            Intent.PEDIATRICS -> listOf(raw, "أطباء أطفال", "طب الأطفال")
            Intent.DENTISTRY -> listOf(raw, "طب الأسنان", "أطباء أسنان")
            Intent.DOCTORS -> listOf(raw, "الأطباء", "طبيب")
            Intent.RESTAURANTS -> listOf(raw, "مطاعم")
            Intent.KINDERGARTENS -> listOf(raw, "رياض الأطفال", "روضة أطفال")
            Intent.PHARMACIES -> listOf(raw, "صيدلية")
            Intent.GENERAL -> listOf(raw)
        }.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        val requireChicken = intent == Intent.RESTAURANTS && q.contains("دجاج")
        return Plan(raw, intent, queries, requireChicken)
    }

    fun accepts(plan: Plan, record: LinkedRecord): Boolean {
        val category = normalize(record.categoryBreadcrumbAr.orEmpty())
        val serviceName = normalize(record.serviceNameAr.orEmpty())
        // Every intent except GENERAL rejects a record that lacks a non-blank serviceId or a
        // breadcrumb.
        val hasOfficialCategory = !record.serviceId.isNullOrBlank() && category.isNotBlank()
        val isDoctor = category.contains("الاطباء") || category.contains("طبيب") || category.contains("طب الاسنان") || category.contains("طب الاطفال")
        val isPediatric = category.contains("اطفال") || serviceName.contains("اطفال")
        val isDentistry = category.contains("اسنان") || serviceName.contains("اسنان")
        val isRestaurant = category.contains("مطعم") || category.contains("مطاعم")
        val isKindergarten = category.contains("رياض الاطفال") || category.contains("حضانات") || category.contains("روضه") || category.contains("حضان")
        val isPharmacy = category.contains("صيدلي")
        // Chicken is searched for only in the description and headline, not in the names or the
        // category.
        val searchableText = normalize(record.serviceDescriptionAr.orEmpty() + " " + record.headlineAr.orEmpty())
        val hasChicken = searchableText.contains("دجاج")
        return when (plan.intent) {
            Intent.PEDIATRICS -> hasOfficialCategory && isDoctor && isPediatric
            Intent.DENTISTRY -> hasOfficialCategory && isDoctor && isDentistry
            Intent.DOCTORS -> hasOfficialCategory && isDoctor
            Intent.RESTAURANTS -> hasOfficialCategory && isRestaurant && (!plan.requireChicken || hasChicken)
            Intent.KINDERGARTENS -> hasOfficialCategory && isKindergarten
            Intent.PHARMACIES -> hasOfficialCategory && isPharmacy
            Intent.GENERAL -> {
                val searchable = normalize(listOfNotNull(record.displayNameAr, record.serviceNameAr, record.categoryBreadcrumbAr, record.serviceDescriptionAr, record.headlineAr).joinToString(" "))
                // Filler words ignored when matching free-text queries.
                val stop = setOf("في", "من", "بدي", "عند", "عندو", "عندي", "وين", "خدمه", "خدمات", "ال")
                // Tokens shorter than two letters and filler words are dropped. For example, "وين
                // مطبعه" leaves ["مطبعه"], which may match as a substring inside a longer word. A
                // query made only of filler words leaves no tokens, so the record is rejected.
                val tokens = normalize(plan.raw).split(' ').filter { it.length >= 2 && it !in stop }
                tokens.isNotEmpty() && tokens.all { token -> searchable.contains(token) }
            }
        }
    }
}
