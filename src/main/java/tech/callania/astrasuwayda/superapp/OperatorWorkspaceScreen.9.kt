package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

private val OperatorMuted = Color(0xFF607187)
private val OperatorAmber = Color(0xFF92621D)

// Offer detail panel: trip/delivery summary, navigation shortcut and fare controls.
@Composable
private fun OfferDetailsContent(isRide: Boolean, offer: R79DriverOffer, operations: R79MobilityOperations, offerStates: SnapshotStateMap<Long, String>, scope: CoroutineScope, activeOffer: MutableState<R79DriverOffer?>, refreshTick: MutableIntState, destinationPoint: MutableState<GeoPoint?>, sheetOpen: MutableState<Boolean>, arrivalConfirmed: MutableState<Boolean>, navigationStage: MutableState<String>, screen: MutableState<String>, overlayVisible: MutableState<Boolean>, selectedPoint: GeoPoint?, onMapPickerRequested: () -> Unit, navigationTarget: MutableState<GeoPoint?>, busyJobId: MutableState<Long?>, offerError: MutableState<String?>) {
    Column(Modifier.fillMaxWidth().padding(13.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // Deliveries use the merchant name when known and fall back to the job number.
        Text(text = if (isRide) "رحلة #${offer.jobId}" else offer.merchantName?.let { "استلام طلب من $it" } ?: "طلب توصيل #${offer.jobId}", color = OperatorInk, fontWeight = FontWeight.Bold)
        if (!isRide) offer.pickupReadyAt?.let { Text(text = "موعد تجهيز الطلب: $it", color = OperatorMuted, fontSize = 12.sp) }
        JourneyRoute(offer.pickup.display(), offer.destination?.display() ?: "الوجهة غير متاحة")
        offer.straightLineKm?.let { Text(text = "المسافة المباشرة التقديرية: $it كم", color = OperatorInk, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        // Blank notes are hidden like absent ones.
        offer.notes?.takeIf { it.isNotBlank() }?.let { Text(text = "ملاحظات: $it", color = OperatorInk, fontSize = 12.sp) }
        Text(text = "العرض مؤقت • اقبله قبل انتهاء صلاحيته", color = OperatorMuted, fontSize = 11.sp)
        val recFare = offer.agreedFare
        // A null fare is shown as not priced rather than zero. A missing currency leaves only the
        // amount.
        val recFareText = if (recFare != null) "الأجرة المؤكدة: $recFare ${offer.fareCurrency ?: ""}" else "الأجرة غير مسعّرة من الخادم"
        Text(text = recFareText, color = OperatorAmber, fontSize = 12.sp)
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            // Starts navigation to the pickup for this offer: it becomes the active offer, earlier
            // destination, sheet and arrival state are cleared, and the view returns to HOME. The
            // map picker opens only when no point is selected yet.
            TextButton(onClick = { val o = offer; activeOffer.value = o; destinationPoint.value = null; sheetOpen.value = false; arrivalConfirmed.value = false; navigationStage.value = "TO_PICKUP"; navigationTarget.value = o.pickup; screen.value = "HOME"; overlayVisible.value = false; if (selectedPoint == null) onMapPickerRequested() }) { Text(if (isRide) "ملاحة إلى الراكب" else "ملاحة للاستلام") }
        }
        // Fare actions are disabled while any job is busy, not only this offer, so one action runs
        // at a time.
        R111DriverFareControls(operations, offer, busyJobId.value != null, isRide, { runOfferPrimaryAction(offer, offerStates, scope, busyJobId, operations, offerError, activeOffer, refreshTick) }, { runOfferSecondaryAction(offer, scope, busyJobId, operations, offerError, refreshTick) })
    }
}
