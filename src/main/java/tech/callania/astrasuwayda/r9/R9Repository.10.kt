package tech.callania.astrasuwayda.r9

import com.google.gson.JsonElement
import com.google.gson.JsonObject

class R9Repository {

    // ── Entities ────────────────────────────────────────────────────────────

    fun extractEntities(element: JsonElement?): List<MarketplaceEntityDto> {
        val candidates = mutableListOf<JsonElement>()
        collectEntityCandidates(candidates, element, depth = 0)
        return candidates
            .mapNotNull { runCatching { it.asJsonObject.toEntity() }.getOrNull() }
            .distinctBy { "${it.entityType}:${it.entityId}" }
    }

    private fun collectEntityCandidates(out: MutableList<JsonElement>, element: JsonElement?, depth: Int) {
        // The root is depth 0, so containers at most three levels below it are searched.
        if (element == null || element.isJsonNull || depth > 3) return
        // Array elements are collected without being filtered or descended into. Whether each one
        // is an entity is decided later by toEntity.
        if (element.isJsonArray) {
            element.asJsonArray.forEach { out += it }
            return
        }
        if (!element.isJsonObject) return
        val obj = element.asJsonObject
        if (obj.has("entity_id") || obj.has("target_id") || obj.has("organization_id") ||
            obj.has("provider_id") || obj.has("display_name_ar") || obj.has("provider_name_ar") ||
            (obj.has("id") && (obj.has("display") || obj.has("name_ar") || obj.has("name") || obj.has("organization") || obj.has("provider")))
        ) {
            // A matching object is still searched through its container keys. Nested copies of the
            // same entity are collapsed by the distinctBy in extractEntities.
            out += obj
        }
        val containerKeys = listOf(
            "results", "items", "organizations", "providers", "matches",
            "candidates", "entities", "rows", "data", "directory",
        )
        containerKeys.forEach { key -> collectEntityCandidates(out, obj.get(key), depth + 1) }
    }

    private fun JsonObject.toEntity(
        forcedType: String? = null,
        forcedId: String? = null,
    ): MarketplaceEntityDto? {
        val root = this
        // Some payloads nest the real entity under `organization`, `provider`, `entity` or `item`;
        // others are flat.
        var inner: JsonObject? = null
        // The first key holding an object wins, so "organization" takes precedence over "provider"
        // when both are present.
        for (key in listOf("organization", "provider", "entity", "item")) {
            val child = root.get(key)
            if (child != null && child.isJsonObject) {
                inner = child.asJsonObject
                break
            }
        }
        val src = inner ?: root

        val entityType = forcedType ?: run {
            // Any type text that does not contain "provider" maps to "organization". With no type
            // field, the presence of provider_id decides.
            val t = src.stringAny("entity_type", "entityType", "kind", "type")
                ?.let { if (it.contains("provider", true)) "provider" else "organization" }
            t ?: if (src.has("provider_id")) "provider" else "organization"
        }
        val entityId = forcedId ?: (
            if (entityType == "provider") {
                src.stringAny("provider_id", "entity_id", "entityId", "target_id", "targetId", "id")
            } else {
                // A branch row refers to its parent organization.
                val kind = root.stringAny("kind")
                if (kind != null && kind.contains("branch", true)) {
                    root.stringAny("organization_id", "organizationId")
                } else {
                    src.stringAny("organization_id", "entity_id", "entityId", "target_id", "targetId", "id")
                }
            }
            ) ?: return null
        // An entity without a display name on either src or root is dropped.
        val displayNameAr = r14DisplayName(src) ?: r14DisplayName(root) ?: return null

        // rating may be an object or a bare number. The average is taken from the object, then the
        // number, then flat fields, then 0.0.
        val ratingObj = src.get("rating")?.takeIf { it.isJsonObject }?.asJsonObject
        val ratingPrim = src.get("rating")?.takeIf { it.isJsonPrimitive }
            ?.let { runCatching { it.asDouble }.getOrNull() }

        return MarketplaceEntityDto(
            entityType = entityType,
            entityId = entityId,
            displayNameAr = displayNameAr,
            displayNameEn = src.stringAny("display_name_en", "name_en", "nameEn"),
            headlineAr = src.stringAny("description_ar", "descriptionAr", "headline_ar", "headlineAr", "bio_ar", "bioAr"),
            logoUrl = src.stringAny("image_url", "imageUrl", "logo_url", "logoUrl"),
            publicSlug = src.stringAny("public_slug", "slug"),
            verified = src.boolAny("verified", "is_verified") ?: false,
            createdAt = src.stringAny("created_at", "createdAt"),
            updatedAt = src.stringAny("updated_at", "updatedAt"),
            addressAr = src.stringAny("address_ar", "address_text_ar", "address", "locality_ar", "location_ar"),
            localityAr = src.stringAny("locality_ar", "localityAr"),
            latitude = src.doubleAny("latitude", "lat"),
            longitude = src.doubleAny("longitude", "lng", "lon"),
            openNow = src.boolAny("open_now", "openNow"),
            contacts = src.parseContacts(root).ifEmpty { root.parseContacts(root) }
                .ifEmpty {
                    // Flat contact fields are used only when neither src nor root has a contacts
                    // array.
                    buildList {
                        // Only the phone fallback is marked primary.
                        src.stringAny("phone_public", "phone", "mobile")?.let { add(MarketplaceContactDto(kind = "phone", labelAr = "الهاتف", value = it, isPrimary = true)) }
                        src.stringAny("whatsapp", "whatsapp_public")?.let { add(MarketplaceContactDto(kind = "whatsapp", labelAr = "واتساب", value = it)) }
                        src.stringAny("email_public", "email")?.let { add(MarketplaceContactDto(kind = "email", labelAr = "البريد الإلكتروني", value = it)) }
                        src.stringAny("website", "website_url")?.let { add(MarketplaceContactDto(kind = "website", labelAr = "الموقع الإلكتروني", value = it)) }
                    }
                },
            services = src.parseServices(root, src),
            branches = src.parseBranches(),
            rating = MarketplaceRatingDto(
                averageRating = ratingObj?.doubleAny("average_rating", "averageRating", "average") ?: ratingPrim ?: src.doubleAny("average_rating", "averageRating", "rating_average") ?: 0.0,
                ratingCount = ratingObj?.intAny("rating_count", "ratingCount", "count") ?: src.intAny("rating_count", "ratingCount", "review_count", "reviewCount") ?: 0,
            ),
            rankingReasonsAr = (src.getAsJsonArray("recommendation_reasons_ar") ?: src.getAsJsonArray("ranking_reasons_ar"))?.mapNotNull {
                // Non-primitive reasons are skipped. Numeric or boolean primitives become their
                // text form.
                if (it.isJsonPrimitive) it.asString else null
            }.orEmpty(),
        )
    }

