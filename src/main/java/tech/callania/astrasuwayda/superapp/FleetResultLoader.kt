/*
 * Loads the public fleet and replaces the shared fleet result state with it.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState

internal class FleetResultLoader(private val fleetResult: MutableState<PublicFleetResult?>) {
    suspend operator fun invoke() { fleetResult.value = PublicFleetClient.load() }
}
