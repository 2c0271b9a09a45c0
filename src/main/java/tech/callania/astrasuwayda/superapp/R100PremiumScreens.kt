/*
 * Builds the Compose pieces of a mobility app's trip screens: a driver's paged trip history, the
 * assigned driver and vehicle card for a ride, and two versions of a trip safety dialog.
 * R100DriverHistory keeps its list, cursor, busy flag, error code and loaded flag as state and
 * hands them all to r100DriverHistoryLoad, which fetches a page and writes the results back, so
 * the screen recomposes from them. R100RideDetails loads a ride summary in an effect and passes
 * its states to R100RideDetailsContent, whose retry button bumps a counter that restarts that
 * effect. R100SafetyReport keeps its dialog state per trip id and shares it with the content,
 * submit and cancel composables; submit marks the report as sending before it launches the
 * request. A second paged-history loader that uses a page id and a set of small state getters and
 * setters complete the file.
 */
package tech.callania.astrasuwayda.superapp

import android.os.Build
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonObject
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import android.util.Log
import androidx.compose.material.icons.rounded.Info
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.filled.EmergencyShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.UUID
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll

/**
 * ink is the main dark text color, and blue is the accent used for icons, tints and outcomes that
 * are not recognised.
 */
private val ink = Color(0xFF10243E)
private val soft = Color(0xFFF0F5FA)
private val blue = Color(0xFF155DB0)

// Reads a primitive field as a string; missing, non-primitive or blank values give null.
internal fun JsonObject.field(name: String): String? =
  get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

/**
 * Maps a server outcome code to its Arabic badge text. A null or unrecognised code falls to the
 * generic "غير محدد" label, so the badge is never empty.
 */
private fun historyLabel(status: String?) = when (status) {
  "PENDING" -> "قيد الانتظار"
  "ASSIGNED" -> "مسندة"
  "COMPLETED" -> "مكتملة"
  "CANCELLED" -> "ملغاة"
  "REJECTED" -> "اعتذر السائق"
  "RETRACTED" -> "عرض مسحوب"
  "MISSED" -> "فات موعد العرض"
  else -> "غير محدد"
}

/**
 * Turns an offset timestamp into a Syria-time string with a fixed day/month/year pattern and a
 * time-zone suffix. java.time needs API 26 (O), so older devices and any string that fails to
 * parse show the raw text, with 'T' swapped for a space.
 */
private fun r108HistoryDate(raw: String): String =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) runCatching {
    OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.of("Asia/Damascus"))
      .format(DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm", Locale.US)) + " · توقيت سوريا"
  }.getOrElse { raw.replace('T', ' ') } else raw.replace('T', ' ')

/**
 * Values below one minute are shown as whole seconds and anything longer as whole minutes, both
 * truncated: 59.9 gives "59 ثانية", 119 gives "1 دقيقة" and 150 gives "2 دقيقة".
 */
private fun r108Duration(seconds: Double): String = if (seconds < 60.0) "${seconds.toInt()} ثانية" else "${(seconds / 60.0).toInt()} دقيقة"


/**
 * Driver trip history screen. State lives in remember, so the list is fetched again each time the
 * screen enters composition. Only the outcome filter survives recreation, because it is the one
 * value held in rememberSaveable.
 */