    private fun JsonObject.parseContacts(root: JsonObject): List<MarketplaceContactDto> {
        getAsJsonArray("contacts")?.let { arr ->
            return arr.mapNotNull { runCatching { it.asJsonObject.let { c -> MarketplaceContactDto(
                kind = c.stringAny("kind", "type"),
                labelAr = c.stringAny("label_ar", "labelAr", "label"),
                value = c.stringAny("value", "phone", "url"),
                isPrimary = c.boolAny("is_primary", "isPrimary") ?: false,
            ) } }.getOrNull() }
        }
        return emptyList()
    }

    private fun JsonObject.parseServices(root: JsonObject, src: JsonObject): List<MarketplaceServiceDto> {
        getAsJsonArray("services")?.let { arr ->
            return arr.mapNotNull { runCatching {
                val card = it.asJsonObject
                // Identity fields come from a nested "service" object when one is present. Pricing
                // and duration are always read from the outer card.
                val obj = card.getAsJsonObject("service") ?: card
                MarketplaceServiceDto(
                    id = obj.stringAny("id", "service_id", "serviceId"),
                    nameAr = obj.stringAny("name_ar", "nameAr", "service_name_ar", "serviceNameAr"),
                    descriptionAr = obj.stringAny("description_ar", "descriptionAr", "service_description_ar", "serviceDescriptionAr"),
                    priceMode = card.stringAny("price_mode", "priceMode"),
                    priceAmount = card.doubleAny("price_amount", "priceAmount"),
                    priceMin = card.doubleAny("price_min", "priceMin"),
                    priceMax = card.doubleAny("price_max", "priceMax"),
                    currency = card.stringAny("currency"),
                    durationMinutes = card.intAny("duration_minutes", "durationMinutes"),
                )
            }.getOrNull() }
        }
        // Without a services array, a single service is built from flat fields, but only when a
        // service name exists.
        val name = stringAny("service_name_ar", "serviceNameAr")
        return listOfNotNull(
            if (name != null) MarketplaceServiceDto(
                id = stringAny("service_id", "serviceId"),
                nameAr = name,
                descriptionAr = stringAny("service_description_ar"),
            ) else null,
        )
    }

    private fun JsonObject.parseBranches(): List<MarketplaceBranchDto> {
        getAsJsonArray("branches")?.let { arr ->
            return arr.mapNotNull { runCatching { it.asJsonObject.let { b ->
                MarketplaceBranchDto(
                    id = b.stringAny("id", "branch_id"),
                    nameAr = b.stringAny("name_ar", "nameAr", "name"),
                    addressAr = b.stringAny("address_ar", "address_text_ar", "address", "location_ar"),
                    localityAr = b.stringAny("locality_ar", "localityAr"),
                    phonePublic = b.stringAny("phone_public", "phone", "mobile"),
                    latitude = b.doubleAny("latitude", "lat"),
                    longitude = b.doubleAny("longitude", "lng", "lon"),
                    openNow = b.boolAny("open_now", "openNow"),
                )
            } }.getOrNull() }
        }
        return emptyList()
    }

}
