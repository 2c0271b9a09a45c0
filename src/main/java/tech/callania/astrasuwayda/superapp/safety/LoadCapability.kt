/*
 * Suspends to fetch the client's capabilities, then writes the result into the Compose state.
 */
package tech.callania.astrasuwayda.superapp.safety

import androidx.compose.runtime.MutableState

suspend fun loadCapability(
    client: R11SafetyClient,
    capability: MutableState<R11Capability?>,
) {
    capability.value = client.capabilities()
}
