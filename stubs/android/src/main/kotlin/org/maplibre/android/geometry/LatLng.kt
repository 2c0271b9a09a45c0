// Stand-in for MapLibre's LatLng (org.maplibre.android.geometry): a WGS-84 position.
package org.maplibre.android.geometry

data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)
