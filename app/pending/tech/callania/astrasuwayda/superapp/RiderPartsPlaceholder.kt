// Build-only placeholder, not app code. The operator workspace calls four composables that the rider's branch
// writes (NativeMobilityMap, rememberCurrentLocationRequest, MobilityNotificationControl, and R100DriverHistory
// from the merged R100PremiumScreens). Until they reach main these stand in, with the signatures the callers
// use, so the workspace compiles and runs: no map, no location request, no notification control, no history.
// Delete this file (and the app/pending source root in app/pom.xml) when the real ones are merged: they then
// clash as redeclarations.
package tech.callania.astrasuwayda.superapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun NativeMobilityMap(
    pickup: GeoPoint?,
    destination: GeoPoint?,
    onFormRequired: () -> Unit = {},
    focusPoint: GeoPoint? = null,
    roadRoute: RoadRoute? = null,
    sheetFraction: Float = 0f,
    operatorPosition: GeoPoint? = null,
    onMapTap: ((GeoPoint) -> Unit)? = null,
    centerOnRequest: GeoPoint? = null,
    modifier: Modifier = Modifier,
) = Unit

@Composable
fun rememberCurrentLocationRequest(
    requirePrecise: Boolean,
    accuracyLimitMeters: Float = 50f,
    onResult: (GeoPoint?, String?) -> Unit,
): () -> Unit = {}

@Composable
fun MobilityNotificationControl() = Unit

@Composable
fun R100DriverHistory(operations: R79MobilityOperations) {
    Text("placeholder: driver history")
}
