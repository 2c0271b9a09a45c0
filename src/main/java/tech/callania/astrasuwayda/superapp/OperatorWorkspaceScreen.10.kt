package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val OperatorMuted = Color(0xFF607187)
private val OperatorCanvas = Color(0xFFF4F7FC)

/**
 * Marks the offer as sending, then accepts it in the given scope with a request id that stays
 * fixed per offer id, so a repeated accept for the same offer sends the id stored in
 * offerRequestIds.
 */
private fun launchOfferWithRequestId(offer: R79DriverOffer, offerRequestIds: androidx.compose.runtime.snapshots.SnapshotStateMap<Long, UUID>,
    scope: CoroutineScope, sendingOfferId: androidx.compose.runtime.MutableState<Long?>,
    operations: R79MobilityOperations, currentAccountState: androidx.compose.runtime.MutableState<OperatorAccountRecord?>,
    offerResponseBusy: androidx.compose.runtime.MutableState<Boolean>,
    sendingOfferCode: androidx.compose.runtime.MutableIntState) {
    // Set before the coroutine is launched, so the sending state is already visible when the flow
    // starts.
    sendingOfferId.value = offer.offerId
    // Reuse the request id already stored for this offer, creating one on first use
    val id = offerRequestIds[offer.offerId] ?: UUID.randomUUID().also { offerRequestIds[offer.offerId] = it }
    scope.launch { acceptOfferFlow(operations, offer, id, currentAccountState, offerResponseBusy, sendingOfferId, sendingOfferCode) }
}

/**
 * The decline path creates no request id and leaves offerResponseBusy untouched.
 */
private fun launchOfferWithoutRequestId(offer: R79DriverOffer, scope: CoroutineScope, sendingOfferId: androidx.compose.runtime.MutableState<Long?>,
    operations: R79MobilityOperations, currentAccountState: androidx.compose.runtime.MutableState<OperatorAccountRecord?>,
    sendingOfferCode: androidx.compose.runtime.MutableIntState) {
    sendingOfferId.value = offer.offerId
    scope.launch { declineOfferFlow(operations, offer, currentAccountState, sendingOfferId, sendingOfferCode) }
}

@Composable
private fun OperatorHome(record: OperatorAccountRecord, isTaxi: Boolean, fleetLabel: String, operatingNotice: String,
    gpsError: String?, availabilityBusy: Boolean, serverGpsNotice: String?, lastOnlineAcknowledged: Boolean,
    onRequestAvailability: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(Modifier.size(38.dp), CircleShape, Color(0xFFF1F5F9)) {}
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(record.publicName, color = OperatorInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null label or tier is skipped, so a lone label shows without a separator. If both
            // are null or blank, the no-vehicle text is shown instead of an empty line.
            Text(if (isTaxi) listOfNotNull(record.vehicleLabel, record.vehicleTier).joinToString(" • ").ifBlank { "لم تُسجل مركبة للحساب" }
                else "مندوب توصيل • ${record.serviceZone ?: "منطقة العمل غير محددة"}",
                color = OperatorMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // The green tint appears only once the last online state was acknowledged; otherwise the
    // neutral canvas colour is used.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (lastOnlineAcknowledged) Color(0xFFEAF7F0) else OperatorCanvas,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (lastOnlineAcknowledged) "GPS متصل" else "الموقع غير مؤكد",
                color = OperatorInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (!lastOnlineAcknowledged) {
                Text("اضغط ابدأ لتحديث موقعك", color = OperatorMuted, fontSize = 12.sp)
            }
        }
    }
    // Shown under the status card only when a GPS error is present.
    gpsError?.let { Text(it, color = Color(0xFF9F3C2D), fontSize = 12.sp) }
}
