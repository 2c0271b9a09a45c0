package tech.callania.astrasuwayda.superapp

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.Pair

// Fetches a road route between the two endpoints and publishes it together
// with the endpoints it was computed for; any previous route is cleared first.
internal suspend fun fetchRouteForEndpoints(
    pickup: GeoPoint?,
    destination: GeoPoint?,
    appContext: Context,
    routeState: MutableState<RoadRouteResult?>,
    routeEndpoints: MutableState<Pair<GeoPoint, GeoPoint>?>,
    routeLoading: MutableState<Boolean>,
    r89Area: R89ServiceArea.Area,
    r89Allows: (R89ServiceArea.Area, GeoPoint) -> Boolean,
) {
    // Clearing first means an old route never remains once endpoints are missing, disallowed or
    // equal.
    routeState.value = null
    routeEndpoints.value = null
    routeLoading.value = false
    if (pickup == null || destination == null) return
    // Both endpoints must be allowed by the service area.
    if (!r89Allows(r89Area, pickup) || !r89Allows(r89Area, destination)) return
    // Equal endpoints produce no route and no fetch.
    if (pickup == destination) return
    routeLoading.value = true
    try {
        val result = RoadRouteClient.fetch(appContext, pickup, destination)
        // Endpoints are set only after the fetch returns, so a throwing fetch leaves both route
        // and endpoints null.
        routeEndpoints.value = pickup to destination
        routeState.value = result
    } finally {
        routeLoading.value = false
    }
}
