package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

class R9Repository(private val api: R9Api, private val session: R9SessionStore) {
    /**
     * In-memory cache of the last loaded or enriched home payload.
     */
    @Volatile private var homeCache: MarketplaceHomeDto? = null

    // ── Home ────────────────────────────────────────────────────────────────

    suspend fun loadHome(): MarketplaceHomeDto = requireBody(api.marketplaceHome(), "تعذر تحميل الصفحة الرئيسية").also { homeCache = it }

    /**
     * Enriches a home payload with live offers, catalog fallbacks, and backend ratings.
     * Each source has its own timeout; a failed or timed-out source falls back to the payload's own data.
     */
    suspend fun enrichHome(raw: MarketplaceHomeDto): MarketplaceHomeDto {
        val fallbackOffers = raw.offers
        val combined = (raw.recommended + raw.recentlyAdded + raw.highestRated + raw.openNow)
            .distinctBy { "${it.entityType}:${it.entityId}" }

        // A failure or a 3-second timeout yields null here, which keeps the payload's own offers.
        val publishedOffers = withTimeoutOrNull(3_000L) { runCatching { parsePublishedOffers(requireBody(api.publicOffers(), "تعذر تحميل العروض")) }.getOrNull() }
        val offers = publishedOffers ?: fallbackOffers
        // Catalog candidates are only fetched when no highest-rated entry carries a rating yet
        val homeCatalog = if (raw.highestRated.any { it.rating.ratingCount > 0 }) emptyList<MarketplaceEntityDto>() else withTimeoutOrNull(2_500L) {
            // The four requests run concurrently; the 2.5-second timeout cancels them together and
            // leaves the catalog empty.
            coroutineScope {
                listOf(
                    async { api.publicDoctors() to "doctor" },
                    async { api.publicPharmacies() to "pharmacy" },
                    async { api.publicMedicalDevices() to "medical_device" },
                    async { api.publicOpticalShops() to "optical_shop" }
                ).flatMap { deferred ->
                    runCatching { deferred.await().let { (response, entityType) -> parseRankingEntities(response, entityType) } }.getOrDefault(emptyList())
                }.distinctBy { "${it.entityType}:${it.entityId}" }
            }
        } ?: emptyList()
        // The first occurrence wins, so payload sections take precedence over catalog rows with
        // the same entityType:entityId key.
        val enrichCandidates = (combined + homeCatalog).distinctBy { "${it.entityType}:${it.entityId}" }
        // Ratings are looked up for at most 24 candidates; on timeout every row keeps its payload
        // rating.
        val ratingMap = withTimeoutOrNull(2_500L) { enrichRatingMap(enrichCandidates, maxItems = 24) } ?: emptyMap()
        fun enrich(rows: List<MarketplaceEntityDto>) = rows.map { row ->
            val key = "${row.entityType}:${row.entityId}"
            // A fetched rating replaces the payload rating; otherwise the row is unchanged.
            val api = ratingMap[key] ?: row.rating
            row.copy(rating = api)
        }

        // highestRated is rebuilt from all candidates, drops unrated rows, and keeps the top 12.
        return raw.copy(
            recommended = enrich(raw.recommended),
            recentlyAdded = enrich(raw.recentlyAdded),
            highestRated = enrich(enrichCandidates).filter { it.rating.ratingCount > 0 }.sortedWith(compareByDescending<MarketplaceEntityDto> { ratingConfidenceScore(it.rating) }.thenByDescending { it.rating.ratingCount }.thenByDescending { it.rating.averageRating }).take(12),
            openNow = enrich(raw.openNow),
            offers = offers
        ).also { homeCache = it }
    }

}
