/*
 * Builds the Compose widgets of a trip or delivery request form: pickup and drop-off rows, a route
 * summary card, a vehicle chooser with photos, and the review button. Callers pass in all data
 * (points, route result, fleet result, selected vehicle id) and get user actions back through
 * callbacks. The only state kept here is the chooser's expanded flag and each photo's loaded
 * bitmap. VehiclePhoto loads its bitmap from a URL on the IO dispatcher. The chooser rows and the
 * driver portrait both reuse it, so image handling lives in one place.
 */
package tech.callania.astrasuwayda.superapp

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.ceil

/**
 * Shared ink for titles and key values across these widgets.
 */
private val LabelInk = Color(0xFF10264C)
/**
 * Accent colour for icons, refresh and expand controls, and the border of the selected vehicle.
 */
private val Blue = Color(0xFF0864CD)

@Composable
fun PremiumLocationRow(title: String, point: GeoPoint?, isPickup: Boolean, onClick: () -> Unit) {
    // Pickup rows get the green scheme and every other row the blue and red one; isPickup is the
    // only switch.
    val background = if (isPickup) Color(0xFFDCF7EE) else Color(0xFFE4EDFF)
    val iconBackground = if (isPickup) Color(0xFF048F65) else Color(0xFFE63E63)
    // The whole card is the click target and only forwards onClick. Picking a point happens in the
    // caller.
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(20.dp), background, shadowElevation = 4.dp, border = BorderStroke(1.dp, Color.White)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 13.dp), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(39.dp).background(iconBackground, CircleShape), contentAlignment = Alignment.Center) { Icon(Icons.Rounded.LocationOn, null, tint = Color.White, modifier = Modifier.size(24.dp)) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, color = LabelInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // A null point shows a tap-the-map prompt in place of point.display(), cut to one
                // line with an ellipsis.
                Text(point?.display() ?: "اضغط لتحديد الموقع على الخريطة", color = Color(0xFF536477), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The auto-mirrored arrow flips with layout direction, so it points correctly in
            // right-to-left text.
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, "تغيير الموقع", tint = Blue)
        }
    }
}

@Composable fun PremiumSectionLabel(title: String) = Text(title, color = LabelInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)