@Composable
fun R100DriverHistory(operations: R79MobilityOperations) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val next = remember { mutableStateOf<Long?>(null) }
    val busy = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val errorCode = remember { mutableStateOf<Int?>(null) }
    val filter = rememberSaveable { mutableStateOf("ALL") }
    // Keyed on Unit, so this first newest-page load runs once per entry into composition. It does
    // not run again on recomposition.
    LaunchedEffect(Unit) { r100DriverHistoryLoad(operations, busy, next, errorCode, items, loaded, false) }
    // The summary counts only appear after a successful load with no error. They count every
    // loaded record whatever filter is picked, and the caption below them says so.
    if (loaded.value && errorCode.value == null) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        JourneyMetric("مكتملة", items.value.count { it.field("outcome") == "COMPLETED" }.toString(), Modifier.weight(1f))
        JourneyMetric("ملغاة", items.value.count { it.field("outcome") == "CANCELLED" }.toString(), Modifier.weight(1f))
        JourneyMetric("السجلات", items.value.size.toString(), Modifier.weight(1f))
    }
    if (loaded.value && errorCode.value == null) Text("من السجلات المحمّلة", color = JourneyMuted, fontSize = 11.sp)
    if (errorCode.value == null) {
        // Each key is compared with an item's outcome field. "ALL" is the one key that matches
        // every item.
        val filterOptions = listOf("ALL" to "كل الرحلات", "COMPLETED" to "مكتملة", "REJECTED" to "مرفوضة",
            "MISSED" to "فائتة", "CANCELLED" to "ملغاة", "RETRACTED" to "مسحوبة")
        val menuExpanded = remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { menuExpanded.value = true }) {
                    // The button shows the label of the current filter. If the saved key matches
                    // no option, it falls back to the all-trips label.
                    Text(filterOptions.firstOrNull { it.first == filter.value }?.second ?: "كل الرحلات")
                }
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                    filterOptions.forEach { (key, label) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = {
                            filter.value = key
                            menuExpanded.value = false
                        })
                    }
                }
            }
            // Sync reloads from the newest page and replaces the list, so pages fetched earlier
            // with load more are dropped. The button is disabled while busy, and the loader also
            // returns early when a load is already running.
            TextButton(onClick = {
                scope.launch { r100DriverHistoryLoad(operations, busy, next, errorCode, items, loaded, false) }
            }, enabled = !busy.value) { Text("مزامنة") }
        }
    }
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Any stored error code replaces the filters and the list with this panel. The items stay in
    // state, so they come back once a later load clears the code.
    if (errorCode.value != null) {
        val code = errorCode.value
        // A 404 gets the blue-grey background and no retry button. Every other code, including the
        // -2 the loader sets for bad bodies or exceptions, gets the warm background and the sync
        // button.
        val isNotFound = code == 404
        val message = when (code) {
            404 -> "تعذر العثور على خدمة السجل. أعد المحاولة، أو تواصل مع الدعم إذا استمرت المشكلة."
            401 -> "انتهت جلسة الدخول. سجّل الدخول مجدداً لعرض السجل."
            403 -> "لا يملك هذا الحساب صلاحية الوصول إلى سجل السائق."
            else -> "تعذر جلب السجل من الخادم. تحقق من الاتصال وحاول مجدداً."
        }
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp), if (isNotFound) Color(0xFFF1F6FC) else Color(0xFFFFF3ED)) {
            Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(message, color = Color(0xFF9A3412), fontSize = 13.sp, lineHeight = 19.sp)
                }
                Spacer(Modifier.width(8.dp))
                if (code != 404) TextButton(onClick = {
                    scope.launch { r100DriverHistoryLoad(operations, busy, next, errorCode, items, loaded, false) }
                }, enabled = !busy.value) { Text("مزامنة") }
            }
        }
    }
    else {
        // Filtering runs on the client over the records already loaded. An item with no outcome
        // field shows only under "ALL".
        val visibleItems = items.value.filter { filter.value == "ALL" || it.field("outcome") == filter.value }
        // The empty card needs a finished load with nothing in flight, so it does not flash while
        // the first page is still loading. It also appears when a filter hides every loaded item.
        if (loaded.value && !busy.value && visibleItems.isEmpty()) Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFFF3F6FB)) {
            Column(Modifier.padding(26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("لا توجد رحلات محفوظة بعد.", color = ink, fontWeight = FontWeight.Bold)
                Text("يظهر السجل بعد ربط رحلة بالحساب.", color = JourneyMuted, fontSize = 12.sp)
                Text("هذه الشاشة للاطلاع على النتائج المحفوظة، لا لقبول الرحلات.", color = JourneyMuted, fontSize = 11.sp)
            }
        }
        visibleItems.forEach { item ->
            val outcome = item.field("outcome")
            // Badge color follows the outcome: green for completed, red for rejected or cancelled,
            // amber for missed or retracted, and the blue accent for anything else.
            val color = when (outcome) {
                "COMPLETED" -> Color(0xFF047857)
                "REJECTED", "CANCELLED" -> Color(0xFFB42318)
                "MISSED", "RETRACTED" -> Color(0xFFA16207)
                else -> blue
            }
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(21.dp), Color.White, border = BorderStroke(1.dp, JourneyLine)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.DirectionsCar, null, Modifier.size(30.dp), tint = blue)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // A record without a job_id still gets a title, using a dash in place
                            // of the number.
                            Text("رحلة رقم " + (item.field("job_id") ?: "—"), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            item.field("created_at")?.let { Text(r108HistoryDate(it), color = Color(0xFF64748B), fontSize = 11.sp) }
                        }
                        Surface(shape = RoundedCornerShape(50.dp), color = color.copy(alpha = 0.10f)) {
                            Text(historyLabel(outcome), color = color, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp), fontWeight = FontWeight.Bold)
                        }
                    }
                    HorizontalDivider(color = Color(0xFFE9EDF3))
                    // The distance is shown exactly as the server sent it, with no numeric parsing
                    // or rounding.
                    item.field("straight_line_km")?.let { Text("المسافة المباشرة: $it كم", color = ink, fontSize = 13.sp) }
                    // Durations must parse as numbers and be zero or more. Text that is not a
                    // number, or a negative value, hides the line instead of showing a bad
                    // duration.
                    item.field("trip_seconds")?.toDoubleOrNull()?.takeIf { it >= 0 }?.let { Text("المدة المسجلة: ${r108Duration(it)}", color = ink, fontSize = 13.sp) }
                    item.field("assignment_seconds")?.toDoubleOrNull()?.takeIf { it >= 0 }?.let { Text("مدة الإسناد: ${r108Duration(it)}", color = ink, fontSize = 13.sp) }
                    item.field("notes")?.let { Text("ملاحظات الرحلة: $it", color = ink, fontSize = 12.sp) }
                    // Fare is shown only when both amount and currency are present.
                    Text(
                        item.field("agreed_fare")?.let { fare ->
                            item.field("fare_currency")?.let { cur -> "الأجرة المسجلة: $fare $cur" }
                        } ?: "لم تُسجّل أجرة لهذه الرحلة.",
                        color = Color(0xFF536477), fontSize = 12.sp
                    )
                }
            }
        }
        // The button shows only while the last successful load returned a usable next_before
        // cursor. It fetches with loadMore set, so the next page is appended and deduplicated
        // rather than replacing the list.
        if (next.value != null) {
            OutlinedButton(onClick = {
                scope.launch { r100DriverHistoryLoad(operations, busy, next, errorCode, items, loaded, true) }
            }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("تحميل المزيد") }
        }
    }
}


