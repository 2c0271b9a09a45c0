/*
 * Tears down a Compose effect's map listeners: dispose clears the shared active flag, removes the
 * click and camera-idle listeners from the recorded map, and nulls the held map object.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapLibreMap

class MapListenersDisposable(
    private val active: Ref.BooleanRef,
    private val registeredMap: Ref.ObjectRef<MapLibreMap?>,
    private val clickListener: MapLibreMap.OnMapClickListener,
    private val cameraIdleListener: MapLibreMap.OnCameraIdleListener,
    private val mapObject: MutableState<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        active.element = false
        // If no map was recorded, both removals are skipped.
        registeredMap.element?.removeOnMapClickListener(clickListener)
        registeredMap.element?.removeOnCameraIdleListener(cameraIdleListener)
        mapObject.value = null
    }
}
