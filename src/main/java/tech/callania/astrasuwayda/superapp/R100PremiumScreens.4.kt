package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

private val ink = Color(0xFF10243E)
private val blue = Color(0xFF155DB0)

@Composable
private fun R100DriverHistoryEmptyState(historyId: MutableState<Long?>) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Rounded.History, null, Modifier.size(42.dp), tint = blue)
        Text("لا توجد رحلات في هذا التصنيف", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The hint depends on whether the server returned a next page id.
        Text(if (readHistoryId(historyId) != null) "يمكنك تحميل صفحات أخرى من الخادم." else "ستظهر الرحلات الفعلية هنا بعد تسجيلها.", color = Color(0xFF64748B), fontSize = 12.sp)
    }
}

@Composable
fun R100RideDetails(operations: R79MobilityOperations, jobId: Long, state: String, assigned: Boolean, knownDriverName: String? = null) {
    // Summary and error reset whenever the job, its state or its assignment changes, while the
    // refresh counter is kept across state changes of the same job.
    val summary = remember(jobId, state, assigned) { mutableStateOf<JsonObject?>(null) }
    val summaryError = remember(jobId, state, assigned) { mutableStateOf<Int?>(null) }
    val refresh = remember(jobId) { mutableIntStateOf(0) }
    // Reloads the summary whenever the job changes or a retry bumps the refresh counter.
    LaunchedEffect(jobId, state, assigned, readRefreshCount(refresh)) {
        // Unassigned rides neither fetch a summary nor show the card.
        if (!assigned) return@LaunchedEffect
        // On error the previous summary stays on screen and only the HTTP status is recorded; a
        // success clears that status.
        when (val result = operations.loadRideSummary(jobId)) {
            is R79Result.Ok -> { setRideSummary(summary, result.value); setSummaryError(summaryError, null) }
            is R79Result.Error -> setSummaryError(summaryError, result.httpStatus)
        }
    }
    if (assigned) Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(21.dp), color = Color.White, shadowElevation = 2.dp) {
        R100RideDetailsContent(summary, refresh, knownDriverName, summaryError)
    }
}

private fun launchDriverHistoryLoad(scope: kotlinx.coroutines.CoroutineScope, operations: R79MobilityOperations, historyId: MutableState<Long?>, history: MutableState<List<JsonObject>>, message: MutableState<String?>, loading: MutableState<Boolean>, appending: MutableState<Boolean>) {
    scope.launch { loadDriverHistory(operations, historyId, history, message, loading, appending) }
}

private suspend fun loadDriverHistory(operations: R79MobilityOperations, historyId: MutableState<Long?>, history: MutableState<List<JsonObject>>, message: MutableState<String?>, loading: MutableState<Boolean>, appending: MutableState<Boolean>) {
    // Only one history request runs at a time: a full load is skipped while either a load or an
    // append is in progress.
    if (readBooleanState(loading) || readBooleanState(appending)) return
    setBooleanState(false, appending)
    setBooleanState(true, loading)
    setHistoryMessage(null, message)
    // Clearing the page id first makes any append started during this load return early, so a
    // stale page cannot be added to the new list.
    setHistoryPageId(null, historyId)
    when (val result = operations.loadRideHistory()) {
        is R79Result.Ok -> { setRideHistory(result.value.items, history); setHistoryPageId(result.value.nextPageId, historyId) }
        is R79Result.Error -> setHistoryMessage(result.message, message)
    }
    setBooleanState(false, loading)
}

private fun launchDriverHistoryRefresh(scope: kotlinx.coroutines.CoroutineScope, operations: R79MobilityOperations, historyId: MutableState<Long?>, history: MutableState<List<JsonObject>>, message: MutableState<String?>, loading: MutableState<Boolean>, appending: MutableState<Boolean>) {
    scope.launch { refreshDriverHistory(operations, historyId, history, message, loading, appending) }
}

private suspend fun refreshDriverHistory(operations: R79MobilityOperations, historyId: MutableState<Long?>, history: MutableState<List<JsonObject>>, message: MutableState<String?>, loading: MutableState<Boolean>, appending: MutableState<Boolean>) {
    // A null page id means there is no further page, or a full load has cleared it and is still
    // running.
    if (readBooleanState(appending) || readHistoryId(historyId) == null) return
    setBooleanState(true, appending)
    when (val result = operations.loadRideHistory(pageId = readHistoryId(historyId))) {
        is R79Result.Ok -> { addRideHistoryItems(result.value.items, history); setHistoryPageId(result.value.nextPageId, historyId) }
        is R79Result.Error -> setHistoryMessage(result.message, message)
    }
    setBooleanState(false, appending)
}

private fun readRideSummary(summary: MutableState<JsonObject?>): JsonObject? = summary.value

private fun readSummaryError(summaryError: MutableState<Int?>): Int? = summaryError.value

private fun readRefreshCount(refresh: MutableIntState): Int = refresh.intValue