// With loadMore set, the page before nextBefore is fetched and merged into the
// current items, dropping entries whose job_id is already present.
internal suspend fun r100DriverHistoryLoad(
  operations: R79MobilityOperations,
  loading: MutableState<Boolean>,
  nextBefore: MutableState<Long?>,
  errorCode: MutableState<Int?>,
  items: MutableState<List<JsonObject>>,
  historyLoaded: MutableState<Boolean>,
  loadMore: Boolean,
) {
  // A call made while another load is running returns without touching any state. Repeated taps on
  // sync, retry or load more therefore never send two requests at once.
  if (loading.value) return
  // A loadMore call with no cursor means there is no further page, so nothing is fetched.
  if (loadMore && nextBefore.value == null) return
  loading.value = true
  // The old error is cleared before the request, so the error panel disappears and the filters and
  // list come back while the new request runs.
  errorCode.value = null
  try {
    // A call without loadMore always starts from Long.MAX_VALUE, i.e. the newest page.
    when (val result = operations.loadDriverHistory(if (loadMore) nextBefore.value ?: Long.MAX_VALUE else Long.MAX_VALUE)) {
      is R79Result.Error -> {
        // The HTTP status drives the message the screen picks. The items and cursor are left
        // untouched, so a failed load more can be retried from the same cursor.
        errorCode.value = result.httpStatus
        Log.i("AstraHistory", "HTTP=" + result.httpStatus + " CODE=" + result.code)
      }
      is R79Result.Ok -> {
        // A successful response with no "items" array counts as a failure and gets the same -2
        // code as an exception, which the screen shows as the generic server message.
        val array = result.value["items"]?.takeIf { it.isJsonArray }?.asJsonArray
        if (array == null) {
          errorCode.value = -2
        } else {
          Log.i("AstraHistory", "HTTP=200 ITEMS=" + array.size())
          // Array elements that are not JSON objects are dropped silently instead of failing the
          // whole page.
          val mapped = array.mapNotNull { it.takeIf { item -> item.isJsonObject }?.asJsonObject }
          val resultItems = if (loadMore) {
            // Existing items come first, so the copy already on screen wins. For example, with job
            // 7 loaded and a new page holding jobs 7 and 8, the result keeps the old 7 and adds 8.
            // Items without a job_id are keyed by their whole JSON text.
            val seen = HashSet<String>()
            (items.value + mapped).filter { seen.add(it.field("job_id") ?: it.toString()) }
          } else {
            // A load without loadMore replaces the list instead of appending.
            mapped
          }
          items.value = resultItems
          // Within this function the loaded flag is only ever set to true, and only after a
          // successful body, so the metrics and empty state never appear before the first page
          // arrives.
          historyLoaded.value = true
          // A missing or non-numeric next_before becomes null. That hides the load more button and
          // makes any later loadMore call return at once.
          nextBefore.value = result.value.field("next_before")?.toLongOrNull()
        }
      }
    }
  } catch (cancelled: CancellationException) {
    // Cancellation, for example when the screen leaves composition, is rethrown instead of being
    // turned into the -2 error below. The finally block still clears the busy flag.
    throw cancelled
  } catch (_: Exception) {
    // Any other failure, such as a network or parse exception, becomes the generic -2 code, which
    // shows the retry button.
    errorCode.value = -2
  } finally {
    // Runs on success, error, exception and cancellation alike, so the busy flag never stays set
    // and the buttons that depend on it become enabled again.
    loading.value = false
  }
}

