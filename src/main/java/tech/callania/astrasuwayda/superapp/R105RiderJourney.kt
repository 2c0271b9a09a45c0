/*
 * Chooses, for each mobility service, between the operator workspace and the rider booking screen,
 * then runs the rider side. The rider picks pickup and destination and gets a road route. Taxi
 * riders then choose a class and vehicle, while delivery riders fill in the order fields. After
 * that comes review, sending, and a history list with cancel and redispatch actions.
 * AstraMobilityHost shows the workspace only when operator mode is on and one of the account's
 * records matches the service's capability. R105RiderJourney keeps its form in state keyed by the
 * service key. It lets one full-screen layer replace the map and its bottom sheet. Points reach
 * state only through setPoint, which checks the service area.
 */
package tech.callania.astrasuwayda.superapp

import android.app.TimePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import tech.callania.astrasuwayda.AppContainer
import tech.callania.astrasuwayda.AstraSuwaydaApp
import tech.callania.astrasuwayda.r9.R9AuthState
import tech.callania.astrasuwayda.r9.R9ViewModel

/**
 * Aliases, so the rider screen's colours follow the shared journey palette.
 */
internal val RideInk = JourneyInk
internal val RideBlue = JourneyBlue
internal val RideMuted = JourneyMuted

/**
 * The launcher's AstraGo and AstraDelivery: checkRole decides, on entry and on every sign-in, whether
 * the account drives or delivers for this service; everyone else books here.
 */
@Composable
fun AstraMobilityHost(service: AstraService, accountModel: R9ViewModel, onBack: () -> Unit, onAccount: (String) -> Unit) {
    val container = (LocalContext.current.applicationContext as AstraSuwaydaApp).container
    val auth = accountModel.auth.collectAsStateWithLifecycle()
    // roleLookup starts again at Loading when the service changes. operatorMode and
    // passengerChoice survive recreation per service key, and all three are passed to checkRole.
    val roleLookup = remember(service) { mutableStateOf<OperatorAccountLookup>(OperatorAccountLookup.Loading) }
    val operatorMode = rememberSaveable(service.key) { mutableStateOf(false) }
    val passengerChoice = rememberSaveable(service.key) { mutableStateOf(false) }
    // Incrementing this restarts the role check below. The workspace's onReload does exactly that.
    val reloads = remember(service) { mutableStateOf(0) }
    // Reruns when the service changes, when the signed-in identity changes, and on each reload.
    LaunchedEffect(service, auth.value.identity, reloads.value) {
        checkRole(container, service, container.operatorAccountRepository, auth, roleLookup, operatorMode, passengerChoice)
    }
    val loaded = roleLookup.value as? OperatorAccountLookup.Loaded
    // Only the record whose capability matches this service counts. Without one, the rider journey
    // shows even when operator mode is on.
    val ownRecord = loaded?.records?.firstOrNull { it.capability == OperatorRolePolicy.capabilityFor(service.key) }
    if (operatorMode.value && loaded != null && ownRecord != null) {
        // onPassenger records the rider choice and turns operator mode off. The next composition
        // then falls through to the rider journey.
        OperatorWorkspaceScreen(
            service = service,
            record = ownRecord,
            serverDispatchEnabled = loaded.dispatchEnabled,
            onPassenger = { passengerChoice.value = true; operatorMode.value = false },
            onBack = onBack,
            onReload = { reloads.value++ },
            bookingWriteEnabled = loaded.bookingWriteEnabled,
        )
        // Returning here keeps the rider journey from composing under the workspace.
        return
    }
    // ownRecord may be null. When present, its operatorId is passed to the car list as the
    // operator to exclude, and the record goes to the taxi booking submit.
    R105RiderJourney(service, container, auth, operatorMode, ownRecord, onBack, onAccount)
}

