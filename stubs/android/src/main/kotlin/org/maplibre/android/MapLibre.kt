// Stand-in for MapLibre's entry point (org.maplibre.android.MapLibre). The real library loads its native
// renderer here; this stand-in has none to load and only keeps the application context.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
