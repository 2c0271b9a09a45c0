package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

private val ink = Color(0xFF10243E)
private val blue = Color(0xFF155DB0)

@Composable
fun R100RideDetails(
    rideId: String?,
    fallbackDriverName: String?,
) {
    // Keyed on rideId, so switching rides clears the previous ride's details back to null instead
    // of showing them under the new ride.
    val details = remember(rideId) { mutableStateOf<JsonObject?>(null) }
    val retries = remember(rideId) { mutableIntStateOf(0) }
    // رمز HTTP لآخر فشل في الجلب: يحدد الرسالة المعروضة وما إذا كان زر إعادة المحاولة يظهر.
    val errorCode = remember(rideId, retries.intValue) { mutableStateOf<Int?>(null) }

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
            if (details.value != null) {
                Text("بيانات مؤكدة", color = Color(0xFF137749), fontSize = 11.sp)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Anything other than a JSON object under "vehicle" counts as no vehicle and falls
            // through to the hint branch.
            val vehicle = details.value?.get("vehicle")?.takeIf { it.isJsonObject }?.asJsonObject
            // The photo path is built only when the id parses as a Long; otherwise the url is
            // null.
            val vehicleId = vehicle?.field("id")?.toLongOrNull()
            VehiclePhoto(
                url = vehicleId?.let { "/api/v1/mobility/r100/vehicles/$it/photo" },
                car = true,
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    VehiclePhoto(details.value?.field("driver_photo_url"), circular = true, modifier = Modifier.size(48.dp))
                    // Fallback order: driver_name from details, then the caller's name, then a
                    // generic label.
                    Text(
                        details.value?.field("driver_name") ?: fallbackDriverName ?: "السائق المخصص",
                        Modifier.weight(1f),
                        color = ink,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                    )
                }
                if (vehicle != null) {
                    // Missing parts are dropped, e.g. make "Kia" and color "white" give "Kia •
                    // white"; if all three are missing the empty join shows the placeholder.
                    Text(
                        listOfNotNull(vehicle.field("make"), vehicle.field("model"), vehicle.field("color"))
                            .joinToString(" • ")
                            .ifBlank { "بيانات المركبة قيد التحقق" },
                        color = ink,
                        fontSize = 13.sp,
                    )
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
                        // With no error, null details means the request is still pending, while
                        // details lacking a vehicle mean it is not yet confirmed.
                        null -> if (details.value == null) "جارٍ جلب تفاصيل المركبة..." else "لم تؤكد الخدمة بيانات المركبة بعد."
                        else -> "تعذر جلب التفاصيل من الخادم."
                    }
                    Text(hint, color = Color(0xFF9A4A25), fontSize = 12.sp)
                    if (code != null && code != 401 && code != 403 && code != 404) {
                        // Bumping retries recreates errorCode as null, which hides this button and
                        // shows the pending text again.
                        TextButton(onClick = { retries.intValue++ }) { Text("إعادة المحاولة") }
                    }
                }
            }
        }
    }
}