/** The messages of the booking checks whose codes have no text elsewhere. */
private fun rideCheckText(code: String): String = when (code) {
    "SELECT_BOTH_LOCATIONS" -> "حدّد نقطة الانطلاق والوجهة."
    "INVALID_COORDINATES" -> "الموقع المحدد غير صالح."
    "PICKUP_EQUALS_DESTINATION" -> "يجب أن تختلف الوجهة عن نقطة الانطلاق."
    "NOTES_TOO_LONG" -> "اختصر الملاحظة إلى 500 حرف."
    "OUTSIDE_SERVICE_AREA" -> R89ServiceArea.OUTSIDE_AR
    "SERVICE_AREA_UNAVAILABLE" -> R89ServiceArea.UNAVAILABLE_AR
    "SCHEDULE_UNAVAILABLE" -> "الرحلات المجدولة غير متاحة حالياً؛ اختر الآن."
    "BOOKING_DISABLED" -> "الحجز غير متاح على الخادم حالياً"
    "ROUTE_NOT_CONFIRMED" -> "انتظر تأكيد المسار قبل المراجعة."
    "SELECT_VEHICLE" -> "اختر سيارة متاحة قبل المراجعة."
    "OWN_VEHICLE_NOT_BOOKABLE" -> "لا يمكنك حجز سيارتك الخاصة."
    "SELECTED_VEHICLE_PICKUP_UNAVAILABLE" -> "السيارة المختارة لم تعد متاحة لنقطة الانطلاق؛ اختر سيارة أخرى."
    "VEHICLE_ELIGIBILITY_CHECK_FAILED" -> "تعذر التحقق من توفر السيارة؛ أعد المحاولة."
    else -> "تحقق من تفاصيل الرحلة ($code)."
}

/**
 * Draws the rider booking flow for one service. Values held with rememberSaveable survive
 * recreation: points, stage, form fields and the booking key. Values held with plain remember are
 * rebuilt and refetched: fleet, route, history results and busy flags. Early returns let the
 * tracking screen, then the map picker, then the car list replace the whole screen, in that order
 * of priority. The search dialog instead sits on top of the main screen.
 */
