package tech.callania.astrasuwayda.r9

import com.google.gson.JsonElement
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class R9Repository(
    private val api: R9Api
) {
    private fun parsePublishedOffers(body: JsonElement): List<MarketplaceOfferDto> {
        if (!body.isJsonObject) throw R9ProtocolException("صيغة العروض غير صالحة")
        val items = body.asJsonObject.get("items") ?: throw R9ProtocolException("رد العروض لا يحتوي قائمة موثوقة")
        if (!items.isJsonArray) throw R9ProtocolException("رد العروض لا يحتوي قائمة موثوقة")
        // A non-object entry rejects the whole response, while entries with missing or invalid
        // fields are just dropped. After filtering, the first entry per id is kept and at most 24
        // are returned.
        return items.asJsonArray.mapNotNull { element ->
            if (!element.isJsonObject) throw R9ProtocolException("عرض بلا سجل صالح")
            val item = element.asJsonObject
            if (item.stringAny("status") != "published") return@mapNotNull null
            val id = item.stringAny("id") ?: return@mapNotNull null
            val title = item.stringAny("title_ar")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val entityType = item.stringAny("entity_type")?.takeIf { it == "organization" || it == "provider" } ?: return@mapNotNull null
            val entityId = item.stringAny("entity_id") ?: return@mapNotNull null
            val originalPrice = item.doubleAny("original_price")
            val offerPrice = item.doubleAny("offer_price")
            val currency = item.stringAny("currency") ?: "SYP"
            // Price text appears only for a real, non-negative discount, e.g. 5000 and 3500 give
            // "5000 ← 3500 SYP". Decimals are truncated by toLong.
            val priceText = if (originalPrice != null && offerPrice != null && originalPrice > offerPrice && offerPrice >= 0.0) {
                "${originalPrice.toLong()} ← ${offerPrice.toLong()} $currency"
            } else null
            MarketplaceOfferDto(
                id,
                title,
                item.stringAny("description_ar"),
                priceText,
                item.stringAny("starts_at"),
                item.stringAny("ends_at"),
                entityType,
                entityId,
                item.stringAny("entity_name_ar")
            )
        }.distinctBy { it.id }.take(24)
    }

    suspend fun search(query: String, includeRatings: Boolean = true): List<MarketplaceEntityDto> = coroutineScope {
        searchImpl(query, includeRatings)
    }

    suspend fun discoverPublishedNames(nameQuery: String): List<MarketplaceEntityDto> = coroutineScope {
        // Both lookups run concurrently; results are merged and de-duplicated by type and id.
        val providers = async { discover(nameQuery, true) }
        // Providers are listed first, so they win duplicate keys. A provider and an organization
        // sharing an id both survive.
        val organizations = async { discover(nameQuery, false) }
        (providers.await() + organizations.await())
            .distinctBy { "${it.entityType}:${it.entityId}" }
    }

    // Queries one discovery endpoint; failures yield an empty list.
    private suspend fun discover(query: String, providers: Boolean): List<MarketplaceEntityDto> {
        // Any thrown error or non-success response yields an empty list, capped at 30 per
        // endpoint.
        val response = runCatching { if (providers) api.discoveryProviders(query, 30) else api.discoveryOrganizations(query, 30) }.getOrNull()
        return response?.takeIf { it.isSuccessful }?.body()?.let(::extractEntities).orEmpty()
            .filter { R14NameSearchPolicy.matches(query, it.displayNameAr) }
            .map { it.copy(entityType = if (providers) "provider" else "organization") }
    }

}
