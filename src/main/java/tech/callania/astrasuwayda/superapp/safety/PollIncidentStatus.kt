package tech.callania.astrasuwayda.superapp.safety

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun pollIncidentStatus(
    client: R11SafetyClient,
    id: String,
    incidentStatus: MutableState<String?>,
) {
    // Refresh every five seconds until the incident reaches a final status.
    while (true) {
        incidentStatus.value = client.ownStatus(id)
        // The status is stored before this check, so observers see the final value; null keeps
        // polling.
        if (incidentStatus.value in setOf("RESOLVED", "FALSE_ALARM")) {
            return
        }
        delay(5_000)
    }
}
