/*
 * Shows the public fleet as a right-to-left list that can be searched and filtered, either just to
 * browse or, when onChoose is given, to pick one exact vehicle. A lifecycle-bound effect loads the
 * fleet off the main thread each time the screen resumes or the refresh key changes. In choose
 * mode it then verifies each listing one by one before publishing the result. The visible cars,
 * the counts, the selected car and the sorted list are all recomputed from that result and the
 * saved query, chip and selection state on every recomposition. The confirm button hands the
 * chosen listing and the fleet, minus the excluded operator's cars, back to the caller.
 */
package tech.callania.astrasuwayda.superapp

import java.util.Locale
import kotlinx.coroutines.delay
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun fleetSelectionRefreshLoop(
    onChoose: ((PublicFleetListing, PublicFleetResult.Available) -> Unit)?,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    bookingEnabled: androidx.compose.runtime.MutableState<Boolean>,
    resultState: androidx.compose.runtime.MutableState<PublicFleetResult>,
    selectedId: androidx.compose.runtime.MutableState<String?>,
    excludedOperatorId: Long?
) {
    while (true) {
        refreshing.value = true
        bookingEnabled.value = false
        val result = PublicFleetClient.load()
        val enabled = onChoose != null && MobilityCapabilitiesClient.bookingEnabled()
        resultState.value = result
        bookingEnabled.value = enabled
        val cars = (result as? PublicFleetResult.Available)?.cars.orEmpty()
        // Clear the selection once the selected car is gone or no longer selectable.
        if (selectedId.value != null && cars.none {
                it.vehicleId == selectedId.value &&
                    it.canSelectExactVehicle() &&
                    (excludedOperatorId == null || it.driverId != excludedOperatorId.toString())
            }
        ) {
            selectedId.value = null
        }
        refreshing.value = false
        delay(20_000L)
    }
}

/**
 * Browse-only entry: with a null onChoose there are no radio buttons, no confirm bar and no
 * per-car verification.
 */
@Composable
fun PublicFleetDiscoveryScreen(onBack: () -> Unit) = FleetSelectionPage(onBack, null)

/**
 * Choose mode: every listing whose driverId equals the decimal string of excludedOperatorId is
 * hidden, cannot be selected and is left out of the fleet handed to onChoose.
 */
@Composable
fun PublicFleetDiscoveryScreen(
    onBack: () -> Unit,
    onChoose: (PublicFleetListing, PublicFleetResult.Available) -> Unit,
    excludedOperatorId: Long? = null,
) = FleetSelectionPage(onBack, onChoose, excludedOperatorId)

