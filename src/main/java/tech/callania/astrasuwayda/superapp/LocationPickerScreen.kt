/*
 * Lets the user choose a pickup or destination point on a map, either by tapping it or by asking
 * for the phone's location, and hands a point back through onConfirm only when it is valid and
 * inside the loaded service area. The service area is read from assets once per context. The
 * initial value, map taps, detected locations and the confirm click all pass through the same
 * allowed check. Compose state tracks the selection, whether a location lookup is running, whether
 * its answer is still wanted, where the map should center, and the current error message, which
 * also gates the confirm button.
 */
package tech.callania.astrasuwayda.superapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = Color(0xFF132D4B)
private val Blue = Color(0xFF0478BC)

/**
 * Back presses always go to onCancel. State keyed on kind resets when the screen switches between
 * choosing pickup and destination, while the error message survives such a switch.
 */
@Composable
fun LocationPickerScreen(
    isArabic: Boolean,
    kind: PointToSelect,
    initial: GeoPoint?,
    pickup: GeoPoint?,
    destination: GeoPoint?,
    onCancel: () -> Unit,
    onConfirm: (GeoPoint) -> Unit
) {
    BackHandler(true, onCancel)
    val accent = if (kind == PointToSelect.PICKUP) Color(0xFF008E82) else Blue
    val context = LocalContext.current
    // serviceArea can be null; then allowed rejects every point and the messages below report that
    // the area cannot be checked.
    val serviceArea = remember(context) { R89ServiceArea.fromAssets(context) }
    // Only valid points inside the service area can be selected.
    fun allowed(point: GeoPoint?): Boolean = point != null && point.valid && R89ServiceArea.covers(
        serviceArea,
        point.longitude,
        point.latitude
    )
    // An initial point outside the area is dropped, so the screen starts with nothing selected.
    var selected by remember(kind) { mutableStateOf(initial?.takeIf(::allowed)) }
    var locating by remember(kind) { mutableStateOf(false) }
    var awaitingPhoneLocation by remember(kind) { mutableStateOf(false) }
    // Centering is not filtered by allowed. With no initial point, choosing the destination
    // centers on the existing pickup, falling back to the destination.
    var mapCenterRequest by remember(kind) { mutableStateOf(initial ?: pickup ?: destination) }
    var error by remember { mutableStateOf<String?>(null) }

    // Callback for the location request. locating is always cleared, but the result is applied
    // only while awaitingPhoneLocation is set, so a map tap made during the lookup wins over a
    // late answer.
    fun applyDetectedLocation(point: GeoPoint?, detectionError: String?) {
        locating = false
        if (!awaitingPhoneLocation) return
        awaitingPhoneLocation = false
        when {
            point != null && allowed(point) -> {
                selected = point
                mapCenterRequest = point
                error = null
            }
            // Failure messages are checked in order: missing area data first, then a valid point
            // outside the area, then the detector's own error or a generic one.
            serviceArea == null -> error = "تعذر التحقق من نطاق الخدمة حالياً"
            point != null && point.valid -> error = "الخدمة متاحة ضمن محافظة السويداء فقط"
            else -> error = detectionError ?: "تعذر الحصول على موقع دقيق"
        }
    }
    // Returns a function that starts a lookup; its answer comes back through
    // applyDetectedLocation.
    val requestLocation = rememberCurrentLocationRequest(true, 50f, ::applyDetectedLocation)

    fun selectManualPoint(point: GeoPoint) {
        // Clearing this makes any pending phone answer be ignored. A rejected tap keeps the
        // previous selection but sets an error, which disables confirm until a later accepted
        // point clears it.
        awaitingPhoneLocation = false
        if (allowed(point)) {
            selected = point
            error = null
        } else {
            error = if (serviceArea == null)
                "تعذر التحقق من نطاق الخدمة حالياً"
            else
                "الخدمة متاحة ضمن محافظة السويداء فقط"
        }
    }

    // awaitingPhoneLocation must be set before requesting, otherwise applyDetectedLocation would
    // discard the answer.
    fun useCurrentPoint() {
        locating = true
        awaitingPhoneLocation = true
        error = null
        requestLocation()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top
    ) {
        AstraHero(
            if (kind == PointToSelect.PICKUP) "موقع الانطلاق" else "تحديد الوجهة",
            "اضغط على المكان ثم أكّد الاختيار",
            onCancel
        )
        Box(Modifier.fillMaxWidth().weight(1f).background(Color(0xFFE2EDF6))) {
            // The point being chosen is drawn from selected and the other from the parameters, so
            // both pins stay visible.
            NativeMobilityMap(
                pickup = if (kind == PointToSelect.PICKUP) selected else pickup,
                destination = if (kind == PointToSelect.DESTINATION)
                    selected else destination,
                onMapTap = { selectManualPoint(it) },
                centerOnRequest = mapCenterRequest,
                modifier = Modifier.fillMaxSize()
            )
            Surface(
                modifier = Modifier.align(Alignment.TopCenter).padding(12.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White.copy(alpha = .96f),
                shadowElevation = 2.dp
            ) {
                Text(
                    if (isArabic) "حرّك الخريطة للتصفح، واضغط لتثبيت الدبوس" else
                        "Pan the map, then tap to place the pin",
                    Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    color = Ink,
                    fontSize = 12.sp
                )
            }
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                shape = RoundedCornerShape(50.dp),
                color = Color.White,
                shadowElevation = 5.dp
            ) {
                // Disabled while locating is true, which spans from useCurrentPoint until the
                // callback fires.
                IconButton(onClick = { useCurrentPoint() }, enabled = !locating) {
                    Icon(
                        Icons.Rounded.GpsFixed,
                        if (isArabic) "موقعي الحالي" else "Use current location",
                        tint = Blue
                    )
                }
            }
        }
        Card(
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            colors = CardDefaults.cardColors(Color.White)
        ) {
            Column(
                Modifier.fillMaxWidth().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    if (isArabic) "الموقع المحدد" else "Selected location",
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    Icon(Icons.Rounded.Map, null, tint = accent)
                    // While locating, the progress text replaces the selection even if a point is
                    // already selected.
                    Text(
                        if (locating) "جارٍ تحديد موقع دقيق…" else selected?.display() ?: "لم تحدد موقعاً بعد",
                        color = Color(0xFF566C84),
                        fontSize = 14.sp
                    )
                }
                // English text is chosen by matching the stored Arabic message against the
                // R89ServiceArea constants; any message that matches neither shows the
                // phone-location fallback.
                error?.let {
                    Text(
                        if (isArabic) it else when (it) {
                            R89ServiceArea.OUTSIDE_AR -> "The service is available only within As-Suwayda Governorate."
                            R89ServiceArea.UNAVAILABLE_AR -> "The service area cannot be verified right now."
                            else -> "Phone location is unavailable; select a location manually on the map."
                        },
                        color = Color(0xFF9C3D36),
                        fontSize = 12.sp
                    )
                }
                // Enabled when no wanted lookup is pending, no error is shown and the selection
                // passes allowed. A lookup abandoned by a map tap does not block it, because the
                // tap cleared awaitingPhoneLocation. The click rechecks allowed before calling
                // onConfirm.
                Button(
                    onClick = { selected?.takeIf(::allowed)?.let(onConfirm) },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = (!locating || !awaitingPhoneLocation) && error == null && allowed(selected),
                    shape = RoundedCornerShape(17.dp),
                    colors = ButtonDefaults.buttonColors(accent)
                ) {
                    Icon(Icons.Rounded.Check, null)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (isArabic) {
                            if (kind == PointToSelect.PICKUP) "تأكيد الانطلاق" else "تأكيد الوجهة"
                        } else "Confirm location",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
