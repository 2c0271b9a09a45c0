// Stand-in for MapLibre's OnMapReadyCallback (org.maplibre.android.maps).
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
