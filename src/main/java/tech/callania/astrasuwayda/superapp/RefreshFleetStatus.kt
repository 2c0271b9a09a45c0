/*
 * Polls every 20 seconds and never returns on its own, so it ends only when its coroutine is
 * cancelled. Each round refreshes the booking flag, then the fleet list for taxi or the delivery
 * write flag otherwise.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import tech.callania.astrasuwayda.AppContainer

internal suspend fun refreshFleetStatus(
    isTaxi: Boolean,
    appContainer: AppContainer,
    serverBookingEnabled: MutableState<Boolean>,
    fleetResult: MutableState<PublicFleetResult?>,
    deliveryWriteEnabled: MutableState<Boolean>,
) {
    while (true) {
        serverBookingEnabled.value = MobilityCapabilitiesClient.bookingEnabled()
        if (isTaxi) {
            fleetResult.value = PublicFleetClient.load()
        } else {
            deliveryWriteEnabled.value = appContainer.mobilityOperations
                .deliveryWriteAvailable()
                .let { it is R79Result.Ok && it.value }
        }
        delay(20_000)
    }
}
