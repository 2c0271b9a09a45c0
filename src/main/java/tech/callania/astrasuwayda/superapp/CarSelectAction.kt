/*
 * Returns a callback that, when invoked, writes the car's vehicleId into the shared selection
 * state.
 */
package tech.callania.astrasuwayda.superapp

private fun carSelectAction(
    car: PublicFleetListing,
    @Suppress("LocalVariableName") _selectedId: androidx.compose.runtime.MutableState<String?>
): () -> Unit = {
    _selectedId.value = car.vehicleId
}