/**
 * Picks a filter option and closes its menu in one step, in the same way as the inline dropdown
 * item handler.
 */
private fun selectHistoryOption(
  option: String,
  selected: MutableState<String>,
  menuOpen: MutableState<Boolean>,
) {
  selected.value = option
  menuOpen.value = false
}

/**
 * Starts a load in the given scope with loadMore fixed to true. It only fetches when a cursor
 * exists and otherwise returns at once.
 */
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

/**
 * Full-width error panel for the history. serviceUnavailable switches both the title and the
 * colors between a neutral service-down look and a red failure look.
 */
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
    Icon(Icons.Rounded.Info, null, Modifier.size(40.dp), tint = blue)
    Text(
      if (serviceUnavailable) "خدمة سجل الرحلات غير متاحة" else "تعذر عرض السجل",
      color = if (serviceUnavailable) ink else Color(0xFF8F3829),
      fontSize = 19.sp,
      fontWeight = FontWeight.Bold,
    )
    Text(message, color = if (serviceUnavailable) Color(0xFF4F627B) else Color(0xFF8F3829), fontSize = 14.sp)
    // Retry is hidden for 401 and 403, because sending the same request again cannot fix a session
    // or permission problem. For other codes retry reloads from the newest page.
    if (errorCode.value != 403 && errorCode.value != 401) {
      OutlinedButton(
        onClick = {
          scope.launch {
            r100DriverHistoryLoad(operations, loading, nextBefore, errorCode, items, historyLoaded, false)
          }
        },
        enabled = !loading.value,
      ) { Text("إعادة المحاولة") }
    }
  }
}


/**
 * Shown when the current category has no trips. The hint depends on whether a next page id is
 * stored, which means more pages could still be fetched from the server.
 */
@Composable
private fun R100DriverHistoryEmptyState(historyId: MutableState<Long?>) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Rounded.History, null, Modifier.size(42.dp), tint = blue)
        Text("لا توجد رحلات في هذا التصنيف", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // A non-null page id means the server reported further pages, so the hint points at
        // loading more instead of waiting for new trips.
        Text(if (readHistoryId(historyId) != null) "يمكنك تحميل صفحات أخرى من الخادم." else "ستظهر الرحلات الفعلية هنا بعد تسجيلها.", color = Color(0xFF64748B), fontSize = 12.sp)
    }
}

/**
 * Assigned driver and vehicle card for one ride. Nothing is fetched or drawn until the ride is
 * assigned.
 */
@Composable
fun R100RideDetails(operations: R79MobilityOperations, jobId: Long, state: String, assigned: Boolean, knownDriverName: String? = null) {
    // The summary and its error are keyed on job, state and assigned, so a change to any of them
    // resets both to null before the effect reloads.
    val summary = remember(jobId, state, assigned) { mutableStateOf<JsonObject?>(null) }
    val summaryError = remember(jobId, state, assigned) { mutableStateOf<Int?>(null) }
    // The retry counter is keyed only on jobId, so it survives state changes within the same job.
    val refresh = remember(jobId) { mutableIntStateOf(0) }
    // Reloads the summary whenever the job changes or a retry bumps the refresh counter.
    LaunchedEffect(jobId, state, assigned, readRefreshCount(refresh)) {
        // An unassigned ride makes no request. The card below is also hidden, so an unassigned
        // ride shows nothing at all.
        if (!assigned) return@LaunchedEffect
        // On success the summary is stored and the error cleared. On failure only the status is
        // stored, and any summary from the same key stays on screen.
        when (val result = operations.loadRideSummary(jobId)) {
            is R79Result.Ok -> { setRideDetailsJson(summary, result.value); setRideStatusCode(summaryError, null) }
            is R79Result.Error -> setRideStatusCode(summaryError, result.httpStatus)
        }
    }
    if (assigned) Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(21.dp), color = Color.White, shadowElevation = 2.dp) {
        R100RideDetailsContent(summary, refresh, knownDriverName, summaryError)
    }
}

/**
 * Launches the full history reload in the given scope and returns at once. The result reaches the
 * screen only through the states passed in.
 */
private fun launchDriverHistoryLoad(scope: kotlinx.coroutines.CoroutineScope, operations: R79MobilityOperations, historyId: MutableState<Long?>, history: MutableState<List<JsonObject>>, message: MutableState<String?>, loading: MutableState<Boolean>, appending: MutableState<Boolean>) {
    scope.launch { loadDriverHistory(operations, historyId, history, message, loading, appending) }
}

