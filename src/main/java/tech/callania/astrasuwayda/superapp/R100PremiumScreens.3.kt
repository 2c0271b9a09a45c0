package tech.callania.astrasuwayda.superapp

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val Ink = Color(0xFF10243E)
private val Blue = Color(0xFF155DB0)

// With reset set, the page before nextBefore is fetched and merged into the
// current items, dropping entries whose job_id is already present.
private suspend fun r100DriverHistoryLoad(
  operations: R79MobilityOperations,
  loading: MutableState<Boolean>,
  nextBefore: MutableState<Long?>,
  errorCode: MutableState<Int?>,
  items: MutableState<List<JsonObject>>,
  historyLoaded: MutableState<Boolean>,
  reset: Boolean,
) {
  // Overlapping calls are dropped, not queued; only one request runs at a time.
  if (loading.value) return
  // A reset with no cursor means there is no further page, so nothing is fetched.
  if (reset && nextBefore.value == null) return
  loading.value = true
  errorCode.value = null
  try {
    // A non-reset call always starts from Long.MAX_VALUE, i.e. the newest page.
    when (val result = operations.loadDriverHistory(if (reset) nextBefore.value ?: Long.MAX_VALUE else Long.MAX_VALUE)) {
      is R79Result.Error -> {
        errorCode.value = result.httpStatus
        Log.i("AstraHistory", "HTTP=" + result.httpStatus + " CODE=" + result.code)
      }
      is R79Result.Ok -> {
        val array = result.value["items"]?.takeIf { it.isJsonArray }?.asJsonArray
        if (array == null) {
          // -2 marks a malformed body or exception, kept apart from HTTP statuses.
          errorCode.value = -2
        } else {
          Log.i("AstraHistory", "HTTP=200 ITEMS=" + array.size())
          // Array elements that are not objects are silently skipped.
          val mapped = array.mapNotNull { it.takeIf { item -> item.isJsonObject }?.asJsonObject }
          val resultItems = if (reset) {
            // First occurrence wins, falling back to the full JSON text when job_id is absent.
            // Existing [A,B] plus page [B,C] gives [A,B,C].
            val seen = HashSet<String>()
            (items.value + mapped).filter { seen.add(it.field("job_id") ?: it.toString()) }
          } else {
            // A non-reset load replaces the list instead of appending.
            mapped
          }
          items.value = resultItems
          historyLoaded.value = true
          // A missing or non-numeric next_before becomes null, which stops further paging.
          nextBefore.value = result.value.field("next_before")?.toLongOrNull()
        }
      }
    }
  } catch (cancelled: CancellationException) {
    // Rethrown so cancellation is not swallowed by the generic catch below.
    throw cancelled
  } catch (_: Exception) {
    errorCode.value = -2
  } finally {
    // Cleared on every path; otherwise the guard above would block all later loads.
    loading.value = false
  }
}

private fun selectHistoryOption(
  option: String,
  selected: MutableState<String>,
  menuOpen: MutableState<Boolean>,
) {
  selected.value = option
  menuOpen.value = false
}

private fun startHistoryLoad(
  scope: CoroutineScope,
  operations: R79MobilityOperations,
  loading: MutableState<Boolean>,
  nextBefore: MutableState<Long?>,
  errorCode: MutableState<Int?>,
  items: MutableState<List<JsonObject>>,
  historyLoaded: MutableState<Boolean>,
) {
  scope.launch {
    r100DriverHistoryLoad(operations, loading, nextBefore, errorCode, items, historyLoaded, true)
  }
}

@Composable
private fun driverHistoryContent(
  serviceUnavailable: Boolean,
  message: String,
  scope: CoroutineScope,
  operations: R79MobilityOperations,
  loading: MutableState<Boolean>,
  nextBefore: MutableState<Long?>,
  errorCode: MutableState<Int?>,
  items: MutableState<List<JsonObject>>,
  historyLoaded: MutableState<Boolean>,
) {
  Column(Modifier.fillMaxWidth().padding(horizontal = 21.dp, vertical = 26.dp), verticalArrangement = Arrangement.spacedBy(13.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Icon(Icons.Rounded.Info, null, Modifier.size(40.dp), tint = Blue)
    Text(
      if (serviceUnavailable) "خدمة سجل الرحلات غير متاحة" else "تعذر عرض السجل",
      color = if (serviceUnavailable) Ink else Color(0xFF8F3829),
      fontSize = 19.sp,
      fontWeight = FontWeight.Bold,
    )
    Text(message, color = if (serviceUnavailable) Color(0xFF4F627B) else Color(0xFF8F3829), fontSize = 14.sp)
    if (errorCode.value != 403 && errorCode.value != 401) {
      OutlinedButton(
        onClick = {
          scope.launch {
            // Retry reloads the first page and replaces the current items.
            r100DriverHistoryLoad(operations, loading, nextBefore, errorCode, items, historyLoaded, false)
          }
        },
        enabled = !loading.value,
      ) { Text("إعادة المحاولة") }
    }
  }
}
