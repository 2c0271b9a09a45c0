/*
 * Wraps a MapLibre MapView for Compose. One view is created per context, moved through start,
 * resume, pause and stop by a lifecycle observer, and handed to AndroidView. When getMapAsync
 * delivers the map, it is stored in mapObject. That state change lets three effects run: one
 * animates the camera, one pads the bottom for the sheet, and one redraws the route and markers
 * from scratch. Tap and camera-idle listeners are registered on the map. The last idle camera
 * target is remembered, so a new view starts from it.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.jvm.internal.Ref
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * Applied by setStyle inside the getMapAsync callback, each time a map is set up.
 */
private const val MAP_STYLE_URI = "https://tiles.openfreemap.org/styles/bright"

// As-Suwayda city centre, where the camera starts when no point is known yet.
private val DefaultCenter = GeoPoint(32.7089, 36.5695)

/**
 * Used for every camera move, marker position and polyline point below.
 */
private fun GeoPoint.latLng() = LatLng(latitude, longitude)

/** Pauses the view if it was resumed and stops it if it was started, clearing each flag as it goes. */
fun stopMapView(started: Ref.BooleanRef, mapView: MapView, resumed: Ref.BooleanRef) {
    // Pause runs before stop, the reverse of start then resume. This way the view leaves the
    // resumed state before the started one.
    if (resumed.element) {
        mapView.onPause()
        resumed.element = false
    }
    if (started.element) {
        mapView.onStop()
        started.element = false
    }
}

/**
 * The MapLibre map with the pickup, destination and operator markers and the road route. A tap goes to
 * [onMapTap], or asks for the form ([onFormRequired]) where the map picks nothing. The camera moves to
 * [centerOnRequest] (else [focusPoint]) whenever that changes; [bottomSheetFraction] of the map's height is
 * kept clear at the bottom for the sheet over it.
 */
@Composable
fun NativeMobilityMap(
    pickup: GeoPoint?,
    destination: GeoPoint?,
    onFormRequired: () -> Unit = {},
    focusPoint: GeoPoint? = null,
    roadRoute: RoadRoute? = null,
    bottomSheetFraction: Float = 0f,
    operatorPosition: GeoPoint? = null,
    onMapTap: ((GeoPoint) -> Unit)? = null,
    centerOnRequest: GeoPoint? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // MapLibre.getInstance must run before any MapView is built. onCreate(null) runs here once
    // with no saved state, and the view is kept across recompositions until the context changes.
    val mapView = remember(context) {
        MapLibre.getInstance(context)
        MapView(context).apply { onCreate(null) }
    }
    DisposableEffect(lifecycleOwner, mapView) {
        // The flags make each call happen once per transition. A repeated ON_START or ON_RESUME
        // does nothing, and ON_PAUSE and ON_STOP only undo what was actually done.
        val started = Ref.BooleanRef()
        val resumed = Ref.BooleanRef()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (!started.element) { mapView.onStart(); started.element = true }
                Lifecycle.Event.ON_RESUME -> if (!resumed.element) { mapView.onResume(); resumed.element = true }
                Lifecycle.Event.ON_PAUSE -> if (resumed.element) { mapView.onPause(); resumed.element = false }
                Lifecycle.Event.ON_STOP -> stopMapView(started, mapView, resumed)
                else -> Unit
            }
        }
        // An observer added to a lifecycle that is already started or resumed is sent the events
        // it missed. So a map composed on a visible screen is started and resumed at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        MapViewDisposable(lifecycleOwner, observer, mapView, started, resumed)
    }

    // The click listener below is registered once. These updated states let it call the caller's
    // newest callbacks without registering it again.
    val tap by rememberUpdatedState(onMapTap)
    val formRequired by rememberUpdatedState(onFormRequired)
    // The camera where the user left it, so a recreated view starts there rather than at the default.
    val lastCamera = remember { mutableStateOf<GeoPoint?>(null) }
    // Null until getMapAsync delivers the map. Reading it below reruns the effects once the map
    // exists.
    val mapObject = remember(mapView) { mutableStateOf<Any?>(null) }
    DisposableEffect(mapView) {
        // Checked in the getMapAsync callback, which does nothing while this is false.
        val active = Ref.BooleanRef().apply { element = true }
        val registeredMap = Ref.ObjectRef<MapLibreMap?>()
        // Returning true consumes the click on the map.
        val clickListener = MapLibreMap.OnMapClickListener { point ->
            tap?.invoke(GeoPoint(point.latitude, point.longitude)) ?: formRequired()
            true
        }
        // The listener is built before any map exists, so it reads registeredMap, which is set
        // right after registration. Until then it does nothing.
        val cameraIdleListener = MapLibreMap.OnCameraIdleListener {
            registeredMap.element?.cameraPosition?.target?.let { lastCamera.value = GeoPoint(it.latitude, it.longitude) }
        }
        mapView.getMapAsync { map ->
            if (!active.element) return@getMapAsync
            map.setStyle(MAP_STYLE_URI)
            // Starts at the last idle target if one was seen, else the default centre, at zoom 13.
            // Later moves animate to zoom 14 instead.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom((lastCamera.value ?: DefaultCenter).latLng(), 13.0))
            map.addOnMapClickListener(clickListener)
            map.addOnCameraIdleListener(cameraIdleListener)
            // Set only after both listeners are added. The idle listener reads the map through
            // this reference.
            registeredMap.element = map
            mapObject.value = map
        }
        MapListenersDisposable(active, registeredMap, clickListener, cameraIdleListener, mapObject)
    }

    val map = mapObject.value as? MapLibreMap
    // centerOnRequest wins over focusPoint. For example, with both set the camera goes to
    // centerOnRequest. A null or invalid target leaves the camera where it is.
    val cameraTarget = centerOnRequest ?: focusPoint
    LaunchedEffect(map, cameraTarget) {
        if (map != null && cameraTarget != null && cameraTarget.valid) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraTarget.latLng(), 14.0))
        }
    }
    LaunchedEffect(map, bottomSheetFraction) {
        // The fraction is clamped to 0..1 and turned into bottom padding in pixels. For example, a
        // 2000 px view with fraction 0.4 gets 800 px, and a fraction of 1.5 is treated as 1.
        map?.setPadding(0, 0, 0, (mapView.height * bottomSheetFraction.coerceIn(0f, 1f)).toInt())
    }
    LaunchedEffect(map, pickup, destination, operatorPosition, roadRoute) {
        if (map == null) return@LaunchedEffect
        // Everything is cleared and redrawn whenever any input changes, so no marker or route from
        // earlier inputs stays. A route needs at least two points, and invalid points get no
        // marker.
        map.clear()
        roadRoute?.points?.takeIf { it.size >= 2 }?.let { points ->
            map.addPolyline(PolylineOptions().addAll(points.map { it.latLng() }).color(JourneyBlue.toArgb()).width(5f))
        }
        pickup?.takeIf { it.valid }?.let { map.addMarker(MarkerOptions().position(it.latLng()).title("الانطلاق")) }
        destination?.takeIf { it.valid }?.let { map.addMarker(MarkerOptions().position(it.latLng()).title("الوجهة")) }
        operatorPosition?.takeIf { it.valid }?.let { map.addMarker(MarkerOptions().position(it.latLng()).title("السائق")) }
    }

    // The factory returns the remembered view, so recomposition reuses that same view.
    AndroidView(factory = { mapView }, modifier = modifier)
}
