// Stand-in for MapLibre's MapLibreMap (org.maplibre.android.maps), whose real renderer is native code a JVM
// cannot load. It keeps the camera, the style address, the markers and polylines (not drawn) and the
// listeners; its MapView turns a tap into the coordinates under it around the camera (Web Mercator, 512 px
// tiles as MapLibre uses) and hands them to the click listeners.
package org.maplibre.android.maps

import android.graphics.PointF
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    private val clickListeners = CopyOnWriteArrayList<OnMapClickListener>()
    private val idleListeners = CopyOnWriteArrayList<OnCameraIdleListener>()
    private val padding = IntArray(4)

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 1.0)
        set(value) {
            field = value
            idleListeners.forEach { it.onCameraIdle() }
        }

    var styleUri: String? = null
        private set
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()

    fun setStyle(uri: String) {
        styleUri = uri
    }

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun removeOnMapClickListener(listener: OnMapClickListener) { clickListeners -= listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }
    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners -= listener }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(cameraPosition)
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        intArrayOf(left, top, right, bottom).copyInto(padding)
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(options.position, options.title).also { markers += it }

    fun addPolyline(options: PolylineOptions): Polyline =
        Polyline(options.points.toList(), options.color, options.width).also { polylines += it }

    fun clear() {
        markers.clear()
        polylines.clear()
    }

    /** The coordinates under a point of the view: the camera's target sits at the centre of the padded view. */
    internal fun fromScreenLocation(point: PointF): LatLng {
        val target = cameraPosition.target ?: LatLng()
        val worldSize = 512.0 * 2.0.pow(cameraPosition.zoom) * view.resources.displayMetrics.density
        val centreX = (padding[0] + view.width - padding[2]) / 2.0
        val centreY = (padding[1] + view.height - padding[3]) / 2.0
        val x = (target.longitude + 180.0) / 360.0 * worldSize + (point.x - centreX)
        val y = (1.0 - ln(tan(PI / 4 + Math.toRadians(target.latitude) / 2)) / PI) / 2.0 * worldSize + (point.y - centreY)
        return LatLng(
            Math.toDegrees(2 * atan(exp(PI * (1.0 - 2.0 * y / worldSize))) - PI / 2),
            x / worldSize * 360.0 - 180.0,
        )
    }

    internal fun click(point: PointF) {
        val latLng = fromScreenLocation(point)
        clickListeners.any { it.onMapClick(latLng) }
    }
}
