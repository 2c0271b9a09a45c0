package tech.callania.astrasuwayda.superapp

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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

private val ink = Color(0xFF10243E)
private val blue = Color(0xFF155DB0)

@Composable
fun R100DriverHistory(operations: R79MobilityOperations) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val next = remember { mutableStateOf<Long?>(null) }
    val busy = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val errorCode = remember { mutableStateOf<Int?>(null) }
    // The filter survives configuration changes through rememberSaveable, but the list, cursor and
    // error use plain remember and are reloaded by the effect above.
    val filter = rememberSaveable { mutableStateOf("ALL") }
    // Runs once when the screen enters composition and loads with the last argument false, the
    // same as both sync buttons.
    LaunchedEffect(Unit) { R100DriverHistoryLoad(operations, busy, next, errorCode, items, loaded, false) }
    // These counts cover only the records loaded so far, not a server total, which is why the
    // caption below says so. The row is hidden until the first load finishes and whenever an error
    // is set.
    if (loaded.value && errorCode.value == null) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        JourneyMetric("مكتملة", items.value.count { it.field("outcome") == "COMPLETED" }.toString(), Modifier.weight(1f))
        JourneyMetric("ملغاة", items.value.count { it.field("outcome") == "CANCELLED" }.toString(), Modifier.weight(1f))
        JourneyMetric("السجلات", items.value.size.toString(), Modifier.weight(1f))
    }
    if (loaded.value && errorCode.value == null) Text("من السجلات المحمّلة", color = JourneyMuted, fontSize = 11.sp)
    // The filter and sync row is hidden while an error is shown, so the error card's button is
    // then the only way to retry.
    if (errorCode.value == null) {
        val filterOptions = listOf("ALL" to "كل الرحلات", "COMPLETED" to "مكتملة", "REJECTED" to "مرفوضة",
            "MISSED" to "فائتة", "CANCELLED" to "ملغاة", "RETRACTED" to "مسحوبة")
        val menuExpanded = remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { menuExpanded.value = true }) {
                    // Falls back to the "all" label if the saved key matches no option.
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
            // Disabled while busy so a second load cannot start while one is running.
            TextButton(onClick = {
                scope.launch { R100DriverHistoryLoad(operations, busy, next, errorCode, items, loaded, false) }
            }, enabled = !busy.value) { Text("مزامنة") }
        }
    }
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (errorCode.value != null) {
        val code = errorCode.value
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
                // A 404 gets no retry button and uses the blue-grey background above. Every other
                // code, including an unknown one, gets the orange background and a retry button.
                if (code != 404) TextButton(onClick = {
                    scope.launch { R100DriverHistoryLoad(operations, busy, next, errorCode, items, loaded, false) }
                }, enabled = !busy.value) { Text("مزامنة") }
            }
        }
    }
    else {
        // Filtering is done on the device over the loaded records only. A record with no outcome
        // field passes only the "ALL" filter.
        val visibleItems = items.value.filter { filter.value == "ALL" || it.field("outcome") == filter.value }
        // Shown only after a load has finished and none is running. It also appears when a filter
        // hides every loaded record, not just when nothing was loaded.
        if (loaded.value && !busy.value && visibleItems.isEmpty()) Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFFF3F6FB)) {
            Column(Modifier.padding(26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("لا توجد رحلات محفوظة بعد.", color = ink, fontWeight = FontWeight.Bold)
                Text("يظهر السجل بعد ربط رحلة بالحساب.", color = JourneyMuted, fontSize = 12.sp)
                Text("هذه الشاشة للاطلاع على النتائج المحفوظة، لا لقبول الرحلات.", color = JourneyMuted, fontSize = 11.sp)
            }
        }
        visibleItems.forEach { item ->
            val outcome = item.field("outcome")
            // Outcomes not listed here, or a missing outcome, fall back to blue.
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
                            // Falls back to a dash when the record has no job_id.
                            Text("رحلة رقم " + (item.field("job_id") ?: "—"), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            item.field("created_at")?.let { Text(r108HistoryDate(it), color = Color(0xFF64748B), fontSize = 11.sp) }
                        }
                        Surface(shape = RoundedCornerShape(50.dp), color = color.copy(alpha = 0.10f)) {
                            val label = historyLabel(outcome)
                            Text(label, color = color, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp), fontWeight = FontWeight.Bold)
                        }
                    }
                    HorizontalDivider(color = Color(0xFFE9EDF3))
                    item.field("straight_line_km")?.let { Text("المسافة المباشرة: $it كم", color = ink, fontSize = 13.sp) }
                    // Non-numeric or negative durations are skipped instead of formatted. The same
                    // rule applies to the assignment time below.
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
        // Shown only while a next cursor is held. This is the only call that passes true as the
        // last argument; every other caller passes false.
        if (next.value != null) {
            OutlinedButton(onClick = {
                scope.launch { R100DriverHistoryLoad(operations, busy, next, errorCode, items, loaded, true) }
            }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("تحميل المزيد") }
        }
    }
}
