/*
 * Looks up place names with the Photon geocoding service and returns at most 20 places inside the
 * given service area. The query is limited to Syria and to the area's bounding box. search runs on
 * the IO dispatcher and uses the shared lastCallMs to allow one call per 1.5 seconds. It reads the
 * JSON body with a size cap and keeps a feature only if its point lies in the area and it has a
 * usable name.
 */
package tech.callania.astrasuwayda.superapp

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object R88PilotGeocoder {
    private const val MAX_RESPONSE = 512 * 1024

    /**
     * Read and written only inside the synchronized block. It is set before the request runs, so a
     * call that later fails still starts the 1.5 s gap.
     */
    private var lastCallMs = 0L

    suspend fun search(text: String, area: R89ServiceArea.Area): List<R88SearchPlace> = withContext(Dispatchers.IO) {
        val cleaned = text.trim()
        // Trimmed input of 2 characters, such as " ab ", throws IllegalArgumentException here.
        require(cleaned.length in 3..100)
        // Allow at most one request every 1.5 seconds
        synchronized(this@R88PilotGeocoder) {
            val now = System.currentTimeMillis()
            if (now - lastCallMs < 1_500L) throw IllegalStateException("RATE_LIMIT")
            lastCallMs = now
        }
        val encoded = URLEncoder.encode(cleaned, "UTF-8")
        val url = URL("https://photon.komoot.io/api/?limit=40&lang=ar&countrycode=SY&bbox=${area.photonBbox()}&q=$encoded")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 7_000
            readTimeout = 9_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "AstraSuwayda-Android-Pilot/90 (bounded location search)")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("GEOCODER_HTTP")
            val body = connection.inputStream.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The size is checked before each write, so a body of exactly 524,288 bytes
                    // passes and one more byte throws.
                    if (out.size() + read > MAX_RESPONSE) throw IllegalStateException("RESPONSE_TOO_LARGE")
                    out.write(buffer, 0, read)
                }
                out.toByteArray().toString(Charsets.UTF_8)
            }
            // A reply without a features array gives an empty list. A body that is not valid JSON
            // throws instead.
            val features = JSONObject(body).optJSONArray("features") ?: return@withContext emptyList()
            buildList<R88SearchPlace> {
                val max = minOf(features.length(), 40)
                for (index in 0 until max) {
                    val feature = features.optJSONObject(index) ?: continue
                    val geometry = feature.optJSONObject("geometry") ?: continue
                    val coords = geometry.optJSONArray("coordinates") ?: continue
                    if (coords.length() < 2) continue
                    // GeoJSON coordinates are ordered [longitude, latitude]
                    val lon = coords.optDouble(0, Double.NaN)
                    val lat = coords.optDouble(1, Double.NaN)
                    // The bbox only narrows the request. This check tests each returned point
                    // against the area itself.
                    if (!R89ServiceArea.covers(area, lon, lat)) continue
                    val props = feature.optJSONObject("properties") ?: continue
                    val name = props.optString("name").trim().ifBlank { props.optString("street").trim() }
                    if (name.isBlank()) continue
                    val context = listOf("street", "city", "district")
                        .mapNotNull { props.optString(it).trim().takeIf(String::isNotEmpty) }
                        .distinct()
                        .joinToString("، ")
                    // For street "A" and city "B" the subtitle is "A، B، محافظة السويداء". With no
                    // context, trimStart removes the leading separator.
                    val subtitle = (context + "، محافظة السويداء").trimStart('،', ' ')
                    add(
                        R88SearchPlace(
                            title = name.take(100),
                            subtitle = subtitle.take(180),
                            point = GeoPoint(lat, lon)
                        )
                    )
                    // Up to 40 features are read, but the list stops at 20 accepted places.
                    if (size >= 20) break
                }
            }
        } finally {
            // Runs on every exit path, including the early empty return and any exception.
            connection.disconnect()
        }
    }
}
