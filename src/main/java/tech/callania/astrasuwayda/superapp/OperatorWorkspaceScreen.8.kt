package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

private val OperatorMuted = Color(0xFF607187)
private val OperatorAmber = Color(0xFF92621D)

// Navigation card: route summary, map actions and manual start-point controls.
@Composable
private fun OperatorWorkspaceDetails(
    job: R96ActiveJob?,
    toHeading: Boolean,
    gpsFailed: MutableState<Boolean>,
    screen: MutableState<String>,
    sheetVisible: MutableState<Boolean>,
    pendingOffer: MutableState<R79DriverOffer?>,
    stage: MutableState<String?>,
    loadingRoute: MutableState<Boolean>,
    routeState: MutableState<RoadRoute?>,
    labelState: MutableState<String?>,
    onMapTap: () -> Unit,
    pickup: MutableState<Any?>,
    drop: MutableState<Any?>,
    manual: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("الملاحة والمسار", color = OperatorInk, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        // Priority order: an active job decides the subtitle first, then a pending offer (by
        // stage), and otherwise a hint.
        Text(
            if (job != null)
                if (toHeading) "المسار إلى الوجهة" else "المسار إلى نقطة انطلاق العميل"
            else if (offerOf(pendingOffer) != null)
                if (stageOf(stage) == "TRIP") "معاينة الطريق من الراكب إلى وجهته" else "توجيه من موقع السائق إلى نقطة ركوب الراكب"
            else
                "اضغط على الخريطة لتحديد وجهة، ثم اضغط (موقعي) لرسم طريق فعلي.",
            color = OperatorMuted,
            fontSize = 12.sp
        )
        if (loadingOf(loadingRoute)) Text("جارٍ تحميل المسار الفعلي...", color = OperatorBlue, fontSize = 12.sp)
        routeOf(routeState)?.let { r ->
            val km = r.distanceMeters?.let { "${String.format(Locale.US, "%.1f", it / 1000.0)} كم" } ?: "—"
            // Minutes are truncated rather than rounded: 119 s shows 1 and 59 s shows 0.
            val min = r.durationSeconds?.let { "${(it / 60.0).toInt()} دقيقة" } ?: "—"
            Text("المسافة: $km  •  الزمن التقريبي: $min", color = OperatorInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        labelOf(labelState)?.let { Text(it, color = OperatorAmber, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { onMapTap() }) { Text("موقعي") }
            // Clear appears only with no active job and something to reset. It drops the offer,
            // points, manual mode, GPS failure and route, and puts stage back to "TO_PICKUP".
            if (job == null && (pickupOf(pickup) != null || offerOf(pendingOffer) != null || manualOf(manual)))
                TextButton(
                    onClick = { setOffer(pendingOffer,null); setPickup(pickup,null); setDrop(drop,null); setManual(manual,false); setGpsFailed(gpsFailed,false); setRoute(routeState,null); setStage(stage,"TO_PICKUP"); setLabel(labelState,null) }
                ) { Text("مسح") }
        }
        // The manual start control exists only when there is neither a job nor an offer.
        if (job == null && offerOf(pendingOffer) == null) {
            // This switches to "HOME" and hides the sheet, and gpsFailed changes the label to
            // prompt a map tap.
            TextButton(onClick = { setGpsFailed(gpsFailed,true); setScreen(screen,"HOME"); setSheet(sheetVisible,false) }) {
                Text(if (gpsFailedOf(gpsFailed)) "المس الخريطة الآن لتحديد نقطة البداية" else "تحديد بداية يدوية عند تعذر GPS")
            }
            if (manualOf(manual)) Text(
                "المسار من نقطة مختارة يدوياً؛ لا يُرسل هذا الموقع إلى الخادم.",
                color = OperatorAmber,
                fontSize = 11.sp
            )
        }
        // The stage buttons need an offer with a destination; without one only the pickup leg
        // applies.
        offerOf(pendingOffer)?.destination?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                TextButton({ setStage(stage, "TO_PICKUP") }) { Text("إلى نقطة الراكب") }
                TextButton({ setStage(stage, "TRIP") }) { Text("إلى الوجهة") }
            }
        }
    }
}
