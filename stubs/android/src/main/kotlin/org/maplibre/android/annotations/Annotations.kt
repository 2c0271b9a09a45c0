// Stand-in for MapLibre's annotations (org.maplibre.android.annotations): the stand-in map keeps markers and
// polylines as plain values and draws none.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title: String? = null

    fun position(position: LatLng): MarkerOptions = apply { this.position = position }
    fun title(title: String?): MarkerOptions = apply { this.title = title }
}

class Marker internal constructor(val position: LatLng?, val title: String?)

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var color = 0
    internal var width = 1f

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { this.points.addAll(points) }
    fun color(color: Int): PolylineOptions = apply { this.color = color }
    fun width(width: Float): PolylineOptions = apply { this.width = width }
}

/**
 * Fixed once built, unlike MapLibre's Polyline, whose setPoints, setColor and setWidth change it.
 */
class Polyline internal constructor(val points: List<LatLng>, val color: Int, val width: Float)
