/*
 * Requests a road route between two points from a backend and turns the reply into a
 * RoadRouteResult. fetch checks the points, sends a GET with an optional bearer token, then
 * screens the status, content type and body size. It hands the JSON to parse, which accepts
 * several reply shapes and field names. Exceptions raised during the request become
 * NetworkFailure.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.callania.astrasuwayda.AstraSuwaydaApp

object RoadRouteClient {
    /**
     * The trailing slash is trimmed so joining it with the endpoint path, which starts with a
     * slash, gives no double slash.
     */
    private val base = "https://api.example/".trimEnd('/')
    /**
     * The order of the keys matters, because fetch pairs them by index with pickup lat, pickup
     * lon, drop lat and drop lon.
     */
    private val endpoint = Endpoint("/api/v1/road-route", listOf("pickup_lat", "pickup_lon", "drop_lat", "drop_lon"))
    /**
     * Runs on Dispatchers.IO, so the blocking connection calls stay off the caller's thread.
     */
    suspend fun fetch(context: Context, pickup: GeoPoint, destination: GeoPoint): RoadRouteResult = withContext(Dispatchers.IO) {
        // Invalid points, or a pickup equal to the destination, return Unavailable without any
        // network call.
        if (!pickup.valid || !destination.valid || pickup == destination) return@withContext RoadRouteResult.Unavailable
        // mapOf keeps insertion order, so a pickup at (32.7, 36.5) gives
        // "pickup_lat=32.7&pickup_lon=36.5&drop_lat=…", with each key and value URL-encoded.
        val query = mapOf(endpoint.params[0] to pickup.latitude.toString(), endpoint.params[1] to pickup.longitude.toString(), endpoint.params[2] to destination.latitude.toString(), endpoint.params[3] to destination.longitude.toString()).entries.joinToString("&") { (k, v) -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }
        var connection: HttpURLConnection? = null
        try {
            // Redirects are not followed, so a 3xx reply falls to Unavailable. The Authorization
            // header is sent only when the stored token is non-blank. If the application context
            // is not AstraSuwaydaApp, the cast throws and the catch turns it into NetworkFailure.
            connection = (URL("$base${endpoint.path}?$query").openConnection() as HttpURLConnection).apply { requestMethod = "GET"; instanceFollowRedirects = false; connectTimeout = 8_000; readTimeout = 12_000; setRequestProperty("Accept", "application/json"); val token = (context.applicationContext as AstraSuwaydaApp).container.sessionStore.accessToken; if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token") }
            when (connection.responseCode) {
                // Unavailable is returned for a non-JSON content type, a null bounded read, a body
                // over 1,500,000 bytes, or a payload that parse rejects. Malformed JSON throws
                // instead and is reported as NetworkFailure.
                200 -> { val contentType = connection.contentType.orEmpty(); if (!contentType.contains("json", true)) return@withContext RoadRouteResult.Unavailable; val bytes = connection.inputStream.use { readAstraBounded(it, 1_500_000) } ?: return@withContext RoadRouteResult.Unavailable; if (bytes.size > 1_500_000) return@withContext RoadRouteResult.Unavailable; val json = JsonParser.parseString(bytes.toString(Charsets.UTF_8)); parse(json)?.let { RoadRouteResult.Available(it) } ?: RoadRouteResult.Unavailable }
                401 -> RoadRouteResult.SignInRequired
                else -> RoadRouteResult.Unavailable
            }
        } catch (e: Exception) { RoadRouteResult.NetworkFailure } finally { connection?.disconnect() }
    }
    // Coordinates are read as [longitude, latitude] pairs; any malformed or invalid point rejects the whole route.
    internal fun parse(payload: JsonElement): RoadRoute? { if (!payload.isJsonObject) return null; val root = payload.asJsonObject; val route = root.getAsJsonArray("routes")?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: root.getAsJsonObject("route") ?: root; val geometryElement = route.get("geometry") ?: route.get("geojson") ?: route.get("route_geometry") ?: root.get("geometry"); val coordinates = when { geometryElement?.isJsonObject == true -> geometryElement.asJsonObject.getAsJsonArray("coordinates"); geometryElement?.isJsonArray == true -> geometryElement.asJsonArray; else -> null } ?: return null; if (coordinates.size() !in 2..10_000) return null; val points = coordinates.map { coordinate -> val pair = coordinate.takeIf { it.isJsonArray }?.asJsonArray ?: return null; if (pair.size() < 2) return null; val lon = runCatching { pair[0].asDouble }.getOrNull() ?: return null; val lat = runCatching { pair[1].asDouble }.getOrNull() ?: return null; GeoPoint(lat, lon).takeIf { it.valid } ?: return null }; return RoadRoute(points, route.numberOrNull("distance") ?: route.numberOrNull("distance_m") ?: route.numberOrNull("distance_meters") ?: root.numberOrNull("distance_meters"), route.numberOrNull("duration") ?: route.numberOrNull("duration_s") ?: route.numberOrNull("duration_seconds") ?: root.numberOrNull("duration_seconds")) }
    /**
     * Returns null for a missing, non-numeric, infinite, NaN or negative value, so the caller
     * moves on to the next key. For example, "distance": -5 falls through to "distance_m".
     */
    private fun JsonObject.numberOrNull(name: String): Double? { val value = get(name) ?: return null; val number = runCatching { value.asDouble }.getOrNull() ?: return null; return number.takeIf { it.isFinite() && it >= 0.0 } }
    private data class Endpoint(val path: String, val params: List<String>)
}