@Composable
private fun R105RiderJourney(
    service: AstraService,
    container: AppContainer,
    auth: State<R9AuthState>,
    operatorMode: MutableState<Boolean>,
    operatorRecord: OperatorAccountRecord?,
    onBack: () -> Unit,
    onAccount: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // GO is the taxi flow. Every other service uses the delivery fields and the delivery order
    // policy.
    val isTaxi = service == AstraService.GO
    // May be null. In that case setPoint reports SERVICE_AREA_UNAVAILABLE for any refused point,
    // and no route is fetched.
    val area = remember(context) { R89ServiceArea.fromAssets(context) }
    val key = service.key
    // Coordinates are kept as four saveable Doubles and rebuilt into points below. A point exists
    // only when both its halves are set.
    val pickupLat = rememberSaveable(key) { mutableStateOf<Double?>(null) }
    val pickupLon = rememberSaveable(key) { mutableStateOf<Double?>(null) }
    val destLat = rememberSaveable(key) { mutableStateOf<Double?>(null) }
    val destLon = rememberSaveable(key) { mutableStateOf<Double?>(null) }
    val pickup = pickupLat.value?.let { lat -> pickupLon.value?.let { GeoPoint(lat, it) } }
    val destination = destLat.value?.let { lat -> destLon.value?.let { GeoPoint(lat, it) } }
    // tab is "plan" or "history". riderStage starts at "PLAN" and is recomputed by setPoint. The
    // vehicle section shows only at "CHOOSE".
    val tab = rememberSaveable(key) { mutableStateOf("plan") }
    val riderStage = rememberSaveable(key) { mutableStateOf("PLAN") }
    val review = rememberSaveable(key) { mutableStateOf(false) }
    // picker opens the full-screen map picker and searching opens the search dialog, each for the
    // point kind it holds. Null means closed.
    val picker = rememberSaveable(key) { mutableStateOf<PointToSelect?>(null) }
    val searching = rememberSaveable(key) { mutableStateOf<PointToSelect?>(null) }
    val fleetOpen = rememberSaveable(key) { mutableStateOf(false) }
    val fleetChoosing = rememberSaveable(key) { mutableStateOf(false) }
    // Set only by the location button. The location callback ignores fixes while this is false and
    // clears it after using one, so a late fix cannot replace a point chosen another way.
    val gpsMayCommit = remember { mutableStateOf(false) }
    val expanded = rememberSaveable(key) { mutableStateOf(true) }
    val sheetScroll = rememberScrollState()
    val taxiClass = rememberSaveable(key) { mutableStateOf(TaxiClass.STANDARD) }
    val vehiclePreference = rememberSaveable(key) { mutableStateOf(VehiclePreference.ANY) }
    val later = rememberSaveable(key) { mutableStateOf(false) }
    val riderChoiceMade = rememberSaveable(key) { mutableStateOf(false) }
    val selectedCarId = rememberSaveable(key) { mutableStateOf<String?>(null) }
    val validationError = rememberSaveable(key) { mutableStateOf<String?>(null) }
    // Fleet, route, history and busy values use plain remember, so after recreation they are
    // fetched again rather than restored.
    val fleetResult = remember(key) { mutableStateOf<PublicFleetResult?>(null) }
    val verifyingCar = remember { mutableStateOf(false) }
    val serverBookingEnabled = remember(key) { mutableStateOf(true) }
    val deliveryWriteEnabled = remember(key) { mutableStateOf(true) }
    val routeState = remember(key) { mutableStateOf<RoadRouteResult?>(null) }
    // The endpoints the current routeState belongs to. openReview treats the route as confirmed
    // only when these equal the current pickup and destination.
    val routeEndpoints = remember(key) { mutableStateOf<Pair<GeoPoint, GeoPoint>?>(null) }
    val routeLoading = remember(key) { mutableStateOf(false) }
    // A fresh random key is made whenever a review opens. It is handed to the car verification and
    // to both submit functions.
    val bookingKey = rememberSaveable(key) { mutableStateOf(UUID.randomUUID().toString()) }
    val notes = rememberSaveable(key) { mutableStateOf<String?>(null) }
    // While true, the send and close-review buttons are disabled.
    val requestSending = remember(key) { mutableStateOf(false) }
    val requestError = rememberSaveable(key) { mutableStateOf("") }
    val requestUncertain = rememberSaveable(key) { mutableStateOf(false) }
    val historyNotice = rememberSaveable(key) { mutableStateOf("") }
    // When set, the whole screen becomes the live tracking screen for that request id.
    val directTrackingId = rememberSaveable(key) { mutableStateOf<String?>(null) }
    val mobilityLoading = remember(key) { mutableStateOf(false) }
    val mobilityResult = remember(key) { mutableStateOf<MobilityActivityResult?>(null) }
    val mobilityError = remember(key) { mutableStateOf<String?>(null) }
    val priorStates = remember(key) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val actionNotice = remember(key) { mutableStateOf<String?>(null) }
    val actionBusy = remember(key) { mutableStateOf(false) }
    // Bumping this restarts the history effect. Leaving tracking bumps it, and it is passed to the
    // cancel and redispatch helpers.
    val refreshRevision = remember(key) { mutableIntStateOf(0) }
    val deliveryKind = rememberSaveable(key) { mutableStateOf(DeliveryOrderKind.SHOP_PICKUP) }
    val merchantName = rememberSaveable(key) { mutableStateOf("") }
    val merchantPhone = rememberSaveable(key) { mutableStateOf("") }
    val senderName = rememberSaveable(key) { mutableStateOf("") }
    val senderPhone = rememberSaveable(key) { mutableStateOf("") }
    val recipientName = rememberSaveable(key) { mutableStateOf("") }
    val recipientPhone = rememberSaveable(key) { mutableStateOf("") }
    val orderDescription = rememberSaveable(key) { mutableStateOf("") }
    val orderReference = rememberSaveable(key) { mutableStateOf("") }
    // Minutes until a shop order is ready. The time picker sets it to -1 while customReadyAt holds
    // a picked clock time. Choosing a delay clears customReadyAt.
    val readyDelayMin = rememberSaveable(key) { mutableStateOf(0) }
    val customReadyAt = rememberSaveable(key) { mutableStateOf<Long?>(null) }
    val deliveryNotes = rememberSaveable(key) { mutableStateOf("") }
    val signedIn = auth.value.identity != null

    // Writes a point only after the area check passes. A refused point keeps the old coordinates
    // and leaves a check code in validationError. An accepted one clears the error and recomputes
    // the stage from which points are now set.
    fun setPoint(kind: PointToSelect, point: GeoPoint) {
        if (!r89Allows(area, point)) {
            validationError.value = if (area == null) "SERVICE_AREA_UNAVAILABLE" else "OUTSIDE_SERVICE_AREA"
            return
        }
        if (kind == PointToSelect.PICKUP) { pickupLat.value = point.latitude; pickupLon.value = point.longitude }
        else { destLat.value = point.latitude; destLon.value = point.longitude }
        validationError.value = null
        riderStage.value = R110RiderNavigation.afterConfirmedLocation(pickupLat.value != null, destLat.value != null)
    }

    // Fixes that arrive without the button having armed gpsMayCommit are dropped. A used fix
    // becomes the pickup through setPoint. A null fix shows its message as the request error, or
    // an empty one if there is no message.
    val requestPhoneLocation = rememberCurrentLocationRequest(true) { point, message ->
        if (!gpsMayCommit.value) return@rememberCurrentLocationRequest
        gpsMayCommit.value = false
        if (point != null) setPoint(PointToSelect.PICKUP, point) else requestError.value = message.orEmpty()
    }

    // Only shop pickups carry a ready time: the picked clock time if one is set, else now plus the
    // delay. For example, a delay of 20 gives now + 1,200,000 ms. A negative delay counts as 0, so
    // -1 with no custom time means now.
    fun deliveryDraft() = AstraDeliveryDraft(
        deliveryKind.value, pickup, destination, merchantName.value, merchantPhone.value, senderName.value, senderPhone.value,
        recipientName.value, recipientPhone.value, orderDescription.value, orderReference.value,
        if (deliveryKind.value != DeliveryOrderKind.SHOP_PICKUP) null
        else customReadyAt.value ?: (System.currentTimeMillis() + readyDelayMin.value.coerceAtLeast(0) * 60_000L),
        deliveryNotes.value,
    )

    // Delivery orders only need the draft policy to pass. A taxi ride must pass the draft check
    // first, then R105RideChoicePolicy. If the choice policy refuses, the first matching reason
    // below is reported. A passing ride with a numeric car id then launches VerifyCarSelection
    // with that car and the states it may update, review included.
    fun openReview() {
        requestError.value = ""
        if (!isTaxi) {
            val code = AstraDeliveryOrderPolicy.validate(deliveryDraft())
            validationError.value = code
            // Each review opened for delivery gets a new booking key.
            if (code == null) { bookingKey.value = UUID.randomUUID().toString(); review.value = true }
            return
        }
        // Selectable ids come only from an Available fleet result, from cars that allow exact
        // selection and have a vehicle id.
        val exactIds = (fleetResult.value as? PublicFleetResult.Available)?.cars.orEmpty()
            .filter { it.canSelectExactVehicle() }.mapNotNull { it.vehicleId }.toSet()
        // The route must be Available and must belong to exactly the current endpoints. For
        // example, if routeEndpoints still holds an earlier destination, the route is not
        // confirmed.
        val routeConfirmed = pickup != null && destination != null && routeEndpoints.value == (pickup to destination) &&
            routeState.value is RoadRouteResult.Available
        val chosenId = selectedCarId.value?.toLongOrNull()
        validationError.value = MobilityBookingPolicy.validateRide(RideDraft(pickup, destination, taxiClass.value, notes.value.orEmpty(), vehiclePreference.value))
            ?: when {
                R105RideChoicePolicy.mayReview(riderChoiceMade.value, selectedCarId.value, exactIds, serverBookingEnabled.value, later.value, routeConfirmed) -> null
                later.value -> "SCHEDULE_UNAVAILABLE"
                !serverBookingEnabled.value -> "BOOKING_DISABLED"
                !routeConfirmed -> "ROUTE_NOT_CONFIRMED"
                else -> "SELECT_VEHICLE"
            }
        // Stops when any check failed, or when there is no numeric car id or no pickup. For
        // example, a selectedCarId of "abc" gives a null chosenId, so no verification starts.
        if (validationError.value != null || chosenId == null || pickup == null) return
        // Shows a progress bar, and the request button ignores taps until this clears.
        verifyingCar.value = true
        scope.launch {
            VerifyCarSelection(container, chosenId, pickup, pickup, selectedCarId, gpsMayCommit, bookingKey, review,
                riderChoiceMade, validationError, fleetResult, verifyingCar)()
        }
    }

    // Both points are required, otherwise nothing happens. Taxis submit with the chosen car and
    // the operator record, and deliveries submit the draft. requestSending is set before launch
    // and handed to both submit functions.
    fun send() {
        val from = pickup ?: return
        val to = destination ?: return
        requestSending.value = true
        requestError.value = ""
        scope.launch {
            if (isTaxi) submitMobilityBooking(
                container, service, selectedCarId.value?.toLongOrNull(), operatorRecord, from, to, serverBookingEnabled, requestError,
                requestSending, historyNotice, review, tab, directTrackingId, riderChoiceMade, selectedCarId, riderStage,
                validationError, fleetResult, bookingKey, notes, requestUncertain,
            ) else submitMobilityRequest(
                container, service, deliveryDraft(), historyNotice, review, tab, bookingKey, requestUncertain, directTrackingId,
                requestError, requestSending,
            )
        }
    }

    // Runs on first composition and again whenever the signed-in state flips.
    LaunchedEffect(signedIn) {
        loadTaxiTrackingNotice(isTaxi, container, service, operatorMode, auth, requestSending, historyNotice, review, tab, directTrackingId)
    }
    RefreshWhileResumed(lifecycleOwner, operatorMode, fleetOpen, isTaxi, container, serverBookingEnabled, fleetResult, deliveryWriteEnabled)
    // Reruns when the area changes. It receives the current points and their coordinate states.
    LaunchedEffect(area) { clearOutOfAreaPoints(pickup, destination, area, pickupLat, pickupLon, destLat, destLon) }
    // Refetches the route whenever either point or the area changes, but only once an area exists.
    // r89Allows is passed so the helper can test points against the area.
    LaunchedEffect(pickup, destination, area) {
        if (area != null) fetchRouteForEndpoints(pickup, destination, context.applicationContext, routeState, routeEndpoints, routeLoading, area, ::r89Allows)
    }
    val taxiRouteReady = isTaxi && routeState.value is RoadRouteResult.Available
    // Restarts only when the taxi route's availability flips, handing the flag and the sheet's
    // scroll state to SheetScrollToTop.
    LaunchedEffect(taxiRouteReady) { SheetScrollToTop(taxiRouteReady, sheetScroll)() }
    LaunchedEffect(operatorMode.value, tab.value, directTrackingId.value, fleetOpen.value, picker.value) {
        // Any change of mode, tab, tracked request, car list or picker reruns this with those
        // states and the GPS flag.
        gateGpsMayCommit(operatorMode, tab, directTrackingId, fleetOpen, picker, gpsMayCommit)
    }
    // History loads only on the history tab and not while a request is tracked, because tracking
    // replaces the screen.
    val showHistory = tab.value == "history" && directTrackingId.value == null
    // Restarts on entering the tab, on a sign-in change or on a refresh bump. A key change cancels
    // the running loop before the new one starts.
    LaunchedEffect(showHistory, signedIn, refreshRevision.intValue) {
        if (showHistory) mobilityHistoryRefreshLoop(
            signedIn, container.mobilityReadOnlyRepository, service, mobilityLoading, mobilityResult, mobilityError,
            context.applicationContext, priorStates, ::refreshMobilityHistory,
        )
    }

    // Backing out of tracking clears the id and bumps refreshRevision, so the history effect
    // starts again.
    directTrackingId.value?.let { jobId ->
        LiveJobTrackingScreen(jobId, service, onBack = { directTrackingId.value = null; refreshRevision.intValue++ })
        return
    }
    // Confirming a picked point goes through setPoint, so an out-of-area pick is refused there
    // rather than here.
    picker.value?.let { kind ->
        LocationPickerScreen(
            isArabic = true, kind = kind, initial = if (kind == PointToSelect.PICKUP) pickup else destination,
            pickup = pickup, destination = destination,
            onCancel = { picker.value = null },
            onConfirm = { point -> picker.value = null; setPoint(kind, point) },
        )
        return
    }
    // When fleetChoosing is false, the list only browses. When it is true, a chosen car becomes
    // the selection together with its fleet result, and this operator's id is passed as
    // excludedOperatorId.
    if (fleetOpen.value) {
        val close = { fleetOpen.value = false; fleetChoosing.value = false }
        if (fleetChoosing.value) PublicFleetDiscoveryScreen(
            onBack = close,
            onChoose = { car, available ->
                fleetResult.value = available
                selectedCarId.value = car.vehicleId
                riderChoiceMade.value = true
                validationError.value = null
                close()
            },
            excludedOperatorId = operatorRecord?.operatorId,
        ) else PublicFleetDiscoveryScreen(onBack = close)
        return
    }
    // Choosing map selection closes the dialog and opens the picker for the same point kind.
    searching.value?.let { kind ->
        R88PlaceSearchDialog(
            title = if (kind == PointToSelect.PICKUP) "البحث عن نقطة الانطلاق" else "البحث عن الوجهة",
            onDismiss = { searching.value = null },
            onSelected = { point -> searching.value = null; setPoint(kind, point) },
            onMapSelection = { searching.value = null; picker.value = kind },
        )
    }
    // Back closes an open review first, and leaves the screen only when none is open.
    BackHandler { if (review.value) review.value = false else onBack() }

    BoxWithConstraints(Modifier.fillMaxSize().background(JourneyCanvas)) {
        val fraction = R76MapLayoutPolicy.sheetFraction(expanded.value, maxHeight.value)
        // fraction is the sixth positional argument, so it binds to bottomSheetFraction. No
        // onMapTap is given, so a map tap only expands the sheet through onFormRequired.
        NativeMobilityMap(
            pickup = pickup,
            destination = destination,
            onFormRequired = { expanded.value = true },
            focusPoint = destination ?: pickup,
            roadRoute = (routeState.value as? RoadRouteResult.Available)?.route,
            fraction,
            modifier = Modifier.fillMaxSize(),
        )
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(8.dp)
                .background(Color.White.copy(alpha = .94f), RoundedCornerShape(18.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع", tint = RideInk) }
            Column(Modifier.weight(1f)) {
                Text(if (isTaxi) "AstraGo" else "AstraDelivery", color = RideInk, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                Text(R90KWelcomeText.greeting(auth.value.identity?.name), color = RideMuted, fontSize = 11.sp)
            }
            // Opens the car list in browse-only mode.
            if (isTaxi) TextButton({ fleetChoosing.value = false; fleetOpen.value = true },
                content = R105RiderJourneyContents.carDirectoryLabel)
        }
        // The sheet is at least the collapsed height. Its maximum is the larger of the map
        // fraction and, when expanded, 0.62 of the height. For example, an expanded 800 dp screen
        // with fraction 0.5 caps at 496 dp.
        Surface(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .heightIn(min = R76MapLayoutPolicy.SHEET_COLLAPSED_DP.dp, max = (maxHeight.value * maxOf(fraction, if (expanded.value) 0.62f else 0f)).dp),
            RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), Color.White, shadowElevation = 10.dp,
        ) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
                Box(Modifier.fillMaxWidth().height(22.dp).pointerInput(Unit, ExpandDragHandler(expanded)), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(width = 42.dp, height = 5.dp).background(JourneyLine, RoundedCornerShape(3.dp)))
                }
                // The connection gets nested scroll events before the column's own scroll, working
                // with the scroll state and the expanded flag. It is remembered per scroll state.
                Column(
                    Modifier.nestedScroll(remember(sheetScroll) { SheetGestureConnection(sheetScroll, expanded) })
                        .verticalScroll(sheetScroll).padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    R75S13ServiceTabs(isTaxi, tab.value == "history", onPlan = { tab.value = "plan" }, onHistory = { tab.value = "history"; review.value = false })
                    // Order matters: signed out wins over everything, then the history tab, then
                    // review, then the planning form.
                    when {
                        !signedIn -> {
                            JourneyEmpty(if (isTaxi) "سجّل الدخول لطلب رحلة" else "سجّل الدخول لطلب توصيل", "تُربط طلباتك بحسابك لتتابعها من طلباتي.")
                            AstraAction("تسجيل الدخول", { onAccount("login") }, Modifier.fillMaxWidth())
                        }
                        tab.value == "history" -> {
                            MobilityNotificationControl()
                            historyNotice.value.takeIf { it.isNotBlank() }?.let { Text(it, color = RideInk, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                            actionNotice.value?.let { Text(it, color = RideInk, fontSize = 13.sp) }
                            mobilityError.value?.let { Text(it, color = Color(0xFF9C3D36), fontSize = 12.sp) }
                            val items = mobilityResult.value?.items.orEmpty()
                            // The bar shows only before the first result arrives. Later refreshes
                            // keep the old list on screen.
                            if (mobilityLoading.value && mobilityResult.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                            if (mobilityResult.value != null && items.isEmpty()) JourneyEmpty("لا توجد طلبات بعد", "تظهر هنا طلباتك وحالتها من الخادم.")
                            items.forEach { item ->
                                Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), JourneyCanvas) {
                                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text("طلب #${item.id}", color = RideInk, fontWeight = FontWeight.Bold)
                                        Text(mobilityStatusAr(item.status), color = RideBlue, fontSize = 13.sp)
                                        // Locale.US keeps Western digits and a dot as the decimal
                                        // separator. For example, 3.456 shows as 3.5.
                                        item.straightLineKm?.let { Text(String.format(Locale.US, "المسافة المباشرة: %.1f كم", it), color = RideMuted, fontSize = 12.sp) }
                                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            TextButton({ directTrackingId.value = item.id }) { Text("متابعة الطلب") }
                                            val numericId = item.id.toLongOrNull()
                                            // Each action sets actionBusy before launching, which
                                            // disables every cancel and redispatch button in the
                                            // list. The helper receives actionBusy and
                                            // refreshRevision.
                                            if (item.status in cancellableMobilityStates && numericId != null) TextButton({
                                                actionBusy.value = true
                                                scope.launch { cancelMobilityRequest(container.mobilityOperations, numericId, {}, actionNotice, actionBusy, refreshRevision) }
                                            }, enabled = !actionBusy.value) { Text("إلغاء الطلب") }
                                            if (item.status in dispatchableMobilityStates && numericId != null) TextButton({
                                                actionBusy.value = true
                                                scope.launch { dispatchExistingAndReport(container.mobilityOperations, numericId, actionNotice, actionBusy, refreshRevision) }
                                            }, enabled = !actionBusy.value) { Text("البحث مجدداً عن سائق") }
                                        }
                                    }
                                }
                            }
                        }
                        review.value -> {
                            PremiumSectionLabel(if (isTaxi) "مراجعة طلب الرحلة" else "مراجعة طلب التوصيل")
                            // Tapping either location row in review returns to the form.
                            PremiumLocationRow(if (isTaxi) "نقطة الانطلاق" else "مكان الاستلام", pickup, true) { review.value = false }
                            PremiumLocationRow(if (isTaxi) "الوجهة" else "مكان التسليم", destination, false) { review.value = false }
                            if (isTaxi) {
                                (fleetResult.value as? PublicFleetResult.Available)?.cars?.firstOrNull { it.vehicleId == selectedCarId.value }?.let {
                                    Text("السيارة: ${it.displayName} — ${it.vehicleModel ?: ""}", color = RideInk, fontSize = 14.sp)
                                }
                                PremiumRouteStats((routeState.value as? RoadRouteResult.Available)?.route, routeState.value, pickup != null && destination != null)
                                notes.value?.takeIf { it.isNotBlank() }?.let { Text("ملاحظة للسائق: $it", color = RideMuted, fontSize = 12.sp) }
                            } else Text(listOf(orderDescription.value, recipientName.value, recipientPhone.value).joinToString(" • "), color = RideInk, fontSize = 13.sp)
                            requestError.value.takeIf { it.isNotBlank() }?.let { Text(it, color = Color(0xFF9C3D36), fontSize = 12.sp) }
                            // Disabled while sending, so a review cannot start a second send until
                            // the first one resets requestSending.
                            AstraAction(if (requestSending.value) "جارٍ الإرسال…" else "تأكيد وإرسال الطلب", ::send, Modifier.fillMaxWidth(), enabled = !requestSending.value)
                            TextButton({ review.value = false }, enabled = !requestSending.value, content = R105RiderJourneyContents.closeReviewLabel)
                        }
                        else -> {
                            if (!serverBookingEnabled.value || (!isTaxi && !deliveryWriteEnabled.value)) JourneyPill("الحجز غير متاح على الخادم حالياً")
                            // The destination bar opens the destination search dialog, not the map
                            // picker.
                            if (isTaxi) Surface(Modifier.fillMaxWidth().clickable { searching.value = PointToSelect.DESTINATION }, RoundedCornerShape(20.dp), RideBlue) {
                                R105RiderJourneyContents.whereToBar()
                            }
                            PremiumLocationRow(if (isTaxi) "نقطة الانطلاق" else "مكان الاستلام", pickup, true) { picker.value = PointToSelect.PICKUP }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Arms gpsMayCommit before asking for a fix, so only this button
                                // can turn a fix into the pickup.
                                IconButton({ gpsMayCommit.value = true; requestPhoneLocation() }, content = R105RiderJourneyContents.useMyLocationIcon)
                                IconButton({ searching.value = PointToSelect.PICKUP }) { Icon(Icons.Rounded.Search, "البحث عن نقطة الانطلاق", tint = RideInk) }
                                IconButton({ picker.value = PointToSelect.PICKUP }, content = R105RiderJourneyContents.pickupOnMapIcon)
                            }
                            PremiumLocationRow(if (isTaxi) "الوجهة" else "مكان التسليم", destination, false) { picker.value = PointToSelect.DESTINATION }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                IconButton({ searching.value = PointToSelect.DESTINATION }) { Icon(Icons.Rounded.Search, "البحث عن الوجهة", tint = RideInk) }
                                IconButton({ picker.value = PointToSelect.DESTINATION }, content = R105RiderJourneyContents.destinationOnMapIcon)
                            }
                            // Taxi codes get their text from rideCheckText, and delivery codes
                            // from the delivery order policy.
                            validationError.value?.let { Text(if (isTaxi) rideCheckText(it) else AstraDeliveryOrderPolicy.message(it), color = Color(0xFF9C3D36), fontSize = 13.sp) }
                            requestError.value.takeIf { it.isNotBlank() }?.let { Text(it, color = Color(0xFF9C3D36), fontSize = 12.sp) }
                            // The vehicle choice appears only once setPoint has moved the stage to
                            // CHOOSE.
                            if (isTaxi && riderStage.value == "CHOOSE") {
                                PremiumRouteStats((routeState.value as? RoadRouteResult.Available)?.route, routeState.value, pickup != null && destination != null)
                                R75S13ClassSelector(taxiClass.value) { taxiClass.value = it }
                                R75S13VehicleKindSelector(vehiclePreference.value) { vehiclePreference.value = it }
                                // Choosing later makes openReview report SCHEDULE_UNAVAILABLE
                                // unless the choice policy allows review. Both the edit action and
                                // the extra button switch back to now.
                                R75S13ScheduleSelector(true, later.value, "الرحلات المجدولة غير متاحة", onNow = { later.value = false }, onLater = { later.value = true }, onEdit = { later.value = false })
                                if (later.value) TextButton({ later.value = false }, content = R105RiderJourneyContents.backToNowLabel)
                                PremiumFleetChooser(
                                    taxiClass.value, vehiclePreference.value, fleetResult.value, selectedCarId.value,
                                    onSelected = { selectedCarId.value = it.vehicleId; riderChoiceMade.value = true; validationError.value = null },
                                    onRefresh = { scope.launch { FleetResultLoader(fleetResult)() } },
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    IconButton({ scope.launch { FleetResultLoader(fleetResult)() } }, content = R105RiderJourneyContents.refreshCarsIcon)
                                    TextButton({ fleetChoosing.value = true; fleetOpen.value = true }) { Text("اختيار من قائمة السيارات") }
                                }
                                // Notes are cut to their first 500 characters as they are typed.
                                OutlinedTextField(notes.value.orEmpty(), { notes.value = it.take(500) }, Modifier.fillMaxWidth(),
                                    label = R105RiderJourneyContents.driverNoteLabel, minLines = 2, maxLines = 3)
                                if (verifyingCar.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                                // Taps are ignored while a car verification is running.
                                PremiumRequestButton(true) { if (!verifyingCar.value) openReview() }
                            }
                            if (!isTaxi) {
                                AstraDeliveryOrderFields(
                                    deliveryKind.value, { deliveryKind.value = it },
                                    merchantName.value, { merchantName.value = it }, merchantPhone.value, { merchantPhone.value = it },
                                    senderName.value, { senderName.value = it }, senderPhone.value, { senderPhone.value = it },
                                    recipientName.value, { recipientName.value = it }, recipientPhone.value, { recipientPhone.value = it },
                                    orderDescription.value, { orderDescription.value = it }, orderReference.value, { orderReference.value = it },
                                    readyDelayMin.value, { readyDelayMin.value = it; customReadyAt.value = null },
                                    customReadyAt.value?.let { String.format(Locale.US, "الساعة %1\$tH:%1\$tM", it) } ?: "وقت آخر",
                                    {
                                        // now is taken when the dialog opens, and a picked time
                                        // earlier than it moves to the next day. For example, at
                                        // 22:00 picking 07:30 gives 07:30 tomorrow. Seconds are
                                        // zeroed, and -1 marks the custom time as in use.
                                        val now = Calendar.getInstance()
                                        TimePickerDialog(context, { _, hour, minute ->
                                            val at = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0) }
                                            if (at.before(now)) at.add(Calendar.DAY_OF_MONTH, 1)
                                            customReadyAt.value = at.timeInMillis
                                            readyDelayMin.value = -1
                                        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
                                    },
                                    deliveryNotes.value, { deliveryNotes.value = it },
                                )
                                // The same review opener is used here. For a delivery service it
                                // runs only the draft policy before opening review.
                                PremiumRequestButton(false, ::openReview)
                            }
                        }
                    }
                }
            }
        }
    }
}
