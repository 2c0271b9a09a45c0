/*
 * Turns an activity payload into at most 50 items of one requested service, and counts the entries
 * it cannot use. The parse function finds the entry array in one of two places: the payload
 * itself, or a list under items or requests, either at the top level or inside data. For each
 * entry, classify decides the service from several string fields, which are read through field.
 * Then id, status and the optional fields are extracted. Entries cleanly classified as the other
 * service are dropped without being counted.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal object MobilityActivityParser {
    fun parse(payload: JsonElement, service: AstraService): MobilityActivityResult {
        // Any service other than GO or DELIVERY fails here with IllegalArgumentException.
        require(service == AstraService.GO || service == AstraService.DELIVERY)
        val items = if (payload.isJsonArray) payload.asJsonArray else payload.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.let { root ->
                val data = root.get("data")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
                // The first non-null candidate wins even when it is not an array, in which case
                // the array check below throws.
                root.get("items") ?: root.get("requests") ?: data?.get("items") ?: data?.get("requests")
            }
            ?.takeIf(JsonElement::isJsonArray)
            ?.asJsonArray
            ?: throw IllegalArgumentException("UNKNOWN_MOBILITY_RESPONSE_ENVELOPE")
        var unclassified = 0
        val parsed = items.mapNotNull { element ->
            if (!element.isJsonObject) {
                unclassified += 1
                return@mapNotNull null
            }
            val obj = element.asJsonObject
            val itemService = classify(obj)
            if (itemService == null) {
                unclassified += 1
                return@mapNotNull null
            }
            // Entries of the other service leave unclassified unchanged.
            if (itemService != service) return@mapNotNull null
            val id = listOf("id", "request_id", "job_id").firstNotNullOfOrNull { key ->
                obj.get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive?.let { primitive ->
                    when {
                        primitive.isString -> primitive.asString.trim().takeIf(String::isNotBlank)
                        // A numeric id must parse as a positive Long. For example, 42 becomes
                        // "42", while 0, -3 or 4.5 give null and the next key is tried.
                        primitive.isNumber -> primitive.asString.toLongOrNull()?.takeIf { it > 0 }?.toString()
                        else -> null
                    }
                }
            }
            val status = field(obj, "status", "state")
            // Entries of the requested service without an id or status count as unclassified.
            if (id == null || status == null) {
                unclassified += 1
                return@mapNotNull null
            }
            MobilityActivityItem(
                id = id.take(128),
                service = itemService,
                status = status.take(64),
                createdAt = field(obj, "created_at", "requested_at")?.take(64),
                notes = field(obj, "notes")?.take(500),
                straightLineKm = obj.get("straight_line_km")
                    ?.takeIf(JsonElement::isJsonPrimitive)
                    ?.let { runCatching { it.asDouble }.getOrNull() }
                    ?.takeIf { it.isFinite() && it >= 0 }
            )
        }
        // Duplicates are removed first, keeping the first item for each id, so the cap of 50
        // counts distinct ids. The unclassified count is not capped.
        return MobilityActivityResult(parsed.distinctBy(MobilityActivityItem::id).take(50), unclassified)
    }

    private fun classify(obj: JsonObject): AstraService? {
        val values = listOf("kind", "service_kind", "service_type", "request_type", "mode", "mobility_kind")
            .mapNotNull { field(obj, it)?.lowercase()?.trim() }
        // If all recognised values agree, that service is returned; "Taxi" and "ride" both give
        // GO. Conflicting values such as "ride" with "parcel", or no recognised value, give null.
        return values.mapNotNull { value ->
            when (value) {
                "ride", "taxi", "astrago", "ride_hailing" -> AstraService.GO
                "parcel", "delivery", "courier", "astradelivery" -> AstraService.DELIVERY
                else -> null
            }
        }.distinct().singleOrNull()
    }

    /**
     * Only non-blank string primitives count, trimmed; numbers, booleans, objects and blank
     * strings move on to the next name.
     */
    private fun field(obj: JsonObject, vararg names: String): String? = names.firstNotNullOfOrNull { name ->
        obj.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.trim()?.takeIf(String::isNotBlank)
    }
}
