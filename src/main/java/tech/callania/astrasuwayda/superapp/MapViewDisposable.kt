/*
 * Releases a Compose-owned MapView: dispose detaches the lifecycle observer, passes the started
 * and resumed flags to stopMapView, then destroys the view.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapView

class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
    private val started: Ref.BooleanRef,
    private val resumed: Ref.BooleanRef,
) : DisposableEffectResult {
    override fun dispose() {
        // Detached first, so no lifecycle event reaches the view during teardown.
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopMapView(started, mapView, resumed)
        mapView.onDestroy()
    }
}
