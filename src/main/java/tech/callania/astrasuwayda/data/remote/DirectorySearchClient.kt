/*
 * Runs a directory search over HTTP and turns the JSON reply into a list of
 * AssistantRankedResultDto. search switches to the IO dispatcher and sends a GET with the
 * URL-encoded query and a limit of 30. It then reads the whole body and maps each element of the
 * results array, field by field. Two private JSONObject extensions turn absent, null or blank
 * values into Kotlin nulls, so optional fields stay null rather than becoming empty strings or
 * NaN.
 */
package tech.callania.astrasuwayda.data.remote

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object DirectorySearchClient {
    private const val BASE = "https://api.example/api/v1/mobile/search/directory"

    suspend fun search(query: String): List<AssistantRankedResultDto> = withContext(Dispatchers.IO) {
        // A blank query, such as an empty or whitespace-only string, returns at once without
        // opening a connection.
        if (query.isBlank()) return@withContext emptyList()
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = URL("$BASE?q=$encoded&limit=30")
        // The 5 s connect and 7 s read timeouts limit how long one call can block an IO thread.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 7000
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Any status outside 2xx throws IllegalStateException carrying the code, so callers
            // see a failure rather than an empty list, and the finally block still disconnects.
            if (conn.responseCode !in 200..299) {
                error("HTTP ${conn.responseCode}")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // A reply without a results array yields an empty list rather than an error.
            val arr = json.optJSONArray("results") ?: return@withContext emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val reasonsArr = item.optJSONArray("ranking_reasons_ar")
                    val reasons = buildList {
                        if (reasonsArr != null) {
                            // Reasons keep their array order, and unlike the optional fields
                            // above, entries are not filtered for blanks.
                            for (j in 0 until reasonsArr.length()) add(reasonsArr.optString(j))
                        }
                    }
                    // A missing score becomes 0.0, and a missing rank falls back to the item's
                    // position plus one, so the third item without a rank gets 3.
                    add(
                        AssistantRankedResultDto(
                            kind = item.optString("kind"),
                            targetId = item.optString("target_id"),
                            organizationId = item.optNonBlankString("organization_id"),
                            serviceId = item.optString("service_id"),
                            serviceNameAr = item.optString("service_name_ar"),
                            categoryBreadcrumbAr = item.optNonBlankString("category_breadcrumb_ar"),
                            displayNameAr = item.optString("display_name_ar"),
                            headlineAr = item.optNonBlankString("headline_ar"),
                            phonePublic = item.optNonBlankString("phone_public"),
                            localityAr = item.optNonBlankString("locality_ar"),
                            addressAr = item.optNonBlankString("address_ar"),
                            latitude = item.optDoubleOrNull("latitude"),
                            longitude = item.optDoubleOrNull("longitude"),
                            distanceKm = item.optDoubleOrNull("distance_km"),
                            rating = item.optDoubleOrNull("rating"),
                            reviewCount = item.optInt("review_count", 0),
                            verified = item.optBoolean("verified", false),
                            priceTextAr = item.optNonBlankString("price_text_ar"),
                            serviceDescriptionAr = item.optNonBlankString("service_description_ar"),
                            availabilityMatch = if (item.isNull("availability_match")) {
                                // isNull is true for both an absent key and JSON null, so either
                                // gives null; otherwise optBoolean reads the value, making this
                                // field tri-state.
                                null
                            } else {
                                item.optBoolean("availability_match")
                            },
                            score = item.optDouble("score", 0.0),
                            rankingReasonsAr = reasons,
                            rank = item.optInt("rank", i + 1)
                        )
                    )
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns null when the key is missing, JSON null, or only whitespace, so a value of "  "
     * becomes null instead of a blank string.
     */
    private fun JSONObject.optNonBlankString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).ifBlank { null }
    }

    /**
     * Returns null for a missing or JSON-null key; otherwise optDouble parses the value, giving
     * NaN when it isn't numeric.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        return optDouble(key)
    }
}