/**
 * Full reload for the page-id history. It resets the list position before asking for the first
 * page.
 */
private suspend fun loadDriverHistory(operations: R79MobilityOperations, historyId: MutableState<Long?>, history: MutableState<List<JsonObject>>, message: MutableState<String?>, loading: MutableState<Boolean>, appending: MutableState<Boolean>) {
    // Skips the call when either a reload or an append is running, so the two never write to the
    // list at the same time.
    if (readBooleanState(loading) || readBooleanState(appending)) return
    setBooleanState(false, appending)
    setBooleanState(true, loading)
    // The old message and page id are cleared first. While loading, no stale error shows and no
    // append can start, because an append needs a page id.
    setHistoryMessage(null, message)
    setHistoryPageId(null, historyId)
    when (val result = operations.loadRideHistory()) {
        is R79Result.Ok -> { setRideHistory(result.value.items, history); setHistoryPageId(result.value.nextPageId, historyId) }
        is R79Result.Error -> setHistoryMessage(result.message, message)
    }
    setBooleanState(false, loading)
}

/**
 * Launches an append of the next history page in the given scope and returns at once.
 */
private fun launchDriverHistoryAppend(scope: kotlinx.coroutines.CoroutineScope, operations: R79MobilityOperations, historyId: MutableState<Long?>, history: MutableState<List<JsonObject>>, message: MutableState<String?>, loading: MutableState<Boolean>, appending: MutableState<Boolean>) {
    scope.launch { appendDriverHistory(operations, historyId, history, message, loading, appending) }
}

/**
 * Appends the next page. It needs a stored page id, and unlike r100DriverHistoryLoad it does not
 * remove duplicate items.
 */
private suspend fun appendDriverHistory(operations: R79MobilityOperations, historyId: MutableState<Long?>, history: MutableState<List<JsonObject>>, message: MutableState<String?>, loading: MutableState<Boolean>, appending: MutableState<Boolean>) {
    // Without a page id there is no next page, and a second append is refused while one is
    // running.
    if (readBooleanState(appending) || readHistoryId(historyId) == null) return
    setBooleanState(true, appending)
    // The stored page id is read again here as the cursor for the request. The guard above ensures
    // it was non-null.
    when (val result = operations.loadRideHistory(pageId = readHistoryId(historyId))) {
        is R79Result.Ok -> { addRideHistoryItems(result.value.items, history); setHistoryPageId(result.value.nextPageId, historyId) }
        is R79Result.Error -> setHistoryMessage(result.message, message)
    }
    setBooleanState(false, appending)
}

private fun readRideSummary(summary: MutableState<JsonObject?>): JsonObject? = summary.value

private fun readSummaryError(summaryError: MutableState<Int?>): Int? = summaryError.value

private fun readRefreshCount(refresh: MutableIntState): Int = refresh.intValue


