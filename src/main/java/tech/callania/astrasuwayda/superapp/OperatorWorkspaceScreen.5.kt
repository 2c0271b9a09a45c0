package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val OperatorMuted = Color(0xFF607187)
private val OperatorAmber = Color(0xFF92621D)

@Composable
private fun OperatorStatusRow(
    locationOn: Boolean,
    activeJob: R96ActiveJob?,
    available: Boolean?,
    waitingForOrders: Boolean,
    account: OperatorAccountRecord,
    fallbackLabel: String,
    selectedOfferState: MutableState<R79DriverOffer?>,
    errorMessageState: MutableState<String?>,
    newOffersState: MutableState<List<R79DriverOffer>>,
    updating: Boolean
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // The dot reflects only location, not availability or job state.
        Surface(
            shape = CircleShape,
            color = Color(if (locationOn) 0xFF188A74 else 0xFFE6A146),
            modifier = Modifier.size(9.dp)
        ) {}
        // Weight 1 gives this column whatever width the dot and badge leave, and single-line
        // ellipsis keeps long labels from pushing the badge off the row.
        Column(modifier = Modifier.weight(1f)) {
            // The first matching state wins: an active job hides any selected offer, error or new
            // offers, and an error hides new offers. A null available counts as available here;
            // only an explicit false falls through to the location-only message.
            Text(
                text = if (activeJob != null) mobilityStatusAr(activeJob.status)
                else if (selectedOfferState.value != null) "معاينة مسار الرحلة"
                else if (errorMessageState.value != null) "تعذر تحديث الطلبات"
                else if (newOffersState.value.isNotEmpty()) "وصلتك طلبات جديدة"
                else if (locationOn && available != false && waitingForOrders) "الموقع متصل · بانتظار الطلبات"
                else if (locationOn) "الموقع مؤكد؛ تحقق من التشغيل"
                else "التوفر غير مؤكد",
                color = OperatorInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null vehicle label falls back to the caller's text.
            Text(
                text = account.vehicleLabel ?: fallbackLabel,
                color = OperatorMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (locationOn) Color(0xFFE5F8F2) else Color(0xFFFFF3E2)
        ) {
            // Location takes precedence, so the updating label shows only while location is off.
            Text(
                text = if (locationOn) "GPS نشط" else if (updating) "جارٍ التحديث" else "غير متصل",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                color = if (locationOn) Color(0xFF0B7559) else OperatorAmber,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