@Composable
private fun FleetSelectionPage(
    onBack: () -> Unit,
    onChoose: ((PublicFleetListing, PublicFleetResult.Available) -> Unit)?,
    excludedOperatorId: Long? = null,
) {
    BackHandler(onBack = onBack)
    var result by remember { mutableStateOf<PublicFleetResult?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on the mode, so switching between browse and choose resets this chip to its default:
    // "available only" when choosing, "all" when browsing.
    var readyOnly by rememberSaveable(onChoose != null) { mutableStateOf(onChoose != null) }
    var vipOnly by rememberSaveable { mutableStateOf(false) }
    // Saved across configuration changes; it may hold an id that is no longer valid, which is why
    // selectedCar re-checks it against the current list.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var refreshKey by remember { mutableIntStateOf(0) }
    // Starts true so the first frame already shows the loading state before the effect has run.
    var isRefreshing by remember { mutableStateOf(true) }
    // Set from the raw loaded list, before verification. It gates the radio buttons, the confirm
    // button and the status pill.
    var exactSelectionAvailable by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Incrementing refreshKey cancels any load in flight and starts a new one. repeatOnLifecycle
    // reruns the block once each time the screen reaches RESUMED and cancels it when the screen
    // drops below that state.
    LaunchedEffect(refreshKey, lifecycleOwner, onChoose != null) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Clearing result first makes the list show its loading state rather than stale cars
            // while the new load runs.
            isRefreshing = true; exactSelectionAvailable = false; result = null
            withContext(Dispatchers.IO) { AstraGoBackend.loadPublicFleet() }.also { loaded ->
                val loadedCars = (loaded as? PublicFleetResult.Available)?.cars.orEmpty()
                exactSelectionAvailable = loadedCars.any(PublicFleetListing::canSelectExactVehicle)
                if (onChoose != null && loaded is PublicFleetResult.Available) {
                    val verifiedCars = loadedCars.map { car ->
                        val approved = withContext(Dispatchers.IO) {
                            // Cars are checked sequentially, so the wait grows with the fleet
                            // size. A null vehicleId skips the call, and the == true turns both
                            // null and false into not approved.
                            car.vehicleId?.let(AstraGoBackend::verifyPublicFleetVehicleSelection)
                        } == true
                        // Overwriting confirmedApproved with the check result means a car that
                        // fails verification also fails canSelectExactVehicle from here on.
                        car.copy(availabilityVerified = true, confirmedApproved = approved)
                    }
                    result = PublicFleetResult.Available(verifiedCars)
                    // An existing selection is kept as it is. Otherwise the first selectable car
                    // not owned by the excluded operator is preselected, or none if there is no
                    // such car.
                    selectedId = selectedId ?: verifiedCars.firstOrNull {
                        it.canSelectExactVehicle() && (excludedOperatorId == null || it.driverId != excludedOperatorId.toString())
                    }?.vehicleId
                } else {
                    result = loaded
                }
                isRefreshing = false
            }
        }
    }
    val cars = (result as? PublicFleetResult.Available)?.cars
    // The comparison is textual: for example, an excludedOperatorId of 42 hides driverId "42" but
    // not "042".
    val visibleCars = cars.orEmpty().filter { excludedOperatorId == null || it.driverId != excludedOperatorId.toString() }
    // Duplicate vehicle ids count once, so two listings that both carry id "17" give a count of 1.
    val directSelections = visibleCars.filter(PublicFleetListing::canSelectExactVehicle).distinctBy { it.vehicleId }
    val directSelectableCount = directSelections.size
    // Counts all visible cars before the query and chip filters, without removing duplicates.
    val checkedAvailableCount = visibleCars.count { it.confirmedApproved && it.confirmedAvailable }
    val selectedCar = visibleCars.firstOrNull { it.vehicleId == selectedId && it.canSelectExactVehicle() }
    // The confirm button needs a finished load, at least one exact-selectable car in that load,
    // and a selection that is still valid.
    val canChoose = onChoose != null && exactSelectionAvailable && !isRefreshing && selectedCar != null
    val normalizedQuery = query.trim()
    // The query is trimmed and matched case-insensitively as a substring of any non-null field
    // among name, model, office, color and year. The VIP chip also matches by substring, ignoring
    // case.
    val filtered = visibleCars.filter { car ->
        (!readyOnly || (car.confirmedApproved && car.confirmedAvailable)) &&
        (!vipOnly || car.classification?.contains("vip", true) == true) &&
        (normalizedQuery.isEmpty() || listOfNotNull(car.displayName, car.vehicleModel, car.office, car.color, car.modelYear)
            .any { it.contains(normalizedQuery, true) })
    }.sortedWith(compareByDescending<PublicFleetListing> { it.canSelectExactVehicle() }
        .thenByDescending { it.confirmedApproved && it.confirmedAvailable }
        .thenByDescending { it.rating ?: -1.0 }.thenBy { it.displayName })

    // Forces a right-to-left layout for the whole page whatever the device locale, which suits the
    // Arabic labels.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
    Column(Modifier.fillMaxSize().background(JourneyCanvas).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Rounded.ChevronRight, "رجوع") }
            Column(Modifier.weight(1f)) { Text(if (onChoose != null) "اختر سيارتك" else "السيارات والسائقون", color = AstraNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold); Text("AstraGo", color = AstraMuted, fontSize = 12.sp) }
            // Setting isRefreshing at once disables the button and shows the spinner before the
            // restarted effect runs, which prevents double taps.
            IconButton(onClick = { isRefreshing = true; exactSelectionAvailable = false; refreshKey++ }, enabled = !isRefreshing) { if (isRefreshing) CircularProgressIndicator(Modifier.size(20.dp), color = AstraBlue, strokeWidth = 2.dp) else Icon(Icons.Rounded.Refresh, "تحديث التوفر", tint = AstraNavy) }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
            // Input is capped at 80 characters; longer pasted text is cut.
            OutlinedTextField(query, { query = it.take(80) }, Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)), singleLine = true, shape = RoundedCornerShape(16.dp), placeholder = { Text("ابحث عن سيارة أو سائق") }, leadingIcon = { Icon(Icons.Rounded.Search, null) })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // These two chips act as a radio pair over readyOnly, while the VIP chip toggles
                // on its own.
                FilterChip(readyOnly, { readyOnly = true }, label = { Text("المتاح") }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color(0xFFE7F0FA), selectedLabelColor = JourneyBlue))
                FilterChip(!readyOnly, { readyOnly = false }, label = { Text("الجميع") }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color(0xFFE7F0FA), selectedLabelColor = JourneyBlue))
                FilterChip(vipOnly, { vipOnly = !vipOnly }, label = { Text("VIP") }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color(0xFFE7F0FA), selectedLabelColor = JourneyBlue))
            }
            // The first matching branch wins. For example, in choose mode after a finished load
            // with selection open and three directly selectable cars, the pill shows the count 3.
            // The auto-assignment message appears only when selection is open, no car is directly
            // selectable and at least one car is approved and available.
            JourneyPill(
                when {
                    isRefreshing -> "جارٍ التحقق من التوفر…"
                    result is PublicFleetResult.NotAvailable -> "تعذر تحميل السيارات. أعد المحاولة."
                    onChoose != null && !exactSelectionAvailable -> "الحجز غير متاح حالياً"
                    onChoose != null && directSelectableCount > 0 -> "$directSelectableCount سيارة متاحة للاختيار المباشر"
                    checkedAvailableCount > 0 && onChoose != null -> "التخصيص التلقائي متاح؛ لم يؤكد الخادم اختيار سيارة بعينها."
                    checkedAvailableCount > 0 -> "$checkedAvailableCount سيارة متاحة الآن"
                    else -> "لا توجد سيارات متاحة حالياً"
                },
                directSelectableCount > 0 && exactSelectionAvailable && !isRefreshing,
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // When nothing matches, the list shows one placeholder item. After loading finishes it
            // offers a show-all button if the available-only chip is on, and a retry button if the
            // load failed.
            if (filtered.isEmpty()) item { Column(Modifier.fillMaxWidth().padding(vertical = 28.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp)) { Icon(Icons.Rounded.DirectionsCar, null, Modifier.size(44.dp), tint = AstraMuted); Text(if (isRefreshing) "جارٍ التحميل" else if (result is PublicFleetResult.NotAvailable) "تعذر الاتصال" else "لا توجد نتائج مطابقة", color = AstraNavy, fontWeight = FontWeight.Bold); if (!isRefreshing) { if (readyOnly) TextButton({ readyOnly = false }) { Text("إظهار الجميع") }; if (result is PublicFleetResult.NotAvailable) TextButton({ isRefreshing = true; refreshKey++ }) { Text("إعادة المحاولة") } } } }
            items(filtered) { car ->
                Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The click handler re-checks the same conditions as enabled, so a tap that
                    // lands during a state change cannot select a car that is not selectable.
                    if (onChoose != null) RadioButton(selected = selectedId == car.vehicleId, onClick = {
                        if (!isRefreshing && exactSelectionAvailable && car.canSelectExactVehicle()) selectedId = car.vehicleId
                    }, enabled = !isRefreshing && exactSelectionAvailable && car.canSelectExactVehicle())
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                        Text(car.vehicleModel ?: "سيارة أجرة", color = AstraNavy, fontWeight = FontWeight.Bold)
                        Text("${car.office ?: "AstraGo"} · ${carClassificationLabel(car.classification)}", color = AstraMuted, fontSize = 12.sp)
                        if (listOfNotNull(car.modelYear, car.color).isNotEmpty()) Text(listOfNotNull(car.modelYear, car.color).joinToString("، "), color = Color(0xFF728096), fontSize = 11.sp)
                        // The status line takes the first matching case. A listing that is
                        // approved but not available shows its payload availabilityStatus with
                        // underscores turned into spaces, so "on_trip" shows as "on trip".
                        Text(when { !car.availabilityVerified -> "جاري التحقق من التوفر"; car.confirmedApproved && car.confirmedAvailable && car.vehicleId.isNullOrBlank() -> "متاحة عبر التخصيص تلقائي"; car.confirmedApproved && car.confirmedAvailable -> "متاحة وجاهزة للاختيار"; car.confirmedApproved -> car.payload["availabilityStatus"]?.replace("_", " ") ?: "غير متاحة حالياً"; else -> "مطابقة بانتظار اعتماد" }, color = if (car.confirmedApproved && car.confirmedAvailable) JourneyGreen else Color(0xFF8A6500), fontSize = 11.sp)
                    }
                    // The ETA is shown only when the payload value parses as an integer above
                    // zero. For example, "0" or "soon" shows nothing, while "7" shows 7 followed
                    // by the minutes mark, with the digit wrapped so it stays left-to-right.
                    car.payload["etaMinutes"]?.toIntOrNull()?.takeIf { it > 0 }?.let { Text("${safeArabicDigits("$it د")}", Modifier.padding(end = 8.dp), color = AstraBlue, fontSize = 12.sp) }
                    RatingStars(car.rating)
                }
            }
        }
        // The confirm bar exists only in choose mode.
        if (onChoose != null) Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            if (selectedCar != null) Text("اختيارك: ${selectedCar.vehicleModel ?: "سيارة أجرة"} · ${selectedCar.displayName}", color = AstraNavy, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // On click, the car is looked up again in the current result using the same checks as
            // selectedCar. onChoose then gets that listing and a new Available holding every car
            // not owned by the excluded operator, in loaded order and ignoring the query and
            // chips.
            Button(onClick = { (result as? PublicFleetResult.Available)?.cars?.firstOrNull { it.vehicleId == selectedId && it.canSelectExactVehicle() && (excludedOperatorId == null || it.driverId != excludedOperatorId.toString()) }?.let { if (!isRefreshing && exactSelectionAvailable && result is PublicFleetResult.Available) onChoose(it, PublicFleetResult.Available((result as PublicFleetResult.Available).cars.filter { car -> excludedOperatorId == null || car.driverId != excludedOperatorId.toString() })) } }, Modifier.fillMaxWidth().height(52.dp), enabled = canChoose, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = AstraNavy)) { Text("تأكيد الاختيار") }
        }
    }
    }
}
// A listing can be picked directly only when it is approved, available, open for exact selection
// and carries a positive numeric vehicle id.
fun PublicFleetListing.canSelectExactVehicle(): Boolean =
    confirmedApproved && confirmedAvailable && exactSelectionAvailable && (vehicleId?.toLongOrNull() ?: 0L) > 0L

/**
 * Only an exact match on VIP, in any letter case, gives the VIP label. For example, "vip" does,
 * while null or "VIP Plus" gets the regular label.
 */
internal fun carClassificationLabel(classification: String?): String =
    if (classification?.uppercase() == "VIP") "VIP" else "عادي"

/** Keeps each run of digits left-to-right inside the Arabic text (bidi isolates). */
private fun safeArabicDigits(text: String): String =
    text.replace(Regex("[0-9]+")) { "\u2066${it.value}\u2069" }

/** A null, zero or negative rating is shown as unrated; Locale.US keeps a dot, e.g. "★ 4.7". */
@Composable
private fun RatingStars(rating: Double?) {
    if (rating != null && rating > 0) Text("★ ${String.format(Locale.US, "%.1f", rating)}", color = Color(0xFFAD7800), fontSize = 12.sp)
    else Text("لم يُقيّم بعد", color = Color(0xFF60778E), fontSize = 11.sp)
}
