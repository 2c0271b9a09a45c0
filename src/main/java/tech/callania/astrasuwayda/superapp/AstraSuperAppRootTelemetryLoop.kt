package tech.callania.astrasuwayda.superapp

import kotlinx.coroutines.delay

import tech.callania.astrasuwayda.superapp.safety.R11SafetyClient

// Re-registers every five minutes while telemetry consent is given.
private suspend fun telemetryLoop(
    safetyClient: R11SafetyClient,
    safetyAccountId: String
) {
    // First pass runs at once; the loop ends only when cancelled.
    while (true) {
        // Consent is rechecked each pass, so withdrawal stops later registrations.
        if (safetyClient.telemetryConsented(safetyAccountId)) {
            val cap = safetyClient.capabilities()
            safetyClient.registerIfPermitted(cap, safetyAccountId)
        }
        delay(300_000L)
    }
}
