package tech.callania.astrasuwayda.superapp

import kotlinx.coroutines.delay

private suspend fun fleetSelectionRefreshLoop(
    onChoose: ((PublicFleetListing, PublicFleetResult.Available) -> Unit)?,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    bookingEnabled: androidx.compose.runtime.MutableState<Boolean>,
    resultState: androidx.compose.runtime.MutableState<PublicFleetResult>,
    selectedId: androidx.compose.runtime.MutableState<String?>,
    excludedOperatorId: Long?
) {
    // Runs until the calling coroutine is cancelled, reloading every 20 seconds.
    while (true) {
        refreshing.value = true
        // Booking stays off while loading, so a stale flag is never shown mid-refresh.
        bookingEnabled.value = false
        val result = PublicFleetClient.load()
        val enabled = onChoose != null && MobilityCapabilitiesClient.bookingEnabled()
        resultState.value = result
        bookingEnabled.value = enabled
        // Any result other than Available gives an empty list, which clears the selection below.
        val cars = (result as? PublicFleetResult.Available)?.cars.orEmpty()
        // Clear the selection once the selected car is gone or no longer selectable.
        if (selectedId.value != null && cars.none {
                it.vehicleId == selectedId.value &&
                    canSelectExactVehicle(it) &&
                    (excludedOperatorId == null || it.driverId != excludedOperatorId.toString())
            }
        ) {
            selectedId.value = null
        }
        refreshing.value = false
        delay(20_000L)
    }
}