// The body of R100RideDetails' card: the summary, the retry counter and the last failure's HTTP
// status (which picks the message and whether the retry button shows) are the card's own states.
@Composable
private fun R100RideDetailsContent(
    details: MutableState<JsonObject?>,
    retries: MutableIntState,
    fallbackDriverName: String?,
    errorCode: MutableState<Int?>,
) {

    // Shows the header, then a row with the vehicle photo beside the driver's photo, name and
    // vehicle lines.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "السائق والسيارة المخصصة",
                Modifier.weight(1f),
                color = ink,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
            )
            // The "confirmed data" tag shows only once a summary has loaded.
            if (details.value != null) {
                Text("بيانات مؤكدة", color = Color(0xFF137749), fontSize = 11.sp)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The vehicle is used only when the summary's "vehicle" field is a JSON object.
            // Anything else shows the hint branch below.
            val vehicle = details.value?.get("vehicle")?.takeIf { it.isJsonObject }?.asJsonObject
            // The photo path is built only from an id that parses as a number. A missing or
            // non-numeric id passes a null path to VehiclePhoto.
            val vehicleId = vehicle?.field("id")?.toLongOrNull()
            VehiclePhoto(
                rawUrl = vehicleId?.let { "/api/v1/mobility/r100/vehicles/$it/photo" },
                large = true,
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The driver photo comes straight from the summary URL field, in a 48dp
                    // circle.
                    VehiclePhoto(details.value?.field("driver_photo_url"), portrait = true, photoModifier = Modifier.size(48.dp).clip(CircleShape))
                    // The name falls back in order: the summary's driver_name, then the caller's
                    // knownDriverName, then a generic "assigned driver" label.
                    Text(
                        details.value?.field("driver_name") ?: fallbackDriverName ?: "السائق المخصص",
                        Modifier.weight(1f),
                        color = ink,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                    )
                }
                if (vehicle != null) {
                    // Missing parts are skipped, so make "A" with color "B" gives "A • B". If all
                    // three are missing, the joined text is empty and the placeholder is shown
                    // instead.
                    Text(
                        listOfNotNull(vehicle.field("make"), vehicle.field("model"), vehicle.field("color"))
                            .joinToString(" • ")
                            .ifBlank { "بيانات المركبة قيد التحقق" },
                        color = ink,
                        fontSize = 13.sp,
                    )
                    // The plate line appears only when the vehicle object has a non-blank plate.
                    vehicle.field("plate")?.let {
                        Text("رقم اللوحة: $it", color = blue, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                } else {
                    // رسالة مختلفة لكل سبب فشل. زر إعادة المحاولة يظهر فقط للأخطاء غير 401/403/404،
                    // لأن تكرار الطلب وحده لا يغيّر نتيجتها.
                    val code = errorCode.value
                    val hint = when (code) {
                        401 -> "سجّل الدخول مجدداً لعرض المركبة."
                        403 -> "الخادم لم يسمح بعرض تفاصيل المركبة. راجع حسابك أو الدعم."
                        404 -> "تفاصيل المركبة غير متاحة حالياً."
                        // With no error, the hint separates "still loading", where there is no
                        // summary yet, from a loaded summary that has no vehicle object.
                        null -> if (details.value == null) "جارٍ جلب تفاصيل المركبة..." else "لم تؤكد الخدمة بيانات المركبة بعد."
                        else -> "تعذر جلب التفاصيل من الخادم."
                    }
                    Text(hint, color = Color(0xFF9A4A25), fontSize = 12.sp)
                    if (code != null && code != 401 && code != 403 && code != 404) {
                        // Bumping retries reloads the summary; a success clears errorCode.
                        TextButton(onClick = { retries.intValue++ }) { Text("إعادة المحاولة") }
                    }
                }
            }
        }
    }
}

