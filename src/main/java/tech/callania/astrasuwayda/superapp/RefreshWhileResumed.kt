/*
 * Runs the fleet status polling only while the lifecycle owner is resumed and neither operator
 * mode nor the fleet view is open.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import tech.callania.astrasuwayda.AppContainer

@Composable
internal fun RefreshWhileResumed(
    lifecycleOwner: LifecycleOwner,
    operatorMode: MutableState<Boolean>,
    fleetOpen: MutableState<Boolean>,
    isTaxi: Boolean,
    appContainer: AppContainer,
    serverBookingEnabled: MutableState<Boolean>,
    fleetResult: MutableState<PublicFleetResult?>,
    deliveryWriteEnabled: MutableState<Boolean>,
) {
    // A change in any key cancels the running effect and relaunches it, which also stops any
    // polling in progress.
    LaunchedEffect(lifecycleOwner, operatorMode.value, fleetOpen.value, isTaxi) {
        // While either flag is true, no polling runs. Setting both back to false relaunches it.
        if (operatorMode.value || fleetOpen.value) return@LaunchedEffect
        // repeatOnLifecycle starts the block each time RESUMED is reached and cancels it on
        // leaving, which stops the endless loop while paused.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            refreshFleetStatus(
                isTaxi = isTaxi,
                appContainer = appContainer,
                serverBookingEnabled = serverBookingEnabled,
                fleetResult = fleetResult,
                deliveryWriteEnabled = deliveryWriteEnabled,
            )
        }
    }
}
