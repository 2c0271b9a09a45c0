package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.SpaceDashboard
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val OperatorMuted = Color(0xFF607187)
private val OperatorCanvas = Color(0xFFF4F7FC)
private val OperatorDivider = Color(0xFFE7EBF0)
private val OperatorAmber = Color(0xFF92621D)

/**
 * Draws the operator panel: a header that toggles it, an optional quick action, the content for
 * the current tab and a bottom tab bar. The panel keeps no state of its own. Expansion, selected
 * tab, pending trip action and refresh tick are all state holders passed in, and this function
 * writes back into them. `tab` is what gets drawn; `selectedTabState` holds the name of an
 * `OperatorTab` entry.
 */
@Composable
internal fun OperatorWorkspacePanel(
    fullScreen: Boolean,
    panelExpandedState: MutableState<Boolean>,
    activeJob: R96ActiveJob?,
    selectedTabState: MutableState<String>,
    tab: OperatorTab,
    toggleInFlight: Boolean,
    isLive: Boolean,
    isOnline: Boolean,
    onStop: () -> Unit,
    onStart: () -> Unit,
    isDriver: Boolean,
    pendingTripActionState: MutableState<Pair<String, String>?>,
    tripActionBusy: Boolean,
    offers: List<R79DriverOffer>,
    locationStatus: String,
    hasLocationPermission: Boolean,
    locationServicesEnabled: Boolean?,
    locationHint: String,
    record: OperatorAccountRecord,
    accountLabel: String,
    operations: R79MobilityOperations,
    onProfileAction: () -> Unit,
    onSignOut: () -> Unit,
    locationWarning: String?,
    trackedTrip: Any?,
    trackedRoute: Any?,
    activeTripCount: Int?,
    refreshTickState: MutableIntState,
    offersLoading: Boolean,
    offersError: String?,
    assignedJobsError: String?,
    assignedJobs: List<R96ActiveJob>,
    offerActionMessage: String?,
    nextTripState: (Boolean, String) -> String?,
    tripActionTitle: (String) -> String,
    closeContent: @Composable RowScope.() -> Unit,
    openRequestsContent: @Composable RowScope.() -> Unit,
    refreshContent: @Composable RowScope.() -> Unit,
    activeTripCard: @Composable () -> Unit,
    assignedJobCard: @Composable (R96ActiveJob) -> Unit,
    offerCard: @Composable (R79DriverOffer) -> Unit,
) {
    // These delegates write straight into the caller's state objects, so every assignment below
    // changes state the caller owns.
    var panelExpanded by panelExpandedState
    var selectedTab by selectedTabState
    var pendingTripAction by pendingTripActionState
    var refreshTick by refreshTickState

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !fullScreen) { panelExpanded = !panelExpanded }
                .padding(start = 19.dp, top = 15.dp, end = 19.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = when (tab) {
                        OperatorTab.REQUESTS -> if (isDriver) "\u0627\u0644\u0631\u062d\u0644\u0627\u062a \u0627\u0644\u0648\u0627\u0631\u062f\u0629"
                        else "\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0627\u0644\u0648\u0627\u0631\u062f\u0629"
                        OperatorTab.HOME -> if (isDriver) "\u0633\u0627\u0626\u0642 AstraGo" else "\u0645\u0646\u062f\u0648\u0628 AstraDelivery"
                        OperatorTab.HISTORY -> "\u0633\u062c\u0644 \u0627\u0644\u0631\u062d\u0644\u0627\u062a"
                        OperatorTab.EARNINGS -> "\u0627\u0644\u0623\u0631\u0628\u0627\u062d \u0648\u0627\u0644\u062a\u0633\u0648\u064a\u0627\u062a"
                        OperatorTab.PROFILE -> "\u0628\u064a\u0627\u0646\u0627\u062a \u062d\u0633\u0627\u0628\u064a"
                    },
                    color = OperatorInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = when (tab) {
                        OperatorTab.REQUESTS -> "\u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0648\u0627\u0631\u062f\u0629"
                        OperatorTab.HOME -> "\u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0627\u0644\u0637\u0644\u0628\u0627\u062a"
                        OperatorTab.HISTORY -> "\u0631\u062d\u0644\u0627\u062a\u0643 \u0627\u0644\u0633\u0627\u0628\u0642\u0629"
                        OperatorTab.EARNINGS -> "\u0625\u064a\u0631\u0627\u062f\u0627\u062a \u0627\u0644\u0631\u062d\u0644\u0627\u062a"
                        OperatorTab.PROFILE -> "\u0627\u0644\u0645\u0644\u0641 \u0648\u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062d\u0633\u0627\u0628"
                    },
                    color = OperatorMuted,
                    fontSize = 12.sp,
                )
            }
            if (fullScreen) {
                TextButton(
                    onClick = {
                        selectedTab = "HOME"
                        panelExpanded = false
                    },
                    content = closeContent,
                )
            } else {
                Icon(
                    imageVector = if (panelExpanded) Icons.Rounded.ExpandMore else Icons.Rounded.ExpandLess,
                    contentDescription = "\u062a\u0648\u0633\u064a\u0639 \u0623\u0648 \u062a\u0635\u063a\u064a\u0631 \u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644",
                    tint = OperatorInk,
                )
            }
        }
        HorizontalDivider(color = OperatorDivider)

        // Collapsed panel: one quick action, chosen by what is pending.
        if (!fullScreen && !panelExpanded && activeJob != null) {
            nextTripState(isDriver, activeJob.status)?.let { nextState ->
                Button(
                    onClick = { pendingTripAction = activeJob.jobId to nextState },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 3.dp),
                    enabled = !tripActionBusy,
                ) {
                    Text(tripActionTitle(nextState))
                }
            }
        } else if (!fullScreen && !panelExpanded && offers.isNotEmpty()) {
            Button(
                onClick = {
                    selectedTab = "REQUESTS"
                    panelExpanded = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 3.dp),
                content = openRequestsContent,
            )
        } else if (!fullScreen && !panelExpanded && tab == OperatorTab.HOME) {
            Button(
                onClick = { if (isOnline) onStop() else onStart() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 5.dp)
                    .height(48.dp),
                enabled = !toggleInFlight,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isLive) OperatorInk else OperatorBlue),
            ) {
                Text(
                    text = if (toggleInFlight) "\u062c\u0627\u0631\u064d \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062d\u0627\u0644\u0629\u2026"
                    else if (isOnline) "\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u062a\u0648\u0641\u0631"
                    else "\u0637\u0644\u0628 \u0628\u062f\u0621 \u0627\u0644\u062a\u0648\u0641\u0631",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        HorizontalDivider(color = OperatorDivider)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 17.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (tab) {
                OperatorTab.REQUESTS -> {
                    MobilityNotificationControl()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = if (isDriver) "\u0639\u0631\u0648\u0636 \u0627\u0644\u0631\u062d\u0644\u0627\u062a \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645"
                            else "\u0645\u0647\u0627\u0645 \u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645",
                            modifier = Modifier.weight(1f),
                            color = OperatorInk,
                            fontWeight = FontWeight.Bold,
                        )
                        TextButton(
                            onClick = { refreshTick++ },
                            enabled = !offersLoading,
                            content = refreshContent,
                        )
                    }
                    offersError?.let { error ->
                        Text(
                            text = if (error.contains("403") || error.contains("PILOT", ignoreCase = true))
                                "\u0627\u0644\u0648\u0635\u0648\u0644 \u0644\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0645\u0642\u064a\u0651\u062f\u061b \u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0633\u062a\u0642\u0628\u0627\u0644 \u0631\u062d\u0644\u0627\u062a \u0642\u0628\u0644 \u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u062d\u0633\u0627\u0628 \u0627\u0644\u062a\u062c\u0631\u064a\u0628\u064a."
                            else error,
                            color = OperatorAmber,
                            fontSize = 12.sp,
                        )
                    }
                    assignedJobsError?.let { error ->
                        Text(error, color = OperatorAmber, fontSize = 12.sp)
                    }
                    assignedJobs.forEach { job ->
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = Color.White,
                        ) {
                            assignedJobCard(job)
                        }
                    }
                    Text(
                        "\u062a\u064f\u0639\u0631\u0636 \u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0631\u062d\u0644\u0627\u062a \u0627\u0644\u062c\u062f\u064a\u062f\u0629 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b",
                        color = OperatorMuted,
                        fontSize = 11.sp,
                    )
                    // The loading line appears only when there is nothing else to show. During a
                    // reload, jobs and offers already present stay on screen.
                    if (offersLoading && offers.isEmpty() && assignedJobs.isEmpty()) {
                        Text(
                            "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0639\u0631\u0648\u0636...",
                            fontSize = 12.sp,
                        )
                    } else if (offers.isEmpty() && assignedJobs.isEmpty()) {
                        // The second line depends on whether the offers request failed, so an
                        // error is not shown as an empty queue.
                        OperatorEmptyFeature(
                            if (isDriver) "\u0644\u0627 \u062a\u0648\u062c\u062f \u0631\u062d\u0644\u0627\u062a \u0645\u0633\u0646\u062f\u0629"
                            else "\u0644\u0627 \u062a\u0648\u062c\u062f \u0645\u0647\u0627\u0645 \u062a\u0648\u0635\u064a\u0644 \u0645\u0633\u0646\u062f\u0629",
                            if (offersError != null) "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0639\u0631\u0648\u0636 \u0644\u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628 \u062d\u0627\u0644\u064a\u0627\u064b. \u064a\u062c\u0628 \u0627\u0639\u062a\u0645\u0627\u062f \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0645\u0646 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0623\u0648\u0644\u0627\u064b."
                            else "\u0633\u062a\u0638\u0647\u0631 \u0647\u0646\u0627 \u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0641\u0639\u0644\u064a\u0629 \u0627\u0644\u0645\u062e\u0635\u0635\u0629 \u0644\u0643 \u0641\u0642\u0637\u061b \u0644\u0627 \u0646\u0639\u0631\u0636 \u0631\u062d\u0644\u0627\u062a \u0627\u0641\u062a\u0631\u0627\u0636\u064a\u0629.",
                            "\u0627\u0644\u0639\u0631\u0648\u0636 \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645 \u0641\u0642\u0637",
                        )
                    }
                    offers.forEach { offer ->
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = OperatorCanvas,
                        ) {
                            offerCard(offer)
                        }
                    }
                    offerActionMessage?.let { text ->
                        Text(text, color = OperatorInk, fontSize = 12.sp)
                    }
                }

                OperatorTab.HOME -> {
                    // Collapsed HOME with no active job and no offers shows only the location
                    // lines. Every other case shows the full home view.
                    if (!panelExpanded && activeJob == null && offers.isEmpty()) {
                        if (locationWarning != null) {
                            Text(locationWarning ?: "", color = OperatorAmber, fontSize = 12.sp)
                        }
                        Text(locationStatus, color = OperatorMuted, fontSize = 12.sp)
                        // The hint appears when permission is missing or location services are
                        // known to be off. A null `locationServicesEnabled` means unknown and
                        // counts as enabled.
                        if (!(hasLocationPermission && locationServicesEnabled != false)) {
                            Text(locationHint, color = OperatorAmber, fontSize = 11.sp)
                        }
                    } else {
                        MobilityNotificationControl()
                        OperatorHome(
                            record,
                            isDriver,
                            accountLabel,
                            locationHint,
                            locationWarning,
                            toggleInFlight,
                            locationStatus,
                            isLive,
                            onStart,
                        )
                        // Any one of the three is enough to show the trip card.
                        if (activeJob != null || trackedTrip != null || trackedRoute != null) {
                            Surface(
                                shape = RoundedCornerShape(16.dp),
                                color = Color(0xFFEAF3FF),
                            ) {
                                activeTripCard()
                            }
                        }
                        // This second start/stop button appears in the expanded home view. It
                        // follows the same `isOnline` and `toggleInFlight` rules as the collapsed
                        // one.
                        Button(
                            onClick = { if (isOnline) onStop() else onStart() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !toggleInFlight,
                        ) {
                            Text(
                                if (toggleInFlight) "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u062f\u064a\u062b"
                                else if (isOnline) "\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u0639\u0645\u0644"
                                else "\u0628\u062f\u0621 \u0627\u0644\u0639\u0645\u0644"
                            )
                        }
                        // A null or zero count hides the line.
                        if (activeTripCount != null && activeTripCount > 0) {
                            Text(
                                "\u0627\u0644\u0631\u062d\u0644\u0627\u062a \u0627\u0644\u062c\u0627\u0631\u064a\u0629: $activeTripCount",
                                color = OperatorInk,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                OperatorTab.HISTORY -> R100DriverHistory(operations)

                OperatorTab.EARNINGS -> {
                    // Non-drivers still see the EARNINGS tab, but they get the placeholder instead
                    // of the earnings panel.
                    if (isDriver) {
                        R111DriverEarningsPanel(operations)
                    } else {
                        OperatorEmptyFeature(
                            "\u0625\u064a\u0631\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0644\u0645 \u062a\u064f\u0641\u0639\u0651\u0644 \u0628\u0639\u062f",
                            "\u0644\u0627 \u0646\u0639\u0631\u0636 \u0631\u0635\u064a\u062f\u0627\u064b \u0623\u0648 \u0625\u064a\u0631\u0627\u062f\u0627\u062a \u063a\u064a\u0631 \u0645\u0648\u062b\u0642\u0629 \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645.",
                            "\u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629",
                        )
                    }
                }

                OperatorTab.PROFILE -> OperatorProfile(record, isDriver, accountLabel, onProfileAction, onSignOut)
            }
            // The extra bottom space is only added while collapsed and not in full screen.
            if (!panelExpanded && !fullScreen) {
                Spacer(modifier = Modifier.height(4.dp))
            }
        }
        HorizontalDivider(color = OperatorDivider)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The history tab is only offered to drivers.
            OperatorTab.entries
                .filter { isDriver || it != OperatorTab.HISTORY }
                .forEach { item ->
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                // The enum name is stored, so this string always matches an
                                // `OperatorTab` entry.
                                selectedTab = item.name
                                // Picking HOME collapses the panel; picking any other tab expands
                                // it.
                                panelExpanded = item != OperatorTab.HOME
                            },
                        shape = RoundedCornerShape(16.dp),
                        color = if (item == tab) Color(0xFFE8F0FF) else Color.Transparent,
                    ) {
                        Column(
                            modifier = Modifier.padding(vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // This `when` covers every entry. Adding an `OperatorTab` entry
                            // without an icon will fail to compile.
                            Icon(
                                imageVector = when (item) {
                                    OperatorTab.REQUESTS -> Icons.Rounded.Assignment
                                    OperatorTab.HOME -> Icons.Rounded.SpaceDashboard
                                    OperatorTab.HISTORY -> Icons.Rounded.History
                                    OperatorTab.EARNINGS -> Icons.Rounded.Payments
                                    OperatorTab.PROFILE -> Icons.Rounded.AccountCircle
                                },
                                contentDescription = null,
                                modifier = Modifier.size(21.dp),
                                tint = if (item == tab) OperatorBlue else OperatorMuted,
                            )
                            Text(
                                item.title,
                                color = if (item == tab) OperatorBlue else OperatorMuted,
                                fontSize = 12.sp,
                                fontWeight = if (item == tab) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
        }
    }
}