/**
 * Safety dialog keyed per trip. Its dialog flag, inputs, chosen type and request id survive
 * recreation. The confirmed flag does not, because it is held in plain remember. The request id is
 * made once per job and sent with every report from this dialog.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
fun R100SafetyAction(operations: R79MobilityOperations, jobId: Long, state: String) { val scope = rememberCoroutineScope(); val context = LocalContext.current; var dialogOpen by rememberSaveable(jobId) { mutableStateOf(false) }; var nameInput by rememberSaveable(jobId) { mutableStateOf("") }; var codeInput by rememberSaveable(jobId) { mutableStateOf("") }; var confirmed by remember(jobId) { mutableStateOf(false) }; var selection by rememberSaveable(jobId) { mutableStateOf<String?>(null) }; var requestId by rememberSaveable(jobId) { mutableStateOf(UUID.randomUUID().toString()) }
    // Opening the dialog only sets the flag. Nothing is sent until the confirm button is pressed.
    OutlinedButton({ dialogOpen = true }, Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB42318))) { Icon(Icons.Filled.EmergencyShare, null); Spacer(Modifier.width(8.dp)); Text("Real Integrations / Safety") }
    // Confirm sets confirmed before the report call. After that, neither outside taps nor Cancel
    // can close the dialog. Without a selection the button is disabled, and the launch also
    // returns early. The name and country code are joined with " +" after blanks are dropped, so
    // name "A" and code "44" give "A +44".
    if (dialogOpen) AlertDialog({ if (!confirmed) dialogOpen = false }, confirmButton = { Button({ scope.launch { confirmed = true; operations.sendSafetyReport(jobId, selection ?: return@launch, listOf(nameInput, codeInput).filter(String::isNotBlank).joinToString(" +"), requestId) } }, enabled = selection != null) { Text(if (confirmed) "Processing..." else "Confirm") } }, dismissButton = { TextButton({ if (!confirmed) dialogOpen = false }) { Text("Cancel") } }, title = { Text("Safety") }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Trips still in REQUESTED or ACCEPTED get a note that tracking starts once the
                // trip begins. Any other state gets the general explanation.
                Text(
                    if (state in listOf("REQUESTED", "ACCEPTED")) {
                        "Safety tracking becomes searchable after the driver starts the trip."
                    } else {
                        "Safety sharing calls the server upstream endpoint, then writes audit/checklist. Any real SMS/push/ETA provider must exist in the backend proof."
                    }
                )
                // These chips form a single choice. Tapping one stores its key as the selection
                // that the confirm button sends.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("SHARE_RIDE_LINK" to "Real share link","EMERGENCY_CALL_INITIATED" to "Backend call audit","DRIVER_LOCATION_CHECKED" to "Nominatim reverse geocode","CLOSE_TRIP_HELP_REQUESTED" to "Live trip/help endpoint","SUPPORT_ESCALATION_REQUESTED" to "Live support endpoint").forEach { x -> FilterChip(selection == x.first, { selection = x.first }, { Text(x.second) }) } }
                OutlinedTextField(nameInput, { nameInput = it }, label = { Text("Trusted contact name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Only digits are kept, and at most two, so typing "+963" stores "96".
                OutlinedTextField(codeInput, { codeInput = it.filter(Char::isDigit).take(2) }, label = { Text("Country code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }}) }

// Safety report content: emergency dial, trip sharing, report category chips and a details field.


@Composable
private fun SafetyActionContent(
    context: Context,
    tripId: Long,
    tripStatus: String?,
    category: MutableState<String>,
    reportId: MutableState<String>,
    error: MutableState<String?>,
    details: MutableState<String>,
    sending: MutableState<Boolean>
) {
    // The content is capped at 390dp and scrolls, so the long warning, the buttons and the chips
    // still fit in the dialog on small screens.
    Column(Modifier.fillMaxWidth().heightIn(max = 390.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("في خطر مباشر؟ اتصل بالطوارئ المحلية. البلاغ داخل التطبيق لا يستدعي الشرطة أو الإسعاف ولا يضمن استجابة فورية.", color = Color(0xFF9C322A), fontSize = 13.sp)
        // ACTION_DIAL with no number only opens the dialer. runCatching absorbs a failure to start
        // it, such as a device with no dialer.
        OutlinedButton({ runCatching { context.startActivity(Intent(Intent.ACTION_DIAL)) } }, Modifier.fillMaxWidth()) { dialButtonLabel() }
        // Shares plain text with the trip number and its Arabic status through a chooser. A null
        // status uses an "unconfirmed status" phrase, and failures are ignored as with the dial
        // button.
        OutlinedButton({ runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "AstraGo • رحلة #$tripId • ${tripStatus?.let { mobilityStatusAr(it) } ?: "حالة غير مؤكدة"}") }, "مشاركة تفاصيل الرحلة")) } }, Modifier.fillMaxWidth()) { shareButtonLabel() }
        Text("إرسال بلاغ إلى سجل CallaNia", color = ink, fontWeight = FontWeight.Bold)
        // Four report categories laid out as two rows of two, each chip taking half the row width.
        listOf(listOf("ACCIDENT" to "حادث", "UNSAFE_DRIVING" to "قيادة غير آمنة"), listOf("MISCONDUCT" to "سلوك غير لائق", "OTHER" to "بلاغ آخر")).forEach { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) { row.forEach { (k, l) -> FilterChip(category.value == k, { category.value = k; reportId.value = UUID.randomUUID().toString(); error.value = null }, { Text(l, fontSize = 12.sp) }, Modifier.weight(1f), !sending.value) } }
        }
        // Details are limited to 1000 characters. Each edit also makes a new report id and clears
        // the message line.
        OutlinedTextField(details.value, { details.value = it.take(1000); reportId.value = UUID.randomUUID().toString(); error.value = null }, Modifier.fillMaxWidth(), enabled = !sending.value, label = { detailsLabel() }, maxLines = 3, minLines = 2)
        // R100SafetyReport passes its receipt state here as error, so this line shows the receipt
        // or failure text of the last send.
        error.value?.let { Text(it, color = ink, fontSize = 13.sp) }
    }
}

@Composable
private fun SafetySubmitButton(
    sending: MutableState<Boolean>,
    scope: CoroutineScope,
    receipt: MutableState<String?>,
    operations: R79MobilityOperations,
    jobId: Long,
    category: MutableState<String>,
    details: MutableState<String>,
    key: MutableState<String>
) {
    // Sending is allowed only while idle, with a non-blank value and no report registered yet
    val enabled = !isSafetySending(sending) && getSafetyText(category).isNullOrBlank() != true && getSafetyStatus(receipt)?.startsWith("تم تسجيل") != true
    Button(
        onClick = { onSubmitClick(scope, sending, operations, jobId, category, details, key, receipt) },
        enabled = enabled,
        content = { Text(if (isSafetySending(sending)) "جارٍ الإرسال" else "إرسال البلاغ") }
    )
}

private fun onSubmitClick(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    operations: R79MobilityOperations,
    jobId: Long,
    category: MutableState<String>,
    details: MutableState<String>,
    key: MutableState<String>,
    receipt: MutableState<String?>
) {
    // Sending is set before the coroutine starts, so the submit and cancel buttons are disabled at
    // once and a quick second tap cannot launch a second report.
    setSafetySending(sending, true)
    scope.launch {
        // The report call gets the same receipt and sending states, which is how its outcome
        // reaches the button and the content.
        r100SafetyActionReport(operations, jobId, category, details, key, receipt, sending)
    }
}

@Composable
private fun SafetyCancelButton(
    dialogOpen: MutableState<Boolean>,
    sending: MutableState<Boolean>
) {
    // Cancel is disabled while a report is in flight, so the dialog cannot be closed halfway
    // through a send.
    TextButton(
        onClick = { setSafetyDialogOpen(dialogOpen, false) },
        enabled = !isSafetySending(sending),
        content = { Text("إلغاء") }
    )
}

// A changed selection starts a new request id and clears the previous error
private fun resetSafetyOnChange(
    selectedType: String,
    selection: MutableState<String>,
    requestId: MutableState<String>,
    error: MutableState<String?>
) {
    // Only a real change of type makes a new request id and clears the error. Tapping the type
    // that is already selected keeps the current id.
    if (getSafetyText(selection) != selectedType) {
        setSafetyText(selection, selectedType)
        setSafetyRequestId(requestId, UUID.randomUUID().toString())
        setSafetyError(error, null)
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

private fun setRideProgress(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun readHistoryId(state: MutableState<Long?>): Long? = state.value

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanState(value: Boolean, state: MutableState<Boolean>) {
    state.value = value
}

private fun setHistoryMessage(value: String?, state: MutableState<String?>) {
    state.value = value
}

private fun setHistoryPageId(value: Long?, state: MutableState<Long?>) {
    state.value = value
}

private fun setRideHistory(items: List<JsonObject>, state: MutableState<List<JsonObject>>) {
    state.value = items
}

/**
 * Concatenates in order, old items first. Duplicates are kept.
 */
