/*
 * Fetches the public fleet once, then the server booking flag, into the given Compose states.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState

internal suspend fun loadFleetAndBooking(
    fleetResult: MutableState<PublicFleetResult?>,
    serverBookingEnabled: MutableState<Boolean>,
) {
    fleetResult.value = PublicFleetClient.load()
    serverBookingEnabled.value = MobilityCapabilitiesClient.bookingEnabled()
}
