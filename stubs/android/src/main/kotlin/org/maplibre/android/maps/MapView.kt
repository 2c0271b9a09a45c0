// Stand-in for MapLibre's MapView (org.maplibre.android.maps). The real view renders tiles with native code a
// JVM cannot load; this one is a plain FrameLayout that follows the same lifecycle calls, hands out its
// MapLibreMap through getMapAsync, and turns a tap (down and up without moving) into a map click.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

open class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var down: PointF? = null

    var destroyed = false
        private set

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onLowMemory() = Unit

    fun onDestroy() {
        destroyed = true
    }

    /** The map is handed out on the main thread after the current work, as the real view does once it is ready. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { if (!destroyed) callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> down = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> down?.let {
                if (abs(event.x - it.x) <= touchSlop && abs(event.y - it.y) <= touchSlop) {
                    map.click(PointF(event.x, event.y))
                    performClick()
                }
                down = null
            }
            MotionEvent.ACTION_CANCEL -> down = null
        }
        return true
    }
}
