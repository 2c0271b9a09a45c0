package tech.callania.astrasuwayda.superapp

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SafetySubmitButton(
    state: MutableState<Boolean>,
    scope: CoroutineScope,
    state1: MutableState<String?>,
    operations: R79MobilityOperations,
    l: Long,
    state2: MutableState<String>,
    state3: MutableState<*>,
    state4: MutableState<*>
) {
    // Sending is allowed only while idle, with a non-blank value and no report registered yet
    val enabled = !isSafetySending(state) && getSafetyText(state2).isNullOrBlank() != true && getSafetyStatus(state1)?.startsWith("تم تسجيل") != true
    // The label follows the same sending flag as the enabled check, so a disabled button reads as
    // in progress.
    Button(
        onClick = { onSubmitClick(scope, state, operations, l, state2, state3, state4, state1) },
        enabled = enabled,
        content = { Text(if (isSafetySending(state)) "جارٍ الإرسال" else "إرسال البلاغ") }
    )
}

private fun onSubmitClick(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    operations: R79MobilityOperations,
    l: Long,
    state1: MutableState<String>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<String?>
) {
    // The flag is set before the coroutine starts, so the button is disabled from the click itself
    // and a second tap cannot launch a duplicate send.
    setSafetySending(state, true)
    scope.launch {
        sendSafetyRequest(operations, l, state1, state2, state3, state4, state)
    }
}

@Composable
private fun SafetyCancelButton(
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>
) {
    // Cancel is disabled while a send is in flight, so the dialog cannot be closed mid-request.
    TextButton(
        onClick = { setSafetyDialogOpen(state, false) },
        enabled = !isSafetySending(state1),
        content = { Text("إلغاء") }
    )
}

// A changed selection starts a new request id and clears the previous error
private fun resetSafetyOnChange(
    selectedType: String,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String?>
) {
    // Picking the value that is already selected changes nothing, so the current request id and
    // error are kept.
    if (getSafetyText(state) != selectedType) {
        setSafetyText(state, selectedType)
        setSafetyRequestId(state1, UUID.randomUUID().toString())
        setSafetyError(state2, null)
    }
}

private fun setSafetyText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSafetyNote(state: MutableState<String>, s: String) {
    state.value = s
}

fun setSafetyError(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setSafetyRequestId(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setDriverHistoryItems(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
    state.value = list
}

private fun setDriverHistoryTotal(state: MutableState<Long?>, j: Long?) {
    state.value = j
}

private fun setDriverHistoryPage(state: MutableState<Int?>, i: Int?) {
    state.value = i
}

private fun setDriverHistoryCursor(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRideDetailsJson(state: MutableState<JsonObject?>, json: JsonObject?) {
    state.value = json
}

private fun setRideStatusCode(state: MutableState<Int?>, i: Int?) {
    state.value = i
}

/**
 * MutableIntState holds the value as a primitive Int, avoiding boxing on each update.
 */
private fun setRideProgress(state: MutableIntState, i: Int) {
    state.intValue = i
}
