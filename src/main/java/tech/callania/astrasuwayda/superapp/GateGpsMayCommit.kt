package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState

// GPS may not commit a field while operator mode, a tab other than "plan",
// direct tracking, the fleet view or a point picker is active. This only
// revokes permission; it never grants it.
internal fun gateGpsMayCommit(
    operatorMode: MutableState<Boolean>,
    tab: MutableState<String>,
    directTrackingId: MutableState<String?>,
    fleetOpen: MutableState<Boolean>,
    picker: MutableState<PointToSelect?>,
    gpsMayCommit: MutableState<Boolean>,
) {
    // Only the exact tab name "plan" counts as browsing; any other name blocks commits.
    val browseMode = tab.value == "plan"
    val mayCommit = !operatorMode.value && browseMode && directTrackingId.value == null &&
        !fleetOpen.value && picker.value == null
    // A true result leaves gpsMayCommit unchanged, so a false value set elsewhere stays false.
    if (!mayCommit) {
        gpsMayCommit.value = false
    }
}
