/*
 * Loads a service-area boundary from a bundled GeoJSON asset and answers whether coordinates fall
 * inside it. `fromAssets` reads the asset with a byte cap and passes it to `load`. `load` checks
 * the bytes against a pinned SHA-256 digest, parses exactly one Polygon or MultiPolygon feature
 * and validates every ring. It then computes a bounding box. Any failure along the way yields a
 * null `Area`, and `covers` treats a null area as covering nothing, so a failed load denies every
 * location.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object R89ServiceArea {
    private const val ASSET_NAME = "r89/as_suwayda.geojson"
    private const val AREA_ID = "SY-AS-SUWAYDA"
    const val EXPECTED_SHA256 = "ac703b5107054a73ef62241bb431f63fde72ccbba72ff958294e2d065d7bc163"
    const val OUTSIDE_AR = "الخدمة متاحة ضمن محافظة السويداء فقط"
    const val UNAVAILABLE_AR = "تعذر التحقق من نطاق الخدمة حالياً"
    /**
     * The cap is checked while reading, so an oversized asset fails before it is fully buffered.
     */
    private const val MAX_ASSET_BYTES = 2_000_000

    data class Area(val polygons: List<List<List<Pair<Double, Double>>>>, val sha256: String, val bbox: List<Double>) {
        /**
         * Gives west,south,east,north with eight decimals; Locale.US keeps the decimal separator a
         * dot on every device locale.
         */
        fun photonBbox(): String = bbox.joinToString(",") { String.format(Locale.US, "%.8f", it) }
    }

    fun fromAssets(context: Context): Area? = try {
        val bytes = context.assets.open(ASSET_NAME).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Throws IllegalArgumentException past the cap, which the catch below turns into
                // null.
                require(output.size() + read <= MAX_ASSET_BYTES)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        load(bytes, EXPECTED_SHA256)
    } catch (e: Exception) {
        null
    }

    fun load(bytes: ByteArray, expectedSha256: String): Area? = try {
        // Lowercase hex, two digits per byte, giving 64 characters to compare.
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // Because the computed digest is lowercase, an uppercase or malformed expected digest is
        // rejected even when the bytes are correct.
        require(expectedSha256.matches(Regex("[0-9a-f]{64}")) && actual == expectedSha256)
        val features = JSONObject(bytes.toString(Charsets.UTF_8)).getJSONArray("features")
        require(features.length() == 1)
        val feature = features.getJSONObject(0)
        require(feature.getJSONObject("properties").getString("service_area") == AREA_ID)
        val geometry = feature.getJSONObject("geometry")
        val coordinates = geometry.getJSONArray("coordinates")
        // A single Polygon is wrapped in a one-element list, so both types share one shape:
        // polygons, each a list of rings with the outer ring first.
        val polygons = when (geometry.getString("type")) {
            "Polygon" -> listOf(coordinates.polygon())
            "MultiPolygon" -> (0 until coordinates.length()).map { coordinates.getJSONArray(it).polygon() }
            else -> error("Invalid service area geometry")
        }
        require(polygons.isNotEmpty())
        // The box spans every vertex, holes included; a zero-width or zero-height box is rejected
        // below.
        val points = polygons.flatMap { polygon -> polygon.flatten() }
        val west = points.minOf { it.first }
        val east = points.maxOf { it.first }
        val south = points.minOf { it.second }
        val north = points.maxOf { it.second }
        require(west < east && south < north)
        Area(polygons, actual, listOf(west, south, east, north))
    } catch (e: Exception) {
        null
    }

    private fun JSONArray.polygon(): List<List<Pair<Double, Double>>> =
        List(length()) { getJSONArray(it).ring() }.also { require(it.isNotEmpty()) }

    private fun JSONArray.ring(): List<Pair<Double, Double>> {
        val result = List(length()) { index ->
            val point = getJSONArray(index)
            require(point.length() >= 2)
            val lon = point.getDouble(0)
            val lat = point.getDouble(1)
            // Any third value such as altitude is ignored.
            require(lon.isFinite() && lat.isFinite() && lon in -180.0..180.0 && lat in -90.0..90.0)
            lon to lat
        }
        // A closed ring needs at least four positions with the last repeating the first, e.g. a
        // triangle A,B,C,A.
        require(result.size >= 4 && result.first() == result.last())
        return result
    }

    fun covers(area: Area?, longitude: Double, latitude: Double): Boolean {
        if (area == null || !longitude.isFinite() || !latitude.isFinite() || longitude !in -180.0..180.0 || latitude !in -90.0..90.0) return false
        // A point counts when the outer ring returns 1 or 2 and no hole strictly contains it, so a
        // point on a hole's edge still counts as covered.
        return area.polygons.any { polygon ->
            ringCovers(polygon[0], longitude, latitude) != 0 &&
                polygon.drop(1).none { ringCovers(it, longitude, latitude) == 1 }
        }
    }

    fun pickupAndDropAllowed(area: Area?, pickupLon: Double, pickupLat: Double, dropLon: Double, dropLat: Double) =
        covers(area, pickupLon, pickupLat) && covers(area, dropLon, dropLat)

    // 0 = outside, 1 = inside, 2 = on an edge of the ring
    private fun ringCovers(ring: List<Pair<Double, Double>>, x: Double, y: Double): Int {
        var inside = false
        var index = 0
        // Walks consecutive vertex pairs; the duplicated closing vertex supplies the last edge.
        while (index < ring.size - 1) {
            val (xi, yi) = ring[index]
            index++
            val (xj, yj) = ring[index]
            if (onSegment(x, y, xi, yi, xj, yj)) return 2
            // Even-odd ray cast: an edge toggles the result when it straddles the horizontal line
            // through y and crosses it right of x. The straddle test guarantees yi != yj, so the
            // division is defined. Example: for the square (0,0),(2,0),(2,2),(0,2),(0,0) and the
            // point (1,1), only the edge at x=2 crosses right of the point, giving 1.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
        }
        return if (inside) 1 else 0
    }

    private fun onSegment(px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double): Boolean {
        // A near-zero cross product means the point is collinear; the box checks then keep it
        // within the segment's extent.
        val cross = (px - ax) * (by - ay) - (py - ay) * (bx - ax)
        return abs(cross) < 1e-10 &&
                px >= minOf(ax, bx) - 1e-10 && px <= maxOf(ax, bx) + 1e-10 &&
                py >= minOf(ay, by) - 1e-10 && py <= maxOf(ay, by) + 1e-10
    }
}
