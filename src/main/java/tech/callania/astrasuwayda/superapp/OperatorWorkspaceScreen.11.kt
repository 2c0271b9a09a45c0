package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val OperatorMuted = Color(0xFF607187)
private val OperatorCanvas = Color(0xFFF4F7FC)
private val OperatorAmber = Color(0xFF92621D)

@Composable
private fun OperatorEmptyFeature(title: String, detail: String, status: String) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), OperatorCanvas) {
        Column(
            Modifier.padding(20.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.CenterHorizontally,
        ) {
            // A null content description marks the icon as decorative, so screen readers skip it
            // and read only the texts below.
            Icon(Icons.Rounded.Shield, null, Modifier.size(31.dp), OperatorMuted)
            Text(title, color = OperatorInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = OperatorMuted, fontSize = 12.sp)
            Text(status, color = OperatorAmber, fontSize = 11.sp)
        }
    }
}

@Composable
private fun OperatorProfile(
    record: OperatorAccountRecord, isTaxi: Boolean, fleetLabel: String,
    onPassenger: () -> Unit, onReload: () -> Unit,
) {
    OperatorDetailRow("الاسم المهني", record.publicName)
    OperatorDetailRow("الصلاحية", if (isTaxi) "سائق AstraGo" else "مندوب AstraDelivery")
    OperatorDetailRow("رقم سجل التشغيل", record.operatorId.toString())
    OperatorDetailRow("حالة اعتماد المشغل", fleetLabel)
    // Null optional fields show a fallback label instead of an empty value, so the row always
    // renders.
    OperatorDetailRow("منطقة الخدمة", record.serviceZone ?: "غير محددة")
    // Vehicle rows appear only for taxi operators. Delivery profiles never show them.
    if (isTaxi) {
        OperatorDetailRow("المركبة", record.vehicleLabel ?: "غير محددة")
        OperatorDetailRow("الفئة", record.vehicleTier ?: "غير محددة")
        // Upper-casing makes the match case-insensitive, so "verified" and "VERIFIED" map to the
        // same label. A null state or any unlisted value falls to the not-available label.
        val state = when (record.vehicleState?.uppercase()) {
            "VERIFIED" -> "معتمدة إدارياً"
            "PENDING" -> "قيد المراجعة"
            "REJECTED" -> "مرفوضة"
            "SUSPENDED" -> "موقوفة"
            else -> "غير متوفرة"
        }
        OperatorDetailRow("حالة المركبة", state)
    }
    // Test-flagged accounts get an extra warning line under the details.
    if (record.qa) Text("هذا الحساب موسوم للاختبار ولا يحق له استقبال طلبات حقيقية.", color = OperatorAmber, fontSize = 12.sp)
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both buttons take weight 1f, so they split the row width equally whatever their label
        // lengths.
        Button(onReload, Modifier.weight(1f), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(OperatorBlue)) {
            Text("تحديث الحالة", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        TextButton(onPassenger, Modifier.weight(1f)) { Text("حساب الرحلات", color = Color.LightGray) }
    }
}