private fun addRideHistoryItems(items: List<JsonObject>, state: MutableState<List<JsonObject>>) {
    state.value = state.value + items
}

private fun isSafetySending(state: MutableState<Boolean>): Boolean = state.value

private fun getSafetyText(state: MutableState<String>): String = state.value

private fun getSafetyStatus(state: MutableState<String?>): String? = state.value

private fun setSafetySending(state: MutableState<Boolean>, sending: Boolean) {
    state.value = sending
}

private fun setSafetyDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

@Composable
private fun RowScope.dialButtonLabel() = R100PremiumScreensContents.dialLabel(this)

@Composable
private fun RowScope.shareButtonLabel() = R100PremiumScreensContents.shareTripNumberLabel(this)

@Composable
private fun detailsLabel() = R100PremiumScreensContents.reportDetailsLabel()

/**
 * The trip's safety report: a button that opens the report dialog (dial, share, category, details),
 * sent with r100SafetyActionReport; its receipt or failure shows in the dialog. All state is keyed
 * by jobId, and a sent report keeps the submit button off for that trip.
 */
@Composable
fun R100SafetyReport(operations: R79MobilityOperations, jobId: Long, status: String?) {
    // Dialog, category, details, report id and receipt are keyed on jobId and saveable, so they
    // reset for a new trip and survive recreation for the same trip.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dialogOpen = rememberSaveable(jobId) { mutableStateOf(false) }
    val category = rememberSaveable(jobId) { mutableStateOf("") }
    val details = rememberSaveable(jobId) { mutableStateOf("") }
    val key = rememberSaveable(jobId) { mutableStateOf(UUID.randomUUID().toString()) }
    val receipt = rememberSaveable(jobId) { mutableStateOf<String?>(null) }
    // The sending flag uses plain remember, so after recreation it starts false again, even though
    // the other dialog state is restored.
    val sending = remember(jobId) { mutableStateOf(false) }
    OutlinedButton({ setSafetyDialogOpen(dialogOpen, true) }, Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB42318))) {
        Icon(Icons.Filled.EmergencyShare, null)
        Spacer(Modifier.width(8.dp))
        R100PremiumScreensContents.safetyReportLabel(this)
    }
    // Tapping outside closes the dialog only when no report is being sent, which matches the
    // disabled cancel button.
    if (dialogOpen.value) AlertDialog(
        onDismissRequest = { if (!isSafetySending(sending)) setSafetyDialogOpen(dialogOpen, false) },
        confirmButton = { SafetySubmitButton(sending, scope, receipt, operations, jobId, category, details, key) },
        dismissButton = { SafetyCancelButton(dialogOpen, sending) },
        title = R100PremiumScreensContents.safetyHelpTitle,
        text = { SafetyActionContent(context, jobId, status, category, key, receipt, details, sending) },
    )
}
