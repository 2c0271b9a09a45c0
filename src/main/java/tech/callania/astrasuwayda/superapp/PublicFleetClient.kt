/*
 * Fetches the public fleet list over HTTPS and turns the JSON into a capped list of listings.
 * `load` runs on the IO dispatcher and performs one GET request. It hands the decoded body to
 * `parse`, and any refusal or failure along the way becomes `NotAvailable`. `parse` accepts
 * several payload shapes and flattens operators and their vehicles into listings. The private
 * extension helpers pick the first usable value from a list of alternative field names.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PublicFleetClient {
    /**
     * Cancellation and non-Exception throwables are rethrown, while every other exception is
     * reported as `NotAvailable`.
     */
    suspend fun load(): PublicFleetResult = withContext(Dispatchers.IO) {
        // Trimming the trailing slash keeps the joined path from having a double slash.
        val root = "https://mobility.example/".trimEnd('/')
        runCatching {
            val target = URL("$root/api/v1/public/mobility/fleet")
            // The request is refused unless the built URL is HTTPS and on the same host as the
            // root.
            if (target.protocol != "https" || target.host != URL(root).host) return@runCatching PublicFleetResult.NotAvailable
            val connection = (target.openConnection() as HttpURLConnection).apply {
                // With redirects off, a 3xx response cannot carry the request elsewhere; it simply
                // fails the 200 check below.
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 12_000
                setRequestProperty("Accept", "application/json")
            }
            try {
                // Only a 200 response with a JSON content type is read, matched
                // case-insensitively.
                if (connection.responseCode != 200 || connection.contentType?.contains("json", true) != true) return@runCatching PublicFleetResult.NotAvailable
                // A null result from the bounded read counts as unavailable.
                val body = connection.inputStream.use { it.readAstraBounded(400_000) } ?: return@runCatching PublicFleetResult.NotAvailable
                PublicFleetResult.Available(parse(JsonParser.parseString(String(body, Charsets.UTF_8))) ?: return@runCatching PublicFleetResult.NotAvailable)
            } finally { connection.disconnect() }
        }.getOrElse { if (it is CancellationException || it !is Exception) throw it; PublicFleetResult.NotAvailable }
    }

    /**
     * Returns null when no operator array is found at the top level, under `items`, `operators` or
     * `fleet`, or under `data.items`.
     */
    internal fun parse(payload: JsonElement): List<PublicFleetListing>? {
        val operators = when {
            payload.isJsonArray -> payload.asJsonArray
            payload.isJsonObject -> payload.asJsonObject.let { obj ->
                obj["items"] ?: obj["operators"] ?: obj["fleet"] ?: obj["data"]?.takeIf { it.isJsonObject }?.asJsonObject?.get("items")
            }?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return null
        // The per-operator lists are flattened, then duplicate listings are dropped and at most
        // 150 are kept.
        return operators.mapNotNull { operator ->
            if (!operator.isJsonObject) return@mapNotNull null
            val op = operator.asJsonObject
            // A denied operator drops all of its vehicles.
            if (op.isDenied()) return@mapNotNull null
            // Without a `vehicles` array the operator itself acts as the single vehicle, so `v ===
            // op`. `id` is then treated as the operator's id, not a vehicle id.
            val vehicles = op["vehicles"]?.takeIf { it.isJsonArray }?.asJsonArray
            (vehicles?.toList() ?: listOf(operator)).mapNotNull { item ->
                if (!item.isJsonObject) return@mapNotNull null
                val v = item.asJsonObject
                if (v.isDenied()) return@mapNotNull null
                // The operator's name wins over the vehicle's name, and an entry with no name is
                // skipped.
                val name = op.txt("public_name", "display_name", "driver_name", "name") ?: v.txt("public_name", "display_name", "driver_name", "name") ?: return@mapNotNull null
                // For example, make "Kia" and model "Rio" give "Kia Rio" when neither
                // `vehicle_model` nor `car_model` is present.
                val model = v.txt("vehicle_model", "car_model") ?: listOfNotNull(v.txt("make"), v.txt("model")).joinToString(" ").takeIf { it.isNotBlank() } ?: op.txt("vehicle_model", "car_model", "model")
                // A vehicle is available only when it says so and its operator does not say otherwise.
                PublicFleetListing(name, model, v.txt("vehicle_class", "ride_class", "service_tier", "tier", "class", "category") ?: op.txt("vehicle_class", "ride_class", "service_tier", "tier", "class", "category"), (v["rating"] ?: op["rating"])?.rating(), op.txt("office_name", "organization_name"), v.identifier("vehicle_id") ?: if (vehicles != null) v.identifier("id") else null, op.identifier("driver_id", "operator_id", "id"), v.photoUrl("vehicle_image_url", "vehicle_photo_url", "image_url", "photo_url") ?: op.photoUrl("vehicle_image_url", "vehicle_photo_url"), op.isConfirmedApproved() && v.isConfirmedApproved(), v.explicitAvailability() == true && (op === v || op.explicitAvailability() != false), v.txt("vehicle_type", "body_type", "vehicle_kind"), op.photoUrl("driver_photo_url", "driver_image_url", "profile_photo_url") ?: v.photoUrl("driver_photo_url", "driver_image_url"), v.flag("exact_selection_available") == true, v.txt("color"), v.identifier("model_year"),
                    payload = listOfNotNull((v.state("availability_status", "presence_status", "availability") ?: op.state("availability_status", "presence_status", "availability"))?.let { "availabilityStatus" to it }, v.identifier("eta_minutes")?.let { "etaMinutes" to it }).toMap())
            }
        }.flatten().distinct().take(150)
    }

    /**
     * Returns the first non-blank string field, trimmed and cut to 120 characters. Numbers and
     * booleans are ignored.
     */
    private fun JsonObject.txt(vararg names: String) = names.firstNotNullOfOrNull { n -> (get(n) as? JsonPrimitive)?.takeIf { it.isString && it.asString.isNotBlank() }?.asString?.trim()?.take(120) }
    /**
     * Only site-relative paths or https URLs are accepted.
     */
    private fun JsonObject.photoUrl(vararg names: String) = names.firstNotNullOfOrNull { n -> (get(n) as? JsonPrimitive)?.takeIf { it.isString }?.asString?.trim()?.takeIf { it.startsWith("/") || it.startsWith("https://") }?.take(1800) }
    /**
     * Any primitive counts, so a number 42 yields "42".
     */
    private fun JsonObject.identifier(vararg names: String) = names.firstNotNullOfOrNull { n -> (get(n) as? JsonPrimitive)?.asString?.takeIf { it.isNotBlank() }?.take(80) }
    private fun JsonObject.flag(vararg names: String) = names.firstNotNullOfOrNull { n -> (get(n) as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean }
    private fun JsonObject.state(vararg names: String): String? = txt(*names)?.lowercase()
    /**
     * An explicit true flag or an approving review status is required; a missing value means not
     * approved.
     */
    private fun JsonObject.isConfirmedApproved() = flag("verified", "is_verified", "approved", "is_approved") == true || state("review_status", "approval_status", "publication_status") in setOf("approved", "verified", "published")
    /**
     * Boolean flags take precedence over status text, and an unknown status gives null.
     */
    private fun JsonObject.explicitAvailability(): Boolean? = flag("is_available", "available", "online") ?: when (state("availability_status", "presence_status", "availability")) {
        "online", "available", "free", "idle" -> true
        "offline", "on_trip", "unavailable", "blocked", "busy", "inactive" -> false
        else -> null
    }
    /**
     * A missing review status does not deny. "active" passes here although it does not count as
     * approved above.
     */
    private fun JsonObject.isDenied(): Boolean { val verified = (get("verified") as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean; if (verified == false) return true; val review = txt("review_status", "approval_status", "publication_status")?.lowercase(); return review != null && review !in setOf("approved","verified","published","active") }
    /**
     * Only numbers from 0 to 5 inclusive are kept, so 5.2 yields null.
     */
    private fun JsonElement.rating() = (this as? JsonPrimitive)?.takeIf { it.isNumber }?.let { runCatching { it.asDouble }.getOrNull() }?.takeIf { it in 0.0..5.0 }
}
