/*
 * Searches a bundled JSON gazetteer for places matching a typed query inside a service area. load
 * reads the asset with a byte cap and checks its boundary hash against the area. It keeps named
 * rows whose coordinates the area covers and caches them in a volatile field keyed by that hash.
 * search ranks each cached place's aliases against the query and drops non-matches. It then sorts
 * by rank and then title, removes duplicates and returns at most 30 results.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context

import java.io.ByteArrayOutputStream

import org.json.JSONObject

internal object R90LocalPlaces {
    private const val FILE = "r90/suwayda_places.json"
    private const val MAX_ROWS = 100_000
    private const val MAX_BYTES = 24_000_000
    private data class IndexedPlace(val name: String, val aliases: List<String>, val kind: String, val point: GeoPoint)
    private data class Cache(val boundarySha: String, val places: List<IndexedPlace>)
    @Volatile private var cache: Cache? = null
    private val lock = Any()

    // Loads the bundled gazetteer once per service-area boundary; the cache is re-checked under the lock.
    private fun load(context: Context, area: R89ServiceArea.Area): List<IndexedPlace> {
        cache?.takeIf { it.boundarySha.equals(area.sha256, true) }?.let { return it.places }
        synchronized(lock) {
            cache?.takeIf { it.boundarySha.equals(area.sha256, true) }?.let { return it.places }
            val bytes = context.applicationContext.assets.open(FILE).use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Throwing here stops reading once the total would pass MAX_BYTES; search
                    // catches it and returns an empty list.
                    if (out.size() + read > MAX_BYTES) throw IllegalArgumentException("GAZETTEER_TOO_LARGE")
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
            val root = JSONObject(bytes.toString(Charsets.UTF_8))
            // A gazetteer built for another boundary is rejected, compared case-insensitively like
            // the cache key.
            if (!root.getString("boundary_sha256").equals(area.sha256, true)) throw IllegalArgumentException("GAZETTEER_BOUNDARY_MISMATCH")
            val rows = root.getJSONArray("places")
            if (rows.length() !in 1..MAX_ROWS) throw IllegalArgumentException("GAZETTEER_ROWS_INVALID")
            val places = ArrayList<IndexedPlace>(rows.length())
            for (i in 0 until rows.length()) {
                // Non-object rows and blank names are skipped without error.
                val row = rows.optJSONObject(i) ?: continue
                val primary = row.optString("name", "").trim()
                if (primary.isBlank()) continue
                // Missing coordinates become NaN and are left to the coverage test.
                val lat = row.optDouble("lat", Double.NaN)
                val lon = row.optDouble("lon", Double.NaN)
                if (!R89ServiceArea.covers(area, lon, lat)) continue
                val aliases = mutableListOf(primary)
                // The primary name stays first; up to 24 non-empty aliases follow.
                row.optJSONArray("aliases")?.let { alt ->
                    for (item in 0 until minOf(alt.length(), 24)) alt.optString(item).trim().takeIf(String::isNotEmpty)?.let(aliases::add)
                }
                places += IndexedPlace(R90GSearchText.displayName(aliases).take(100), aliases, row.optString("type", "مكان").take(60), GeoPoint(lat, lon))
            }
            // Set only after a full parse, so a failed load keeps the previous cache.
            cache = Cache(area.sha256, places)
            return places
        }
    }

    fun search(context: Context, area: R89ServiceArea.Area, input: String): List<R88SearchPlace> {
        val query = input.trim()
        // Queries shorter than two normalized characters skip loading entirely.
        if (R90GSearchText.normalize(query).length < 2) return emptyList()
        return try {
            // Lower rank sorts first, with ties broken by title; distinctBy then keeps the
            // best-ranked copy per point and title.
            load(context, area).mapNotNull { place ->
                val rank = R90GSearchText.rank(query, place.aliases) ?: return@mapNotNull null
                if (!R89ServiceArea.covers(area, place.point.longitude, place.point.latitude)) return@mapNotNull null
                rank to R88SearchPlace(place.name, "${place.kind}، محافظة السويداء", place.point)
            }.sortedWith(compareBy<Pair<Int, R88SearchPlace>> { it.first }.thenBy { it.second.title })
                .distinctBy { "${it.second.point.latitude}:${it.second.point.longitude}:${it.second.title}" }
                .take(30).map { it.second }
        } catch (_: Exception) { emptyList() }
    }
}
