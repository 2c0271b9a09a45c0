package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Shows wherever the work area leaves space unpainted.
 */
private val OperatorCanvas = Color(0xFFF4F7FC)

// Full-screen workspace: a white header surface above a constraint-aware work area.
@Composable
internal fun operatorWorkspaceContent(
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onTertiaryAction: () -> Unit,
    isOnline: Boolean,
    title: String,
    subtitle: String,
    isJobActive: Boolean,
    activeJob: R96ActiveJob?,
    startPoint: GeoPoint?,
    endPoint: GeoPoint?,
    isTracking: Boolean,
    selectedItem: MutableState<*>,
    selectedDate: MutableState<*>,
    searchQuery: MutableState<*>,
    isLoading: MutableState<*>,
    errorMessage: MutableState<*>,
    mapCenter: MutableState<*>,
    zoomLevel: MutableState<*>,
    routeState: MutableState<*>,
    pickupPoint: GeoPoint?,
    selectedTab: OperatorTab,
    dialogState: MutableState<*>,
    sheetState: MutableState<*>,
    listState: MutableState<*>,
    pageIndex: MutableIntState,
    filterState: MutableState<*>,
    sortState: MutableState<*>,
    statusState: MutableState<*>,
    isCompact: Boolean,
    flagOverride: Boolean?,
    isReadOnly: Boolean,
    operatorRecord: OperatorAccountRecord?,
    reference: String,
    noteState: MutableState<*>,
    isSaving: Boolean,
    onSave: () -> Unit,
    isEnabled: Boolean,
    onCancel: () -> Unit,
    onRefresh: () -> Unit,
    photoState: MutableState<*>,
    signatureState: MutableState<*>,
    timerState: MutableState<*>,
    checklistState: MutableState<*>,
    statusLabel: String,
    detailLabel: String,
    operations: R79MobilityOperations,
    isDebug: Boolean,
    stateA: MutableState<*>,
    stateB: MutableState<*>,
    progressIndex: MutableIntState,
    stateC: MutableState<*>,
    stateD: MutableState<*>,
    cache: SnapshotStateMap<*, *>,
    scope: CoroutineScope,
    homePoint: GeoPoint?,
    stateE: MutableState<*>,
    stateF: MutableState<*>,
) {
    // The background is applied before the bar insets, so the canvas colour also fills behind the
    // status and navigation bars, while the insets keep the header and work area clear of them.
    Column(modifier = Modifier.fillMaxSize().background(OperatorCanvas).statusBarsPadding().navigationBarsPadding()) {
        Surface(color = Color.White, shadowElevation = 1.dp) {
            // The header gets only the three actions, the online flag and the title texts.
            // isOnline and the secondary and tertiary actions are passed to the work area as well.
            operatorWorkspaceSurfaceContent(
                onPrimaryAction,
                onSecondaryAction,
                onTertiaryAction,
                isOnline,
                title,
                subtitle)
        }
        // A Column hands this child only the height left after the header, so fillMaxSize gives
        // the box the remaining space, not the whole screen.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The arguments are positional and must match the parameter order of
            // operatorWorkspaceBoxContent, where isOnline sits between signatureState and
            // timerState. Many neighbours share the type MutableState<*>, so a swap would still
            // compile.
            operatorWorkspaceBoxContent(
                isJobActive,
                activeJob,
                startPoint,
                endPoint,
                isTracking,
                selectedItem,
                selectedDate,
                searchQuery,
                isLoading,
                errorMessage,
                mapCenter,
                zoomLevel,
                routeState,
                pickupPoint,
                selectedTab,
                dialogState,
                sheetState,
                listState,
                pageIndex,
                filterState,
                sortState,
                statusState,
                isCompact,
                flagOverride,
                isReadOnly,
                operatorRecord,
                reference,
                noteState,
                isSaving,
                onSave,
                isEnabled,
                onCancel,
                onRefresh,
                photoState,
                signatureState,
                isOnline,
                timerState,
                checklistState,
                statusLabel,
                detailLabel,
                operations,
                onSecondaryAction,
                onTertiaryAction,
                isDebug,
                stateA,
                stateB,
                progressIndex,
                stateC,
                stateD,
                cache,
                scope,
                homePoint,
                stateE,
                stateF
            )
        }
    }
}