@Composable fun PremiumRouteStats(route: RoadRoute?, routeState: RoadRouteResult?, hasBoth: Boolean) {
    // Metres become kilometres with one decimal. Locale.US keeps Western digits and a dot
    // separator, so 12345 m gives "12.3 كم". The value is null when the route or its distance is
    // null.
    val distance = route?.distanceMeters?.let { String.format(Locale.US, "%.1f كم", it / 1000.0) }
    // Seconds are rounded up to whole minutes, so 61 s gives ceil(1.017) = 2 minutes and 0 s gives
    // 0.
    val duration = route?.durationSeconds?.let { "${ceil(it / 60.0).toInt()} دقيقة" }
    Surface(shape = RoundedCornerShape(21.dp), color = Color(0xFFE1EEFF), shadowElevation = 5.dp, border = BorderStroke(1.dp, Color.White)) {
        Column(Modifier.fillMaxWidth().background(Brush.horizontalGradient(listOf(Color(0xFFDDF9FF), Color(0xFFE3EEFF)))).padding(horizontal = 15.dp, vertical = 13.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Route, null, tint = Blue, modifier = Modifier.size(24.dp))
                Text("ملخص المسار", Modifier.weight(1f), color = LabelInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
            // Any non-null route shows both figures. If only one field is missing, that cell alone
            // shows the unavailable fallback.
            if (route != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) { Text("المسافة التقريبية", color = Color(0xFF5D7088), fontSize = 11.sp); Text(distance ?: "غير متاحة", color = LabelInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold) }
                    // A 1 dp wide, 42 dp tall empty Surface serves as the vertical divider between
                    // the two figures.
                    Surface(Modifier.size(1.dp, 42.dp), color = Color(0xFFB5CCE9)) {}
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) { Text("الوقت المتوقع", color = Color(0xFF5D7088), fontSize = 11.sp); Text(duration ?: "غير متاح", color = LabelInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold) }
                }
            } else {
                // Without a route, the text depends on the result type: sign-in required and
                // network failure each get their own message. A null or any other result falls
                // back to hasBoth. If both points are set, the card says no estimate will be
                // shown; otherwise it asks for both locations.
                val message = when (routeState) {
                    is RoadRouteResult.SignInRequired -> "سجّل الدخول لعرض مسار الطريق."
                    is RoadRouteResult.NetworkFailure -> "خدمة الطرق غير متاحة حالياً. أعد المحاولة."
                    else -> if (hasBoth) "تعذّر الحصول على مسار موثوق؛ لن نعرض مسافة أو وقتاً تقديرياً غير صحيح." else "حدّد موقعي الانطلاق والوصول لعرض المسار والوقت الفعلي."
                }
                Text(message, color = Color(0xFF566B83), fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
    }
}

@Composable
fun PremiumFleetChooser(tier: TaxiClass, kind: VehiclePreference, result: PublicFleetResult?, selectedVehicleId: String?, onSelected: (PublicFleetListing) -> Unit, onRefresh: () -> Unit, selectionEnabled: Boolean = true) {
    // Starts true, but the LaunchedEffect below sets it to false after the first composition, so
    // the list shows collapsed until the header is tapped.
    var expanded by remember { mutableStateOf(true) }
    // Any result other than Available, including null, yields an empty list.
    val cars = (result as? PublicFleetResult.Available)?.cars.orEmpty()
    // With selection enabled, a car qualifies only if it is confirmed approved, confirmed
    // available, open to exact selection, and has a numeric vehicleId ("42" passes, "abc" or null
    // does not); tier and kind play no part there. With selection disabled,
    // FleetChoicePolicy.eligible filters by tier and kind instead.
    val requestable = if (selectionEnabled) cars.filter { it.confirmedApproved && it.confirmedAvailable && it.exactSelectionAvailable && it.vehicleId?.toLongOrNull() != null } else FleetChoicePolicy.eligible(cars, tier, kind)
    // The selection resolves only within the filtered list. A stale or filtered-out id yields
    // null, so the header falls back to its prompt and shows no photo.
    val selected = requestable.firstOrNull { it.vehicleId == selectedVehicleId }
    // Runs on entry and again whenever tier or kind changes, collapsing the list each time.
    LaunchedEffect(tier, kind) { expanded = false }
    Surface(shape = RoundedCornerShape(19.dp), color = Color.White, shadowElevation = 6.dp, border = BorderStroke(1.dp, Color(0xFF82B6FA))) {
        Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // Tapping anywhere on the header row toggles the list.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(15.dp)).background(Brush.horizontalGradient(listOf(Color(0xFFE8F5FF), Color(0xFFF8F9FF)))).clickable { expanded = !expanded }.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                Icon(Icons.Rounded.DirectionsCar, null, tint = Blue)
                Column(Modifier.weight(1f)) {
                    Text(if (selectionEnabled) "اختر السيارة" else "السيارات المتاحة", color = LabelInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    // A null vehicleModel leaves an empty string after the dash, not a
                    // placeholder.
                    Text(selected?.let { "${it.displayName} — ${it.vehicleModel ?: ""}" } ?: "اختر سيارة متاحة أو اترك التخصيص تلقائياً", color = Color(0xFF516782), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                selected?.let { VehiclePhoto(it.vehicleImageUrl) }
                // Refresh is handed to the caller and does not touch the expanded state.
                IconButton(onRefresh, Modifier.size(36.dp)) { Icon(Icons.Rounded.Refresh, "تحديث السيارات", tint = Blue) }
                Icon(if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, "عرض السيارات", tint = Blue)
            }
            if (expanded) {
                Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Info, null, modifier = Modifier.size(17.dp), tint = Blue)
                    Spacer(Modifier.width(6.dp))
                    Text(if (selectionEnabled) "نعرض السيارات المعتمدة والمتاحة بحسب بيانات الخادم فقط." else "هذه قائمة التوفر فقط. يختار الخادم السائق تلقائياً.", color = Color(0xFF516782), fontSize = 11.sp)
                }
                when {
                    result == null -> Text("جارٍ تحميل السيارات المنشورة...", Modifier.padding(12.dp), color = LabelInk)
                    result is PublicFleetResult.NotAvailable -> Text("تعذّر جلب السيارات من الخادم. أعد المحاولة لاحقاً.", Modifier.padding(12.dp), color = Color(0xFF8A3D3D))
                    requestable.isEmpty() -> Text("لا توجد سيارات مؤكدة التوفر لهذه الفئة حالياً. قد تكون السيارات مسجلة لكن توفرها اللحظي غير مؤكد.", Modifier.padding(12.dp), color = Color(0xFF795C34), fontSize = 12.sp, lineHeight = 18.sp)
                    else -> Column(Modifier.fillMaxWidth().heightIn(max = 264.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // At most the first 35 eligible listings are drawn; the rest are never
                        // shown.
                        requestable.take(35).forEach { listing ->
                            val isSelected = listing.vehicleId == selectedVehicleId
                            // Keyed on onSelected and listing, so the same lambda survives
                            // recompositions. It reports the listing and then collapses the list.
                            val handleSelection = remember(onSelected, listing) {
                                {
                                    onSelected(listing)
                                    expanded = false
                                }
                            }
                            // With selection disabled, the rows cannot be clicked, making the list
                            // display-only.
                            Surface(Modifier.fillMaxWidth().clickable(enabled = selectionEnabled, onClick = handleSelection), RoundedCornerShape(14.dp), color = if (isSelected) Color(0xFFE2F0FF) else Color(0xFFF7FAFF), border = BorderStroke(1.dp, if (isSelected) Blue else Color(0xFFDFE6F2))) {
                                Row(Modifier.fillMaxWidth().padding(9.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    VehiclePhoto(listing.vehicleImageUrl)
                                    Column(Modifier.weight(1f)) {
                                        Text(listing.displayName, color = LabelInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                                        Text(listing.vehicleModel ?: "موديل السيارة غير متوفر", color = Color(0xFF506078), fontSize = 12.sp)
                                        // Joins the non-null colour and year with a class label.
                                        // Classification is upper-cased before comparison, so
                                        // "vip" also gives VIP; null or anything else gives the
                                        // regular label. For example, "White", "2020", "vip"
                                        // becomes "White • 2020 • VIP".
                                        Text(listOfNotNull(listing.color, listing.modelYear, if (listing.classification?.uppercase() == "VIP") "VIP" else "عادي").joinToString(" • "), color = Color(0xFF506078), fontSize = 11.sp)
                                        val rating = listing.rating
                                        // A null, zero or negative rating shows the not-yet-rated
                                        // text; 4.67 shows "★ 4.7" with Locale.US formatting.
                                        if (rating != null && rating > 0) {
                                            Text("★ ${String.format(Locale.US, "%.1f", rating)}", color = Color(0xFFAD7800), fontSize = 11.sp)
                                        } else {
                                            Text("لم يُقيّم بعد", color = Color(0xFF60778E), fontSize = 11.sp)
                                        }
                                    }
                                    // The selected row shows a check icon instead of the driver
                                    // portrait.
                                    if (isSelected) {
                                        Icon(Icons.Rounded.CheckCircle, "السيارة المختارة", tint = Blue)
                                    } else {
                                        VehicleDriverPortrait(listing.driverImageUrl)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Clips to a 32 dp circle. A null URL shows a person icon without any load. Otherwise VehiclePhoto
 * runs in portrait mode, and this circle clips its default box.
 */
@Composable private fun VehicleDriverPortrait(rawUrl: String?) = Box(Modifier.size(32.dp).clip(CircleShape).background(Color(0xFFDDE9FF)), contentAlignment = Alignment.Center) {
    if (rawUrl == null) {
        Icon(Icons.Rounded.Person, "صورة السائق غير منشورة", modifier = Modifier.size(20.dp), tint = Blue)
    } else {
        VehiclePhoto(rawUrl, portrait = true)
    }
}


/**
 * A non-null photoModifier replaces the default size entirely. The default is 85×60 dp, or 112×76
 * dp when large.
 */
@Composable fun VehiclePhoto(rawUrl: String?, large: Boolean = false, portrait: Boolean = false, photoModifier: Modifier? = null) {
    val context = LocalContext.current
    // The state is remembered per rawUrl, so a new URL starts again from null and shows the
    // placeholder until its load finishes.
    val image = remember(rawUrl) { mutableStateOf<Bitmap?>(null) }
    // The effect restarts when the URL changes, which cancels any load still running for the old
    // one. The load runs on the IO dispatcher; a null URL or a null result from loadVehicleBitmap
    // leaves the placeholder.
    LaunchedEffect(rawUrl) { image.value = rawUrl?.let { withContext(Dispatchers.IO) { loadVehicleBitmap(it, context) } } }
    Box((photoModifier ?: Modifier.size(width = if (large) 112.dp else 85.dp, height = if (large) 76.dp else 60.dp)).clip(RoundedCornerShape(13.dp)).background(JourneyCanvas), contentAlignment = Alignment.Center) {
        val bitmap = image.value
        // A loaded bitmap always wins and is cropped to fill the box. Without one, portrait mode
        // shows a person icon, and vehicle mode shows a car icon with a no-photo caption.
        when {
            bitmap != null -> Image(bitmap.asImageBitmap(), if (portrait) "صورة السائق المسجلة" else "صورة السيارة المسجلة", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            portrait -> Icon(Icons.Rounded.Person, "صورة السائق غير متاحة", modifier = Modifier.size(29.dp), tint = Blue)
            else -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Rounded.DirectionsCar, "لا تتوفر صورة للسيارة", modifier = Modifier.size(if (large) 30.dp else 24.dp), tint = JourneyMuted)
                Text("لا توجد صورة", color = JourneyMuted, fontSize = 10.sp, maxLines = 1)
            }
        }
    }
}

/**
 * isTaxi picks both the icon and the label. The 63 dp gradient box is the click target, and the
 * click goes straight to the caller.
 */
@Composable fun PremiumRequestButton(isTaxi: Boolean, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(63.dp).clip(RoundedCornerShape(21.dp)).background(Brush.horizontalGradient(listOf(Color(0xFF07348C), Color(0xFF009EF0)))).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (isTaxi) Icons.Rounded.DirectionsCar else Icons.Rounded.Send, null, tint = Color.White)
            Text(if (isTaxi) "مراجعة طلب الرحلة" else "مراجعة طلب التوصيل", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
