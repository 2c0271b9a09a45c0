// Stand-in for MapLibre's camera classes (org.maplibre.android.camera): the camera's target and zoom, and the
// updates that move it. Nothing is drawn; the stand-in map only keeps where the camera looks.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double)

fun interface CameraUpdate {
    fun getCameraPosition(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate { CameraPosition(latLng, zoom) }

    @JvmStatic
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate { position }
}
