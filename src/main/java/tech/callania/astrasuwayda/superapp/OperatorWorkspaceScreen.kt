/*
 * Builds the work screen for taxi drivers and delivery couriers. OperatorWorkspaceScreen holds the
 * per-operator state and loads offers and active jobs while the screen is resumed. It works out
 * where the route starts and ends, fetches a road route between those points, and hands everything
 * down through operatorWorkspaceContent and operatorWorkspaceBoxContent to the map, the status
 * row, and either the idle start card or the tabbed panel. Shared state travels as MutableState
 * objects, so child composables write straight back into the screen's state, often under their own
 * parameter names. A trip status change passes through a confirm dialog and a transition call, and
 * afterwards the refresh version is bumped so the lists reload; going online checks location
 * access and may wait for a GPS fix before the presence service is started.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context
import android.location.LocationManager
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SpaceDashboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.callania.astrasuwayda.AstraSuwaydaApp

/**
 * Workspace palette: the first three colours are internal so the rest of the module can use them,
 * the others stay private to this file.
 */
internal val OperatorInk = Color(0xFF11243A)
internal val OperatorMuted = Color(0xFF607187)
internal val OperatorBlue = Color(0xFF1769E8)
private val OperatorCanvas = Color(0xFFF4F7FC)
private val OperatorDivider = Color(0xFFE7EBF0)
private val OperatorAmber = Color(0xFF92621D)

/**
 * Root composable of the operator workspace. It keeps every piece of screen state, runs the
 * loading and routing effects, and passes the states themselves, not copies, down the tree.
 * Callers supply the account record, the service (GO means taxi, anything else delivery) and
 * whether the server allows dispatch. bookingWriteEnabled is three-valued, and only an explicit
 * false counts as writes being switched off.
 */
@Composable
fun OperatorWorkspaceScreen(
    service: AstraService,
    record: OperatorAccountRecord,
    serverDispatchEnabled: Boolean,
    onPassenger: () -> Unit,
    onBack: () -> Unit,
    onReload: () -> Unit,
    bookingWriteEnabled: Boolean? = null,
) {
    val isGo = service == AstraService.GO
    val title = if (isGo) "AstraGo" else "AstraDelivery"
    // Not only a label: this value becomes the header subtitle through the subtitle parameter.
    val unit = if (isGo) "السائق" else "المندوب"
    // The tab is saved by enum name so it survives recreation, and keying on service and operator
    // resets it to HOME when either changes.
    val tabName = rememberSaveable(service.key, record.operatorId) { mutableStateOf(OperatorTab.HOME.name) }
    // Children write raw strings such as "REQUESTS" or "HOME" into tabName, so those strings must
    // match OperatorTab names exactly; a name that matches nothing falls back to HOME instead of
    // failing.
    val tab = OperatorTab.entries.find { it.name == tabName.value } ?: OperatorTab.HOME
    // These three tabs hide the map and stretch the sheet to full height.
    val secondaryTabSelected = tab == OperatorTab.HISTORY || tab == OperatorTab.EARNINGS || tab == OperatorTab.PROFILE
    // This flag is passed down as the panel's expanded state (panelExpanded, menuOpen, sheetOpen,
    // showActiveJob), so false means the sheet is collapsed. It also feeds idleHome, and the
    // loader resets it to false when a new offer arrives.
    val passengerSwitchConfirmed = rememberSaveable(service.key, record.operatorId) { mutableStateOf(false) }
    val mapStyleName = rememberSaveable(service.key, record.operatorId) { mutableStateOf("bright") }
    // locateMe bumps followTick and turns mapFollowMode on. While follow mode is on, the map
    // receives the current location as centerOnRequest.
    val followTick = remember { mutableIntStateOf(0) }
    val mapFollowMode = remember { mutableStateOf(true) }
    val context = LocalContext.current
    // The unchecked cast assumes the application class is AstraSuwaydaApp; any other application
    // class would throw ClassCastException here.
    val container = (context.applicationContext as AstraSuwaydaApp).container
    val mobilityOperations = container.mobilityOperations
    val scope = rememberCoroutineScope()
    // Per-operator workspace state, reset when the operator or the service changes.
    val pendingOffers = remember(record.operatorId, service) { mutableStateOf(emptyList<R79DriverOffer>()) }
    val offersTransportError = remember(record.operatorId, service) { mutableStateOf<String?>(null) }
    val offersRefreshing = remember(record.operatorId, service) { mutableStateOf(false) }
    val offersRefreshVersion = remember(record.operatorId, service) { mutableIntStateOf(0) }
    val activeJobCount = remember(record.operatorId, service) { mutableStateOf<Int?>(null) }
    val activeJobs = remember(record.operatorId, service) { mutableStateOf(emptyList<R96ActiveJob>()) }
    val activeJobError = remember(record.operatorId, service) { mutableStateOf<String?>(null) }
    val activeJobRefreshing = remember(record.operatorId, service) { mutableStateOf(false) }
    // Job id and target status waiting for confirmation. While it is non-null the status dialog
    // below is shown.
    val statusAction = remember(record.operatorId, service) { mutableStateOf<Pair<Long, String>?>(null) }
    // The two seen-id sets only ever grow. The loader compares each fetch against them to spot
    // offers or jobs it has not shown before.
    val seenOfferIds = remember(record.operatorId, service) { mutableStateOf(emptySet<Long>()) }
    val seenJobIds = remember(record.operatorId, service) { mutableStateOf(emptySet<Long>()) }
    // The offer currently previewed on the map. It takes priority over the tapped destination when
    // the route is chosen.
    val offerToAccept = remember(record.operatorId, service) { mutableStateOf<R79DriverOffer?>(null) }
    // realRouteDropoff comes from map taps when nothing is assigned. realRoutePickup holds either
    // a manual start point or an offer's pickup.
    val realRouteDropoff = remember(record.operatorId, service) { mutableStateOf<GeoPoint?>(null) }
    val realRoutePickup = remember(record.operatorId, service) { mutableStateOf<GeoPoint?>(null) }
    val pickingManualOrigin = remember(record.operatorId, service) { mutableStateOf(false) }
    val manualOriginActive = remember(record.operatorId, service) { mutableStateOf(false) }
    // Holds "TO_PICKUP" or "TRIP" and decides whether an offer preview routes to the pickup or
    // from the pickup to the destination.
    val driverJourneyPhase = remember(record.operatorId, service) { mutableStateOf("TO_PICKUP") }
    val roadRoute = remember(record.operatorId, service) { mutableStateOf<RoadRoute?>(null) }
    val roadLoading = remember(record.operatorId, service) { mutableStateOf(false) }
    val navigationNotice = remember(record.operatorId, service) { mutableStateOf<String?>(null) }
    BackHandler {
        // The screen hands over driverJourneyPhase as handleBack's hint and the panel flag as its
        // menuOpen. For example, a back press while previewing an offer in phase TRIP clears the
        // offer, resets the phase and collapses the panel; a later press on a collapsed HOME tab
        // leaves through onBack.
        handleBack(onBack, offerToAccept, driverJourneyPhase, passengerSwitchConfirmed, tabName)
    }
    val presenceContext = remember(record.operatorId, service) { mutableStateMapOf<String, Any>() }
    val claimHashState = remember { mutableStateOf<String?>(null) }
    // Receives offer-action messages and, through confirmPendingAction, status-update failures;
    // the requests tab shows it below the offers.
    val actionMessage = remember { mutableStateOf<String?>(null) }
    // Serves as the pending-tracking-start flag for startTracking and onLocationResult. It is true
    // while a start is waiting for a location fix.
    val receiptState = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Loaded once per context and passed to onLocationResult as the area. A null area makes the
    // start fail with the "cannot check the service area" message.
    val areaPolicy = remember(context) { R89ServiceArea.fromAssets(context) }
    // Presence status comes from one app-wide holder, not from this operator, which is why the
    // next lines check which operator and capability it belongs to.
    val presenceState by OperatorPresenceStateHolder.status.collectAsState()
    val capability = if (isGo) "TAXI" else "DELIVERY"
    // Example: presence running for operator 7 as TAXI, while this screen shows operator 7 for
    // delivery. The capability differs, so the screen counts as offline and shows its default
    // notice.
    val isPresenceForThisOperator = presenceState.operatorId != null && presenceState.operatorId == record.operatorId && presenceState.capability == capability
    // The levels build on each other: online means the presence service is running for this
    // operator, verified also needs confirmedOnline, and starting is the in-between state that
    // disables the toggles.
    val isOnline = isPresenceForThisOperator && presenceState.running
    val isPresenceVerified = isOnline && presenceState.confirmedOnline
    val isPresenceStarting = isOnline && presenceState.starting
    val presenceNotice = if (isPresenceForThisOperator) presenceState.notice else "اضغط ابدأ للعمل، وسيستمر GPS عند تصغير التطبيق."
    val lastLiveCurrentLocation = remember { mutableStateOf<GeoPoint?>(null) }
    // Prefers the presence service's last point and falls back to the last fix this screen
    // requested itself, so the map has a position even before presence is verified.
    val rtCurrentLocation = if (isPresenceForThisOperator) (presenceState.lastPoint ?: lastLiveCurrentLocation.value) else lastLiveCurrentLocation.value
    // Only a verified presence supplies this point. With an active job and unverified presence the
    // route origin is null, and the route effect asks the user to press the my-location button.
    val location = if (isPresenceVerified) presenceState.lastPoint else null
    // Bumping offersRefreshVersion restarts this effect and reloads the data. repeatOnLifecycle
    // runs the block again on every resume and cancels it on pause, so it loads on every resume
    // and then polls while the screen stays resumed.
    LaunchedEffect(offersRefreshVersion.intValue, record.operatorId, service, lifecycleOwner) {
        // Offers and active jobs are only loaded while the screen is resumed.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The refreshing flag covers only the offers fetch. The refresh button is disabled
            // while it is true and re-enabled before the jobs are fetched.
            offersRefreshing.value = true
            // The call is filtered to this service's kind, so a driver never sees delivery offers
            // and a courier never sees ride offers.
            mobilityOperations.driverOffers(isGo)
                .onSuccess { offers ->
                    if (offers.any { it.offerId !in seenOfferIds.value }) {
                        tabName.value = OperatorTab.HOME.name
                        passengerSwitchConfirmed.value = false
                    }
                    // The set is merged, not replaced, so an offer that disappears and comes back
                    // does not count as new again.
                    seenOfferIds.value = seenOfferIds.value + offers.map { it.offerId }
                    pendingOffers.value = offers
                    // The preview is dropped once its offer leaves the list. When nothing is
                    // previewed, the check is true and only sets null again.
                    if (offers.none { it.offerId == offerToAccept.value?.offerId }) {
                        offerToAccept.value = null
                    }
                    offersTransportError.value = null
                }
                .onFailure { offersTransportError.value = it.message }
            offersRefreshing.value = false
            // Jobs are fetched after offers in the same pass, and a failed offers call does not
            // stop this one.
            mobilityOperations.activeJobs(isGo)
                .onSuccess { jobs ->
                    if (jobs.any { it.jobId !in seenJobIds.value }) {
                        manualOriginActive.value = false
                        pickingManualOrigin.value = false
                    }
                    seenJobIds.value = seenJobIds.value + jobs.map { it.jobId }
                    activeJobs.value = jobs
                    activeJobCount.value = jobs.size
                    activeJobError.value = null
                }
                .onFailure { activeJobError.value = it.message }
            // The first reload happens 4 seconds after this load, inside pollOperatorWorkspace,
            // which receives the same states the block above writes.
            delay(4_000L)
            pollOperatorWorkspace(
                mobilityOperations, offersRefreshing, isGo, seenOfferIds, tabName, passengerSwitchConfirmed,
                context.applicationContext, service, offerToAccept, pendingOffers, offersTransportError, seenJobIds,
                manualOriginActive, pickingManualOrigin, activeJobs, activeJobCount, activeJobError,
            )
        }
    }
    // The destructured pair gives the job id and the target status. Confirming hands them to
    // confirmPendingAction together with actionMessage for errors and the refresh version for
    // reloading; dismissing only clears the pair.
    statusAction.value?.let { (bookingId, status) ->
        AlertDialog(
            onDismissRequest = { statusAction.value = null },
            confirmButton = {
                Button(onClick = {
                    confirmPendingAction(
                        scope, statusAction, activeJobRefreshing, mobilityOperations, bookingId, status,
                        context, service, actionMessage, offersRefreshVersion,
                    )
                }) { Text("تأكيد") }
            },
            dismissButton = {
                TextButton(onClick = { statusAction.value = null }) { Text("إلغاء") }
            },
            title = { Text("تحديث الحالة") },
            text = { Text(mobilityStatusAr(status)) },
        )
    }
    // Only the first job drives the map and the quick action. A pending job error hides it, even
    // though the list keeps its last value.
    val activeJob = activeJobs.value.firstOrNull()?.takeIf { activeJobError.value == null }
    // These statuses mean the passenger or parcel is already aboard. Example: a ride in
    // PASSENGER_ONBOARD routes to the destination, while a delivery in AT_PICKUP still routes to
    // the pickup.
    val passengerOnBoard = activeJob?.status in setOf("PASSENGER_ONBOARD", "PICKED_UP", "IN_TRANSIT", "AT_DROPOFF")
    // The first matching case wins: an active job starts from the verified location, an offer in
    // phase TRIP starts from its pickup, a manual start point is used next, and otherwise the live
    // location.
    val routeOrigin = when {
        activeJob != null -> location
        offerToAccept.value != null && driverJourneyPhase.value == "TRIP" -> offerToAccept.value?.pickup
        manualOriginActive.value && realRoutePickup.value != null -> realRoutePickup.value
        else -> rtCurrentLocation
    }
    // Example: with no job, an offer previewed in phase TO_PICKUP goes to its pickup, so the
    // preview runs from the driver's position to the customer. With no job and no offer, the
    // map-tapped point is the destination.
    val routeDestination = when {
        activeJob != null -> if (passengerOnBoard) activeJob.destination else activeJob.pickup
        offerToAccept.value != null ->
            if (driverJourneyPhase.value == "TRIP") offerToAccept.value?.destination else offerToAccept.value?.pickup
        else -> realRouteDropoff.value
    }
    // Any change of end points, offer or phase restarts this effect. The three resets below clear
    // the old route first, so a stale line never stays on the map.
    LaunchedEffect(routeOrigin, routeDestination, offerToAccept.value?.offerId, driverJourneyPhase.value) {
        roadRoute.value = null
        roadLoading.value = false
        navigationNotice.value = null
        // A destination without a start cannot be routed. The notice asks for a location fix
        // instead of failing silently.
        if (routeDestination != null && routeOrigin == null) {
            navigationNotice.value = "اضغط زر موقعي أولاً لحساب المسار من موقع السائق الحقيقي"
            return@LaunchedEffect
        }
        // Invalid points and identical start and end points give no route and no notice.
        if (routeOrigin == null || !routeOrigin.valid) return@LaunchedEffect
        if (routeDestination == null || !routeDestination.valid || routeOrigin == routeDestination) return@LaunchedEffect
        roadLoading.value = true
        try {
            // The four named results get their own notices, and any other result type gets the
            // generic one.
            when (val result = RoadRouteClient.fetch(context, routeOrigin, routeDestination)) {
                is RoadRouteResult.Available -> roadRoute.value = result.route
                is RoadRouteResult.SignInRequired -> navigationNotice.value = "سجّل الدخول لحساب مسار الطريق"
                is RoadRouteResult.NetworkFailure -> navigationNotice.value = "تعذر الاتصال بخدمة المسارات"
                is RoadRouteResult.Unavailable -> navigationNotice.value = "مسار الطريق غير متاح لهذه النقاط"
                else -> navigationNotice.value = "استجابة المسار غير متاحة حالياً"
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restarted effect stops cleanly and is not reported as
            // a routing failure.
            throw e
        } catch (e: Exception) {
            // Any other exception from the fetch becomes a notice instead of crashing the
            // composition.
            navigationNotice.value = "تعذر حساب الطريق، حاول تحديث الموقع أو الوجهة"
        } finally {
            // Runs on every outcome, cancellation included, so the loading text never sticks.
            roadLoading.value = false
        }
    }
    // Not keyed on the operator, so it keeps its value across an operator or service change.
    // onLocationResult clears it on a valid fix.
    val locationRequestError = remember { mutableStateOf<String?>(null) }
    // Logs once per operator and service key pair, not on every recomposition.
    LaunchedEffect(record.operatorId, service) {
        Log.i("AstraDriverWorkspace", "R91R93_OPERATOR_WORKSPACE_RENDERED service=" + service.key)
    }
    // Holds the start error text. startTracking and onLocationResult receive it as startError, and
    // the idle card and the panel show it.
    val pendingPresenceStart = remember { mutableStateOf<String?>(null) }
    // Fix results come back here. onLocationResult gets the screen's last location, the
    // manual-origin flags as locating and pickingOnMap, receiptState as the pending start flag and
    // navigationNotice as the note.
    val requestCurrentLocation = rememberCurrentLocationRequest(true) { point, message ->
        onLocationResult(
            areaPolicy, lifecycleOwner, context, record, capability, locationRequestError,
            lastLiveCurrentLocation, manualOriginActive, pickingManualOrigin, pendingPresenceStart,
            receiptState, navigationNotice, point, message,
        )
    }
    // Trace: startWork while offline and resumed. Without location access it sets receiptState and
    // requests a fix; the fix arrives at onLocationResult, which starts presence only inside the
    // service area.
    val startWork = {
        startTracking(
            isOnline, lifecycleOwner, context, record, capability, requestCurrentLocation,
            pendingPresenceStart, receiptState,
        )
    }
    // Stopping only asks the presence service to stop; isOnline then turns false when the shared
    // status updates.
    val stopWork = {
        if (isOnline) {
            OperatorPresenceService.requestStop(context)
        }
    }
    // humanState is used as the vehicle fallback in the status row and as the account label in the
    // panel and the profile.
    val humanState = OperatorRolePolicy.humanState(record.fleetState, record.qa)
    // The first matching case wins. Example: a QA account that is also VERIFIED gets the
    // test-account notice, and a verified account with bookingWriteEnabled null passes the third
    // check.
    val readinessNotice = when {
        record.qa -> "حساب اختباري — ممنوع إرسال أو استقبال طلبات فعلية"
        record.fleetState != "VERIFIED" -> "يجب استكمال مراجعة السائق أو المندوب قبل التشغيل"
        bookingWriteEnabled == false -> "الحجز متوقف على الخادم حالياً؛ يمكن اختبار تحديث الموقع دون استقبال طلبات."
        !serverDispatchEnabled -> "لم يؤكد الخادم صلاحية استقبال الطلبات لهذا الحساب حالياً."
        else -> "استقبال الطلبات متاح وفق شروط الخادم وتحديث الموقع."
    }
    // The home tab is idle when nothing is open, assigned or offered.
    val idleHome = tab == OperatorTab.HOME && !passengerSwitchConfirmed.value && activeJob == null &&
        pendingOffers.value.isEmpty() && offerToAccept.value == null

    // The whole workspace is forced into right-to-left layout, whatever the device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // The call is positional: passengerSwitchConfirmed arrives as panelExpanded, unit as
        // subtitle, location as verifiedLocation and pendingPresenceStart as startError.
        operatorWorkspaceContent(
            onBack, onPassenger, onReload, isGo, title, unit, secondaryTabSelected, activeJob, routeOrigin,
            routeDestination, idleHome, offerToAccept, pickingManualOrigin, realRoutePickup, manualOriginActive,
            navigationNotice, realRouteDropoff, tabName, passengerSwitchConfirmed, location, tab, mapStyleName,
            roadRoute, locationRequestError, followTick, mapFollowMode, pendingOffers, driverJourneyPhase,
            isPresenceVerified, bookingWriteEnabled, serverDispatchEnabled, record, humanState,
            offersTransportError, isOnline, requestCurrentLocation, isPresenceStarting, stopWork, startWork,
            activeJobError, pendingPresenceStart, statusAction, activeJobRefreshing, presenceNotice,
            readinessNotice, mobilityOperations, passengerOnBoard, roadLoading, activeJobCount,
            offersRefreshVersion, offersRefreshing, activeJobs, presenceContext, scope, rtCurrentLocation,
            claimHashState, actionMessage,
        )
    }
}

/** A mobility call that failed; its message names the step with the server's status and code. */
private class MobilityCallFailure(message: String) : Exception(message)

// The workspace reads the mobility calls as Kotlin results. The status and code stay in the
// failure's message, which the screen shows and checks ("403", "PILOT").
private fun <T> R79Result<T>.asResult(step: String): Result<T> = when (this) {
    is R79Result.Ok -> Result.success(value)
    is R79Result.Error -> Result.failure(MobilityCallFailure("$step ($httpStatus $code)"))
}

/**
 * These strings are the same values as the capability the screen compares against the presence
 * status.
 */
private fun kindOf(isGo: Boolean) = if (isGo) "TAXI" else "DELIVERY"

// The offers and active jobs of the workspace's kind: taxi rides for AstraGo, deliveries otherwise.
private suspend fun R79MobilityOperations.driverOffers(isGo: Boolean): Result<List<R79DriverOffer>> =
    getOffers().asResult("تعذر تحديث العروض").map { offers -> offers.filter { it.kind == kindOf(isGo) } }

/**
 * Like driverOffers, the jobs are filtered to this service's kind, and a failure message carries
 * its own step text.
 */
private suspend fun R79MobilityOperations.activeJobs(isGo: Boolean): Result<List<R96ActiveJob>> =
    getActiveJobDetails().asResult("تعذر تحديث الرحلات الجارية").map { jobs -> jobs.filter { it.kind == kindOf(isGo) } }

/**
 * The string result is only a success marker for confirmPendingAction, which reloads instead of
 * reading it.
 */
private suspend fun R79MobilityOperations.updateTripStatus(tripId: Long, status: String): Result<String> =
    transitionJob(tripId, status).asResult("لم يتأكد تحديث الحالة")

/**
 * Example: a failed ride call with message M gives the ride prefix followed by M; a null message
 * falls back to the generic failure text.
 */
private fun Context.apiError(error: Throwable, service: AstraService): String =
    (if (service == AstraService.GO) "الرحلة: " else "التوصيل: ") + (error.message ?: "تعذر إتمام الطلب")

/**
 * These one-line accessors only read or write a state's value. Their names follow the parameters
 * of their callers, not the screen's own state names.
 */
private fun getScreen(state: MutableState<String>): String = state.value

private fun getMenuOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSearchQuery(state: MutableState<String>): String = state.value

private fun getSelectedOfferIndex(state: MutableIntState): Int = state.intValue

private fun getLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getJobOffers(state: MutableState<List<R79DriverOffer>>): List<R79DriverOffer> = state.value

private fun getOffersMessage(state: MutableState<String>): String = state.value

private fun getRefreshingOffers(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshingOffers(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getJobsRefreshKey(state: MutableIntState): Int = state.intValue

private fun getSelectedJobId(state: MutableState<Int?>): Int? = state.value

private fun getActiveJobs(state: MutableState<List<R96ActiveJob>>): List<R96ActiveJob> = state.value

private fun getJobsMessage(state: MutableState<String>): String = state.value

private fun getRefreshingJobs(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshingJobs(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPendingAction(state: MutableState<Pair<Long, String>?>): Pair<Long, String>? = state.value

internal fun getAcceptedJobIds(state: MutableState<Set<Long>>): Set<Long> = state.value

internal fun getDeclinedJobIds(state: MutableState<Set<Long>>): Set<Long> = state.value

internal fun getSelectedOffer(state: MutableState<R79DriverOffer?>): R79DriverOffer? = state.value

private fun getPickupPoint(state: MutableState<GeoPoint?>): GeoPoint? = state.value

private fun getDropoffPoint(state: MutableState<GeoPoint?>): GeoPoint? = state.value

private fun getPickingOnMap(state: MutableState<Boolean>): Boolean = state.value

internal fun setPickingOnMap(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLocating(state: MutableState<Boolean>): Boolean = state.value

internal fun setLocating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHint(state: MutableState<String>): String = state.value

private fun getRoute(state: MutableState<RoadRoute?>): RoadRoute? = state.value

private fun getLocationAllowed(state: MutableState<Boolean>): Boolean = state.value

private fun setLocationAllowed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getNote(state: MutableState<String>): String = state.value

private fun setSelectedOffer(state: MutableState<R79DriverOffer?>, value: R79DriverOffer?) {
    state.value = value
}

private fun setHint(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScreen(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPendingAction(state: MutableState<Pair<Long, String>?>, value: Pair<Long, String>?) {
    state.value = value
}

private fun setPoint(state: MutableState<GeoPoint?>, value: GeoPoint?) {
    state.value = value
}

private fun setStartError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setNote(state: MutableState<String?>, value: String?) {
    state.value = value
}

// Back press: close the selected offer first, then return to the home screen,
// then close the menu, and only then leave the workspace.
private fun handleBack(
    onExit: () -> Unit,
    selectedOffer: MutableState<R79DriverOffer?>,
    hint: MutableState<String>,
    menuOpen: MutableState<Boolean>,
    screen: MutableState<String>,
) {
    // A previewed offer is closed first, before any tab or panel change.
    if (getSelectedOffer(selectedOffer) != null) {
        setSelectedOffer(selectedOffer, null)
        // The phase goes back to TO_PICKUP, so the next preview starts at the customer's pickup.
        setHint(hint, "TO_PICKUP")
        setMenuOpen(menuOpen, false)
    } else if (getScreen(screen) != "HOME") {
        setScreen(screen, "HOME")
        setMenuOpen(menuOpen, false)
    } else if (getMenuOpen(menuOpen)) {
        setMenuOpen(menuOpen, false)
    } else {
        // Reached only when there is no preview, the tab is HOME and the panel is collapsed.
        onExit()
    }
}

private fun getTripId(state: MutableState<Long?>): Long? = state.value

private fun getTripStatus(state: MutableState<String>): String = state.value

private fun getPendingTrackingStart(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingTrackingStart(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPoint(state: MutableState<GeoPoint?>): GeoPoint? = state.value

/**
 * Sends a confirmed status change for one job. The screen passes actionMessage as jobsMessage and
 * its offersRefreshVersion as the refresh key.
 */
private fun confirmPendingAction(
    scope: CoroutineScope,
    pendingAction: MutableState<Pair<Long, String>?>,
    refreshingJobs: MutableState<Boolean>,
    operations: R79MobilityOperations,
    tripId: Long,
    nextStatus: String,
    context: Context,
    service: AstraService,
    jobsMessage: MutableState<String?>,
    jobsRefreshKey: MutableIntState,
) {
    // The pair is cleared before the call, so the dialog closes at once and cannot send the same
    // change twice.
    setPendingAction(pendingAction, null)
    // While this is true, the job cards and the quick action disable their trip buttons.
    setRefreshingJobs(refreshingJobs, true)
    // Runs in the composition's scope, so the call is cancelled if the workspace leaves
    // composition.
    scope.launch {
        operations.updateTripStatus(tripId, nextStatus)
            .onSuccess {
                // Bumping the key restarts the screen's loading effect, which fetches jobs again
                // and shows the new status.
                jobsRefreshKey.intValue += 1
            }
            .onFailure { error ->
                jobsMessage.value = context.apiError(error, service)
            }
        // Reached after both success and failure, so the buttons are enabled again.
        setRefreshingJobs(refreshingJobs, false)
    }
}

// Rides and deliveries share ACCEPTED, then follow their own status chains.
private fun nextTripState(isRide: Boolean, current: String): String? =
    when (current) {
        "ACCEPTED" -> if (isRide) "DRIVER_EN_ROUTE" else "COURIER_EN_ROUTE_TO_PICKUP"
        "DRIVER_EN_ROUTE" -> "DRIVER_ARRIVED"
        "DRIVER_ARRIVED" -> "PASSENGER_ONBOARD"
        "PASSENGER_ONBOARD" -> "COMPLETED"
        "COURIER_EN_ROUTE_TO_PICKUP" -> "AT_PICKUP"
        "AT_PICKUP" -> "PICKED_UP"
        "PICKED_UP" -> "IN_TRANSIT"
        "IN_TRANSIT" -> "AT_DROPOFF"
        "AT_DROPOFF" -> "DELIVERED"
        else -> null
    }

/**
 * Maps a target status to its button label. Example: an ACCEPTED ride has DRIVER_EN_ROUTE as its
 * next state, which shows the head-to-customer label. Statuses not listed fall back to
 * mobilityStatusAr.
 */
private fun tripActionTitle(state: String): String =
    when (state) {
        "DRIVER_EN_ROUTE" -> "انطلق إلى موقع العميل"
        "DRIVER_ARRIVED" -> "وصلت إلى موقع الانطلاق"
        "PASSENGER_ONBOARD" -> "ابدأ الرحلة بعد صعود الراكب"
        "COMPLETED" -> "إنهاء الرحلة"
        "COURIER_EN_ROUTE_TO_PICKUP" -> "انطلق إلى موقع العميل"
        "AT_PICKUP" -> "وصلت إلى موقع الانطلاق"
        "PICKED_UP" -> "تم استلام الطرد"
        "IN_TRANSIT" -> "انطلق إلى موقع التسليم"
        "AT_DROPOFF" -> "وصلت إلى موقع التسليم"
        "DELIVERED" -> "تأكيد التسليم"
        else -> mobilityStatusAr(state)
    }

private fun getLastPoint(state: MutableState<GeoPoint?>): GeoPoint? = state.value

private fun getStartError(state: MutableState<String?>): String? = state.value

// Handles a GPS fix; if tracking was waiting for it, starts the presence service
// only inside the service area and while the screen is resumed.
private fun onLocationResult(
    area: R89ServiceArea.Area?,
    lifecycleOwner: LifecycleOwner,
    context: Context,
    record: OperatorAccountRecord,
    token: String,
    locationError: MutableState<String?>,
    point: MutableState<GeoPoint?>,
    locating: MutableState<Boolean>,
    pickingOnMap: MutableState<Boolean>,
    startError: MutableState<String?>,
    pendingTrackingStart: MutableState<Boolean>,
    note: MutableState<String?>,
    location: GeoPoint?,
    error: String?,
) {
    // A valid fix ends any manual map picking and clears a previous location or start error.
    if (location != null && location.valid) {
        // The screen's location request error is cleared first, before the fix is stored.
        setStartError(locationError, null)
        // point is the screen's last live location, which the route uses when presence has no
        // point.
        setPoint(point, location)
        // The screen passes its manual-origin flags as locating and pickingOnMap, so a real fix
        // cancels a manual start point and any pending map pick.
        setLocating(locating, false)
        setPickingOnMap(pickingOnMap, false)
        setStartError(startError, null)
        // Only a start requested by startTracking without location access sets this flag; an
        // ordinary my-location press leaves it false.
        if (getPendingTrackingStart(pendingTrackingStart)) {
            // The flag is cleared before the checks, so a single fix can start presence only once.
            setPendingTrackingStart(pendingTrackingStart, false)
            // covers takes longitude before latitude. The resumed check keeps a fix arriving in
            // the background from starting the service.
            if (R89ServiceArea.covers(area, location.longitude, location.latitude) &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                // requestStart returning false becomes a permissions message in the start error.
                if (!OperatorPresenceService.requestStart(context, record.operatorId, token)) {
                    setStartError(
                        startError,
                        "تعذر تشغيل خدمة الموقع. تحقق من صلاحيات الهاتف.",
                    )
                }
            } else {
                // A null area means the area could not be checked, which gets a different message
                // from a point outside it.
                setStartError(
                    startError,
                    if (area == null) {
                        "تعذر التحقق من نطاق الخدمة حالياً"
                    } else {
                        "الخدمة متاحة ضمن محافظة السويداء فقط"
                    },
                )
            }
        }
    } else {
        // A null or invalid fix uses the caller's error text or a default, drops any pending start
        // and sets the manual-start hint as the note.
        setStartError(startError, error ?: "تعذر تحديد موقع GPS")
        setPendingTrackingStart(pendingTrackingStart, false)
        setNote(
            note,
            "GPS غير متاح. يمكنك معاينة الطريق بنقطة انطلاق يدوية فقط.",
        )
    }
}

// Starts background tracking, asking for location permission first when it is missing.
private fun startTracking(
    alreadyTracking: Boolean,
    lifecycleOwner: LifecycleOwner,
    context: Context,
    record: OperatorAccountRecord,
    token: String,
    requestPermission: () -> Unit,
    startError: MutableState<String?>,
    pendingTrackingStart: MutableState<Boolean>,
) {
    // Nothing happens while already online or when the screen is not resumed. alreadyTracking is
    // the isOnline captured at composition.
    if (!alreadyTracking && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        setStartError(startError, null)
        // With location access, presence starts at once without waiting for a fix.
        if (OperatorPresenceService.hasLocationAccess(context)) {
            if (!OperatorPresenceService.requestStart(context, record.operatorId, token)) {
                setStartError(
                    startError,
                    "تعذر بدء التتبع المستمر. تحقق من صلاحيات GPS.",
                )
            }
        } else {
            // Without access, the start is marked pending and requestPermission (the screen's
            // location request) runs. onLocationResult completes or cancels the start.
            setPendingTrackingStart(pendingTrackingStart, true)
            requestPermission()
        }
    }
}

// Full-screen workspace: a white header surface above a constraint-aware work area.
@Composable
internal fun operatorWorkspaceContent(
    onBack: () -> Unit,
    onPassenger: () -> Unit,
    onReload: () -> Unit,
    isGo: Boolean,
    title: String,
    subtitle: String,
    secondaryTabSelected: Boolean,
    activeJob: R96ActiveJob?,
    routeOrigin: GeoPoint?,
    routeDestination: GeoPoint?,
    idleHome: Boolean,
    offerToAccept: MutableState<R79DriverOffer?>,
    pickingManualOrigin: MutableState<Boolean>,
    realRoutePickup: MutableState<GeoPoint?>,
    manualOriginActive: MutableState<Boolean>,
    navigationNotice: MutableState<String?>,
    realRouteDropoff: MutableState<GeoPoint?>,
    tabName: MutableState<String>,
    panelExpanded: MutableState<Boolean>,
    verifiedLocation: GeoPoint?,
    tab: OperatorTab,
    mapStyleName: MutableState<String>,
    roadRoute: MutableState<RoadRoute?>,
    locationRequestError: MutableState<String?>,
    followTick: MutableIntState,
    mapFollowMode: MutableState<Boolean>,
    pendingOffers: MutableState<List<R79DriverOffer>>,
    driverJourneyPhase: MutableState<String>,
    isPresenceVerified: Boolean,
    bookingWriteEnabled: Boolean?,
    serverDispatchEnabled: Boolean,
    record: OperatorAccountRecord,
    humanState: String,
    offersTransportError: MutableState<String?>,
    isOnline: Boolean,
    requestCurrentLocation: () -> Unit,
    isPresenceStarting: Boolean,
    stopWork: () -> Unit,
    startWork: () -> Unit,
    activeJobError: MutableState<String?>,
    startError: MutableState<String?>,
    statusAction: MutableState<Pair<Long, String>?>,
    activeJobRefreshing: MutableState<Boolean>,
    presenceNotice: String,
    readinessNotice: String,
    operations: R79MobilityOperations,
    passengerOnBoard: Boolean,
    roadLoading: MutableState<Boolean>,
    activeJobCount: MutableState<Int?>,
    offersRefreshVersion: MutableIntState,
    offersRefreshing: MutableState<Boolean>,
    activeJobs: MutableState<List<R96ActiveJob>>,
    presenceContext: SnapshotStateMap<String, Any>,
    scope: CoroutineScope,
    rtCurrentLocation: GeoPoint?,
    claimHashState: MutableState<String?>,
    actionMessage: MutableState<String?>,
) {
    Column(modifier = Modifier.fillMaxSize().background(OperatorCanvas).statusBarsPadding().navigationBarsPadding()) {
        Surface(color = Color.White, shadowElevation = 1.dp) {
            // The header gets only the three actions, the service flag and the title texts.
            // The passenger and reload actions are passed to the work area as well.
            OperatorWorkspaceTopBar(isGo, title, subtitle, onBack, onPassenger, onReload)
        }
        // BoxWithConstraints supplies maxHeight, which the work area uses to size its bottom
        // sheet.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The arguments are positional and must match the parameter order of
            // operatorWorkspaceBoxContent, where isGo sits between startError and statusAction.
            // Many neighbours share a MutableState type, so a swap of two of those would still
            // compile.
            operatorWorkspaceBoxContent(
                secondaryTabSelected,
                activeJob,
                routeOrigin,
                routeDestination,
                idleHome,
                offerToAccept,
                pickingManualOrigin,
                realRoutePickup,
                manualOriginActive,
                navigationNotice,
                realRouteDropoff,
                tabName,
                panelExpanded,
                verifiedLocation,
                tab,
                mapStyleName,
                roadRoute,
                locationRequestError,
                followTick,
                mapFollowMode,
                pendingOffers,
                driverJourneyPhase,
                isPresenceVerified,
                bookingWriteEnabled,
                serverDispatchEnabled,
                record,
                humanState,
                offersTransportError,
                isOnline,
                requestCurrentLocation,
                isPresenceStarting,
                stopWork,
                startWork,
                activeJobError,
                startError,
                isGo,
                statusAction,
                activeJobRefreshing,
                presenceNotice,
                readinessNotice,
                operations,
                onPassenger,
                onReload,
                passengerOnBoard,
                roadLoading,
                activeJobCount,
                offersRefreshVersion,
                offersRefreshing,
                activeJobs,
                presenceContext,
                scope,
                rtCurrentLocation,
                claimHashState,
                actionMessage
            )
        }
    }
}


/**
 * The work area under the header: the map with its buttons, and over it the operator's sheet. An
 * idle home shows the start card with the shortcuts; anything else shows the panel and its tabs,
 * sized from the height the header leaves.
 */
@Composable
private fun BoxWithConstraintsScope.operatorWorkspaceBoxContent(
    secondaryTabSelected: Boolean,
    activeJob: R96ActiveJob?,
    routeOrigin: GeoPoint?,
    routeDestination: GeoPoint?,
    idleHome: Boolean,
    offerToAccept: MutableState<R79DriverOffer?>,
    pickingManualOrigin: MutableState<Boolean>,
    realRoutePickup: MutableState<GeoPoint?>,
    manualOriginActive: MutableState<Boolean>,
    navigationNotice: MutableState<String?>,
    realRouteDropoff: MutableState<GeoPoint?>,
    tabName: MutableState<String>,
    panelExpanded: MutableState<Boolean>,
    verifiedLocation: GeoPoint?,
    tab: OperatorTab,
    mapStyleName: MutableState<String>,
    roadRoute: MutableState<RoadRoute?>,
    locationRequestError: MutableState<String?>,
    followTick: MutableIntState,
    mapFollowMode: MutableState<Boolean>,
    pendingOffers: MutableState<List<R79DriverOffer>>,
    driverJourneyPhase: MutableState<String>,
    isPresenceVerified: Boolean,
    bookingWriteEnabled: Boolean?,
    serverDispatchEnabled: Boolean,
    record: OperatorAccountRecord,
    humanState: String,
    offersTransportError: MutableState<String?>,
    isOnline: Boolean,
    requestCurrentLocation: () -> Unit,
    isPresenceStarting: Boolean,
    stopWork: () -> Unit,
    startWork: () -> Unit,
    activeJobError: MutableState<String?>,
    startError: MutableState<String?>,
    isGo: Boolean,
    statusAction: MutableState<Pair<Long, String>?>,
    activeJobRefreshing: MutableState<Boolean>,
    presenceNotice: String,
    readinessNotice: String,
    operations: R79MobilityOperations,
    onPassenger: () -> Unit,
    onReload: () -> Unit,
    passengerOnBoard: Boolean,
    roadLoading: MutableState<Boolean>,
    activeJobCount: MutableState<Int?>,
    offersRefreshVersion: MutableIntState,
    offersRefreshing: MutableState<Boolean>,
    activeJobs: MutableState<List<R96ActiveJob>>,
    presenceContext: SnapshotStateMap<String, Any>,
    scope: CoroutineScope,
    rtCurrentLocation: GeoPoint?,
    claimHashState: MutableState<String?>,
    actionMessage: MutableState<String?>,
) {
    // Read once here for the location permission and service checks passed to the panel.
    val context = LocalContext.current
    // An offer keeps its accept request id across retries, and one offer action runs at a time.
    val offerRequestIds = remember(record.operatorId) { mutableStateMapOf<Long, UUID>() }
    // Non-null while an accept or decline runs; the fare controls receive it as their busy flag.
    val busyOfferId = remember(record.operatorId) { mutableStateOf<Long?>(null) }
    // Shared by the map button and the navigation card. It re-enables follow mode, nudges the tick
    // and requests a new fix.
    val locateMe = {
        mapFollowMode.value = true
        followTick.intValue += 1
        requestCurrentLocation()
    }
    // Secondary tabs cover the screen, so the map and its buttons are not composed at all.
    if (!secondaryTabSelected) {
        // Origin and destination are the screen's route ends. The map focuses the destination when
        // there is one, and the operator marker prefers the verified location.
        NativeMobilityMap(
            pickup = routeOrigin,
            destination = routeDestination,
            focusPoint = routeDestination ?: rtCurrentLocation,
            roadRoute = roadRoute.value,
            operatorPosition = verifiedLocation ?: rtCurrentLocation,
            onMapTap = { point ->
                // A tap places the manual start while one is being picked; otherwise it sets the
                // preview's destination when nothing is assigned or offered.
                if (pickingManualOrigin.value) {
                    // The tap becomes the manual start, which the screen's route origin picks up
                    // after a job or an offer.
                    realRoutePickup.value = point
                    manualOriginActive.value = true
                    pickingManualOrigin.value = false
                } else if (activeJob == null && offerToAccept.value == null) {
                    // An active job or a previewed offer fixes the destination, so taps are
                    // ignored then.
                    realRouteDropoff.value = point
                }
            },
            centerOnRequest = rtCurrentLocation.takeIf { mapFollowMode.value },
            modifier = Modifier.fillMaxSize(),
        )
        Column(Modifier.align(Alignment.TopEnd).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(shape = CircleShape, color = Color.White, shadowElevation = 3.dp) {
                // Recentres on the operator and asks for a new fix.
                IconButton(onClick = locateMe, content = OperatorWorkspaceScreenContents.locateMeIcon)
            }
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 3.dp) {
                // Switches to the HOME tab and expands the panel.
                TextButton(
                    onClick = { tabName.value = OperatorTab.HOME.name; panelExpanded.value = true },
                    content = OperatorWorkspaceScreenContents.navigationLabel,
                )
            }
        }
    }
    // Example: maxHeight 600dp collapsed gives 270dp, raised to 300dp. At 250dp, minOf keeps the
    // lower bound at 250dp, because coerceIn throws when its minimum is above its maximum. An idle
    // home sheet wraps its content, and an expanded one takes 80%.
    val sheetHeight = when {
        secondaryTabSelected -> Modifier.fillMaxSize()
        idleHome -> Modifier
        panelExpanded.value -> Modifier.height(maxHeight * 0.8f)
        else -> Modifier.height((maxHeight * 0.45f).coerceIn(minOf(300.dp, maxHeight), maxHeight))
    }
    Surface(
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().then(sheetHeight),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = Color.White,
        shadowElevation = 8.dp,
    ) {
        Column {
            // The status row and its divider appear only on the map tabs.
            if (!secondaryTabSelected) {
                // Positional mapping: bookingWriteEnabled arrives as available,
                // serverDispatchEnabled as waitingForOrders and isPresenceStarting as updating.
                OperatorStatusRow(
                    isPresenceVerified, activeJob, bookingWriteEnabled, serverDispatchEnabled, record, humanState,
                    offerToAccept, offersTransportError, pendingOffers, isPresenceStarting,
                )
                HorizontalDivider(color = OperatorDivider)
            }
            if (idleHome) {
                // Online and waiting for the server's confirmation both offer to finish; only a
                // confirmed presence reads as connected.
                OperatorWorkspaceContent(
                    isPresenceVerified, isPresenceStarting, isOnline, stopWork, startWork, serverDispatchEnabled,
                    bookingWriteEnabled, startError, offersTransportError, locationRequestError, tabName, panelExpanded, isGo,
                    presenceNotice, readinessNotice,
                )
            } else {
                // Any state that is not an idle home gets the panel. Full screen follows the
                // secondary tabs, and the start error arrives as the panel's location warning.
                OperatorWorkspacePanel(
                    fullScreen = secondaryTabSelected,
                    panelExpandedState = panelExpanded,
                    activeJob = activeJob,
                    selectedTabState = tabName,
                    tab = tab,
                    toggleInFlight = isPresenceStarting,
                    isLive = isPresenceVerified,
                    isOnline = isOnline,
                    onStop = stopWork,
                    onStart = startWork,
                    isDriver = isGo,
                    pendingTripActionState = statusAction,
                    tripActionBusy = activeJobRefreshing.value,
                    offers = pendingOffers.value,
                    locationStatus = presenceNotice,
                    hasLocationPermission = OperatorPresenceService.hasLocationAccess(context),
                    locationServicesEnabled = (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                        ?.let { LocationManagerCompat.isLocationEnabled(it) },
                    locationHint = readinessNotice,
                    record = record,
                    accountLabel = humanState,
                    operations = operations,
                    onProfileAction = onPassenger,
                    onSignOut = onReload,
                    locationWarning = startError.value ?: locationRequestError.value,
                    trackedTrip = offerToAccept.value,
                    trackedRoute = roadRoute.value,
                    activeTripCount = activeJobCount.value,
                    refreshTickState = offersRefreshVersion,
                    offersLoading = offersRefreshing.value,
                    offersError = offersTransportError.value,
                    assignedJobsError = activeJobError.value,
                    assignedJobs = activeJobs.value,
                    offerActionMessage = actionMessage.value,
                    nextTripState = ::nextTripState,
                    tripActionTitle = ::tripActionTitle,
                    closeContent = OperatorWorkspaceScreenContents.mapLabel,
                    openRequestsContent = OperatorWorkspaceScreenContents.showNewRequestLabel,
                    refreshContent = OperatorWorkspaceScreenContents.refreshLabel,
                    activeTripCard = {
                        Column {
                            // The current job card appears only when a job is active; the
                            // navigation card is always below it.
                            activeJob?.let {
                                OperatorJobCard(it, panelExpanded, tabName, statusAction, isGo, activeJobRefreshing, activeJobError)
                            }
                            // Positional mapping: passengerOnBoard arrives as toHeading,
                            // pickingManualOrigin as gpsFailed, locateMe as onMapTap and
                            // navigationNotice as the label.
                            OperatorWorkspaceDetails(
                                activeJob, passengerOnBoard, pickingManualOrigin, tabName, panelExpanded, offerToAccept,
                                driverJourneyPhase, roadLoading, roadRoute, navigationNotice, locateMe, realRoutePickup,
                                realRouteDropoff, manualOriginActive,
                            )
                        }
                    },
                    assignedJobCard = { job ->
                        OperatorJobCard(job, panelExpanded, tabName, statusAction, isGo, activeJobRefreshing, activeJobError)
                    },
                    offerCard = { offer ->
                        OfferDetailsContent(
                            isGo, offer, operations, offerRequestIds, scope, offerToAccept, offersRefreshVersion,
                            realRouteDropoff, panelExpanded, manualOriginActive, driverJourneyPhase, tabName,
                            pickingManualOrigin, rtCurrentLocation, requestCurrentLocation, realRoutePickup, busyOfferId,
                            actionMessage,
                        )
                    },
                )
            }
        }
    }
}

// Top bar of the operator workspace: leading and trailing icon buttons, a
// car or truck icon with the title and subtitle, and a text action.
@Composable
private fun OperatorWorkspaceTopBar(
    isDriver: Boolean,
    title: String,
    subtitle: String,
    onLeadingClick: () -> Unit,
    onActionClick: () -> Unit,
    onTrailingClick: () -> Unit
) {
    // Fixed 56dp row; the title column takes the remaining width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The menu icon runs onLeadingClick, which the workspace wires to onBack.
        IconButton(onClick = onLeadingClick) { Icon(Icons.Rounded.Menu, null, tint = OperatorInk) }
        Surface(modifier = Modifier.size(40.dp), shape = RoundedCornerShape(13.dp), color = Color(0xFFE8F0FF)) {
            Box(contentAlignment = Alignment.Center) {
                Icon(if (isDriver) Icons.Rounded.DirectionsCar else Icons.Rounded.LocalShipping, null, Modifier.size(24.dp), tint = OperatorInk)
            }
        }
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, color = OperatorInk, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(subtitle, color = OperatorMuted, fontSize = 12.sp)
        }
        // The label depends on the service, and the click runs onActionClick, which the workspace
        // wires to onPassenger.
        TextButton(onClick = onActionClick) {
            Text(if (isDriver) "الراكب" else "العميل", color = OperatorBlue, fontSize = 12.sp)
        }
        // The call icon runs onTrailingClick, which the workspace wires to onReload.
        IconButton(onClick = onTrailingClick) { Icon(Icons.Rounded.Call, null, tint = OperatorInk) }
    }
}

/**
 * One-line status strip above the sheet. The workspace passes isPresenceVerified as locationOn,
 * bookingWriteEnabled as available, serverDispatchEnabled as waitingForOrders and
 * isPresenceStarting as updating.
 */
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
        // Green dot for a verified location and amber for anything else.
        Surface(
            shape = CircleShape,
            color = Color(if (locationOn) 0xFF188A74 else 0xFFE6A146),
            modifier = Modifier.size(9.dp)
        ) {}
        Column(modifier = Modifier.weight(1f)) {
            // The first true case wins: job status, offer preview, fetch error, new offers, then
            // presence. Example: no job, offer or error, with verified location, available null
            // and dispatch on, shows the connected-and-waiting line.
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
            // Shows the vehicle label when the record has one, otherwise the account state text.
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
            // The badge shows the update text only while presence is starting and not yet
            // verified.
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

// The main column of the operator workspace screen: the driver status row with the start or
// finish button, the error line, the service's and the readiness notices and the row of shortcuts.

@Composable
private fun OperatorWorkspaceContent(
    isOnline: Boolean,
    isUpdatingServiceStatus: Boolean,
    waitsForServiceLocation: Boolean,
    onFinishServiceToggleFollowUp: () -> Unit,
    onStartServiceToggle: () -> Unit,
    readyForRides: Boolean,
    serviceSet: Boolean?,
    serviceUpdateError: MutableState<String?>,
    operationsError: MutableState<String?>,
    liveLocationError: MutableState<String?>,
    screenTab: MutableState<String>,
    sheetOpen: MutableState<Boolean>,
    allowsHistory: Boolean,
    locationStatus: String,
    locationHint: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 17.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(
                        if (isOnline) Color(0xFFE2F7EC) else Color(0xFFF1F4F8),
                        RoundedCornerShape(15.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isOnline) Icons.Rounded.CheckCircle else Icons.Rounded.GpsFixed,
                    contentDescription = null,
                    modifier = Modifier.size(23.dp),
                    tint = if (isOnline) Color(0xFF087D59) else OperatorMuted
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // A verified presence shows as connected. Running but unconfirmed presence shows
                // the waiting-for-confirmation text, and anything else shows as not connected.
                Text(
                    when {
                        isOnline -> "أنت متصل"
                        waitsForServiceLocation -> "بانتظار تأكيد موقعك"
                        else -> "أنت غير متصل"
                    },
                    color = OperatorInk,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1
                )
                // Ready needs verified presence, server dispatch and bookingWriteEnabled not set
                // to false. Example: verified presence with writes off gives the rides-unavailable
                // line.
                Text(
                    when {
                        isOnline && readyForRides && serviceSet != false ->
                            "جاهز لاستقبال الرحلات"
                        isOnline ->
                            "الرحلات غير متاحة حالياً"
                        else ->
                            "ابدأ العمل عندما تصبح جاهزاً"
                    },
                    color = OperatorMuted,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }

            // A running presence, verified or not, is finished here, so an unconfirmed start can
            // be cancelled.
            Button(
                onClick = {
                    if (waitsForServiceLocation) {
                        onFinishServiceToggleFollowUp()
                    } else {
                        onStartServiceToggle()
                    }
                },
                modifier = Modifier.heightIn(min = 47.dp),
                enabled = !isUpdatingServiceStatus,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isOnline) OperatorInk else OperatorBlue
                )
            ) {
                Text(
                    when {
                        isUpdatingServiceStatus -> "جارٍ التحديث"
                        waitsForServiceLocation -> "إنهاء"
                        else -> "بدء العمل"
                    },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // The line shows the location request error first, then the offers error, then the start
        // error.
        if (
            serviceUpdateError.value != null || operationsError.value != null || liveLocationError.value != null
        ) {
            Text(
                liveLocationError.value ?: operationsError.value ?: serviceUpdateError.value ?: "تعذّر التحديث",
                color = OperatorAmber,
                fontSize = 11.sp,
                maxLines = 2
            )
        }
        // The presence notice, then the readiness notice chosen by the screen.
        Text(locationStatus, color = OperatorMuted, fontSize = 12.sp)
        Text(locationHint, color = OperatorAmber, fontSize = 11.sp)

        HorizontalDivider(color = OperatorDivider)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Each shortcut writes an OperatorTab name and expands the sheet; a misspelled name
            // would silently fall back to HOME.
            R106DriverShortcut("الطلبات", Icons.Rounded.Assignment, {
                screenTab.value = "REQUESTS"
                sheetOpen.value = true
            })
            // The history shortcut appears only when allowsHistory is true, which the workspace
            // sets from isGo.
            if (allowsHistory) R106DriverShortcut("السجل", Icons.Rounded.History, {
                screenTab.value = "HISTORY"
                sheetOpen.value = true
            })
            R106DriverShortcut("الأرباح", Icons.Rounded.Payments, {
                screenTab.value = "EARNINGS"
                sheetOpen.value = true
            })
            R106DriverShortcut("الحساب", Icons.Rounded.AccountCircle, {
                screenTab.value = "PROFILE"
                sheetOpen.value = true
            })
        }
    }
}

/**
 * The sheet's tabbed panel: a header that toggles expansion, a one-button collapsed action, a
 * scrolling body per tab and the tab bar. Delegated vars write straight into the screen's states,
 * and cards and labels come in as composable slots.
 */
@Composable
internal fun OperatorWorkspacePanel(
    fullScreen: Boolean,
    panelExpandedState: MutableState<Boolean>,
    activeJob: R96ActiveJob?,
    selectedTabState: MutableState<String>,
    tab: OperatorTab,
    toggleInFlight: Boolean,
    isLive: Boolean,
    isOnline: Boolean,
    onStop: () -> Unit,
    onStart: () -> Unit,
    isDriver: Boolean,
    pendingTripActionState: MutableState<Pair<Long, String>?>,
    tripActionBusy: Boolean,
    offers: List<R79DriverOffer>,
    locationStatus: String,
    hasLocationPermission: Boolean,
    locationServicesEnabled: Boolean?,
    locationHint: String,
    record: OperatorAccountRecord,
    accountLabel: String,
    operations: R79MobilityOperations,
    onProfileAction: () -> Unit,
    onSignOut: () -> Unit,
    locationWarning: String?,
    trackedTrip: Any?,
    trackedRoute: Any?,
    activeTripCount: Int?,
    refreshTickState: MutableIntState,
    offersLoading: Boolean,
    offersError: String?,
    assignedJobsError: String?,
    assignedJobs: List<R96ActiveJob>,
    offerActionMessage: String?,
    nextTripState: (Boolean, String) -> String?,
    tripActionTitle: (String) -> String,
    closeContent: @Composable RowScope.() -> Unit,
    openRequestsContent: @Composable RowScope.() -> Unit,
    refreshContent: @Composable RowScope.() -> Unit,
    activeTripCard: @Composable () -> Unit,
    assignedJobCard: @Composable (R96ActiveJob) -> Unit,
    offerCard: @Composable (R79DriverOffer) -> Unit,
) {
    // Assigning any of these vars writes through to the screen's state, so a tab click here
    // recomposes the whole workspace.
    var panelExpanded by panelExpandedState
    var selectedTab by selectedTabState
    var pendingTripAction by pendingTripActionState
    var refreshTick by refreshTickState

    Column(modifier = Modifier.fillMaxSize()) {
        // Tapping the header toggles expansion, except in full screen, where the close button is
        // the way back.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !fullScreen) { panelExpanded = !panelExpanded }
                .padding(start = 19.dp, top = 15.dp, end = 19.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Title and subtitle strings are chosen per tab, and the requests and home titles
                // also per service.
                Text(
                    text = when (tab) {
                        OperatorTab.REQUESTS -> if (isDriver) "\u0627\u0644\u0631\u062d\u0644\u0627\u062a \u0627\u0644\u0648\u0627\u0631\u062f\u0629"
                        else "\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0627\u0644\u0648\u0627\u0631\u062f\u0629"
                        OperatorTab.HOME -> if (isDriver) "\u0633\u0627\u0626\u0642 AstraGo" else "\u0645\u0646\u062f\u0648\u0628 AstraDelivery"
                        OperatorTab.HISTORY -> "\u0633\u062c\u0644 \u0627\u0644\u0631\u062d\u0644\u0627\u062a"
                        OperatorTab.EARNINGS -> "\u0627\u0644\u0623\u0631\u0628\u0627\u062d \u0648\u0627\u0644\u062a\u0633\u0648\u064a\u0627\u062a"
                        OperatorTab.PROFILE -> "\u0628\u064a\u0627\u0646\u0627\u062a \u062d\u0633\u0627\u0628\u064a"
                    },
                    color = OperatorInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = when (tab) {
                        OperatorTab.REQUESTS -> "\u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0648\u0627\u0631\u062f\u0629"
                        OperatorTab.HOME -> "\u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0627\u0644\u0637\u0644\u0628\u0627\u062a"
                        OperatorTab.HISTORY -> "\u0631\u062d\u0644\u0627\u062a\u0643 \u0627\u0644\u0633\u0627\u0628\u0642\u0629"
                        OperatorTab.EARNINGS -> "\u0625\u064a\u0631\u0627\u062f\u0627\u062a \u0627\u0644\u0631\u062d\u0644\u0627\u062a"
                        OperatorTab.PROFILE -> "\u0627\u0644\u0645\u0644\u0641 \u0648\u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062d\u0633\u0627\u0628"
                    },
                    color = OperatorMuted,
                    fontSize = 12.sp,
                )
            }
            // Full-screen tabs get a close action that returns to a collapsed HOME.
            if (fullScreen) {
                TextButton(
                    onClick = {
                        selectedTab = "HOME"
                        panelExpanded = false
                    },
                    content = closeContent,
                )
            } else {
                Icon(
                    imageVector = if (panelExpanded) Icons.Rounded.ExpandMore else Icons.Rounded.ExpandLess,
                    contentDescription = "\u062a\u0648\u0633\u064a\u0639 \u0623\u0648 \u062a\u0635\u063a\u064a\u0631 \u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644",
                    tint = OperatorInk,
                )
            }
        }
        HorizontalDivider(color = OperatorDivider)

        // Collapsed panel: one quick action, chosen by what is pending.
        if (!fullScreen && !panelExpanded && activeJob != null) {
            // Example: a collapsed panel with a ride in ACCEPTED offers DRIVER_EN_ROUTE. Pressing
            // sets the pending action, which opens the screen's confirm dialog. A final status
            // with no next state shows no button.
            nextTripState(isDriver, activeJob.status)?.let { nextState ->
                Button(
                    onClick = { pendingTripAction = activeJob.jobId to nextState },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 3.dp),
                    enabled = !tripActionBusy,
                ) {
                    Text(tripActionTitle(nextState))
                }
            }
        } else if (!fullScreen && !panelExpanded && offers.isNotEmpty()) {
            // With no job but with offers, the collapsed action opens the requests tab expanded.
            Button(
                onClick = {
                    selectedTab = "REQUESTS"
                    panelExpanded = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 3.dp),
                content = openRequestsContent,
            )
        } else if (!fullScreen && !panelExpanded && tab == OperatorTab.HOME) {
            // Only on a collapsed HOME tab with nothing pending does the single action start or
            // stop work.
            Button(
                onClick = { if (isOnline) onStop() else onStart() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 5.dp)
                    .height(48.dp),
                enabled = !toggleInFlight,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isLive) OperatorInk else OperatorBlue),
            ) {
                Text(
                    text = if (toggleInFlight) "\u062c\u0627\u0631\u064d \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062d\u0627\u0644\u0629\u2026"
                    else if (isOnline) "\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u062a\u0648\u0641\u0631"
                    else "\u0637\u0644\u0628 \u0628\u062f\u0621 \u0627\u0644\u062a\u0648\u0641\u0631",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        HorizontalDivider(color = OperatorDivider)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 17.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The body under the header scrolls, and its content depends on the tab.
            when (tab) {
                OperatorTab.REQUESTS -> {
                    MobilityNotificationControl()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = if (isDriver) "\u0639\u0631\u0648\u0636 \u0627\u0644\u0631\u062d\u0644\u0627\u062a \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645"
                            else "\u0645\u0647\u0627\u0645 \u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645",
                            modifier = Modifier.weight(1f),
                            color = OperatorInk,
                            fontWeight = FontWeight.Bold,
                        )
                        // Bumping the tick restarts the screen's loading effect, and the button is
                        // disabled while offers are loading.
                        TextButton(
                            onClick = { refreshTick++ },
                            enabled = !offersLoading,
                            content = refreshContent,
                        )
                    }
                    // Relies on asResult writing the HTTP status and server code into the message.
                    // Example: a message ending "(403 X)" gets the restricted-access text instead
                    // of the raw error.
                    offersError?.let { error ->
                        Text(
                            text = if (error.contains("403") || error.contains("PILOT", ignoreCase = true))
                                "\u0627\u0644\u0648\u0635\u0648\u0644 \u0644\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0645\u0642\u064a\u0651\u062f\u061b \u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0633\u062a\u0642\u0628\u0627\u0644 \u0631\u062d\u0644\u0627\u062a \u0642\u0628\u0644 \u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u062d\u0633\u0627\u0628 \u0627\u0644\u062a\u062c\u0631\u064a\u0628\u064a."
                            else error,
                            color = OperatorAmber,
                            fontSize = 12.sp,
                        )
                    }
                    assignedJobsError?.let { error ->
                        Text(error, color = OperatorAmber, fontSize = 12.sp)
                    }
                    // Assigned jobs are listed before offers, each with its own trip button.
                    assignedJobs.forEach { job ->
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = Color.White,
                        ) {
                            assignedJobCard(job)
                        }
                    }
                    Text(
                        "\u062a\u064f\u0639\u0631\u0636 \u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0631\u062d\u0644\u0627\u062a \u0627\u0644\u062c\u062f\u064a\u062f\u0629 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b",
                        color = OperatorMuted,
                        fontSize = 11.sp,
                    )
                    // The loading text replaces the empty state only while nothing is listed yet,
                    // so old results stay visible during a refresh.
                    if (offersLoading && offers.isEmpty() && assignedJobs.isEmpty()) {
                        Text(
                            "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0639\u0631\u0648\u0636...",
                            fontSize = 12.sp,
                        )
                    } else if (offers.isEmpty() && assignedJobs.isEmpty()) {
                        // The empty state's detail text changes when the offers call failed.
                        OperatorEmptyFeature(
                            if (isDriver) "\u0644\u0627 \u062a\u0648\u062c\u062f \u0631\u062d\u0644\u0627\u062a \u0645\u0633\u0646\u062f\u0629"
                            else "\u0644\u0627 \u062a\u0648\u062c\u062f \u0645\u0647\u0627\u0645 \u062a\u0648\u0635\u064a\u0644 \u0645\u0633\u0646\u062f\u0629",
                            if (offersError != null) "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0639\u0631\u0648\u0636 \u0644\u0647\u0630\u0627 \u0627\u0644\u062d\u0633\u0627\u0628 \u062d\u0627\u0644\u064a\u0627\u064b. \u064a\u062c\u0628 \u0627\u0639\u062a\u0645\u0627\u062f \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0645\u0646 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0623\u0648\u0644\u0627\u064b."
                            else "\u0633\u062a\u0638\u0647\u0631 \u0647\u0646\u0627 \u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0641\u0639\u0644\u064a\u0629 \u0627\u0644\u0645\u062e\u0635\u0635\u0629 \u0644\u0643 \u0641\u0642\u0637\u061b \u0644\u0627 \u0646\u0639\u0631\u0636 \u0631\u062d\u0644\u0627\u062a \u0627\u0641\u062a\u0631\u0627\u0636\u064a\u0629.",
                            "\u0627\u0644\u0639\u0631\u0648\u0636 \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645 \u0641\u0642\u0637",
                        )
                    }
                    // Offers are drawn on the canvas colour, while assigned jobs get white cards.
                    offers.forEach { offer ->
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = OperatorCanvas,
                        ) {
                            offerCard(offer)
                        }
                    }
                    offerActionMessage?.let { text ->
                        Text(text, color = OperatorInk, fontSize = 12.sp)
                    }
                }

                OperatorTab.HOME -> {
                    // A collapsed HOME with nothing pending shows only the warnings and notices.
                    if (!panelExpanded && activeJob == null && offers.isEmpty()) {
                        if (locationWarning != null) {
                            Text(locationWarning ?: "", color = OperatorAmber, fontSize = 12.sp)
                        }
                        Text(locationStatus, color = OperatorMuted, fontSize = 12.sp)
                        // The hint appears when permission is missing or location services are
                        // off; an unknown services state counts as on.
                        if (!(hasLocationPermission && locationServicesEnabled != false)) {
                            Text(locationHint, color = OperatorAmber, fontSize = 11.sp)
                        }
                    } else {
                        MobilityNotificationControl()
                        // Positional mapping: accountLabel arrives as fleetLabel, locationWarning
                        // as gpsError, toggleInFlight as availabilityBusy and isLive as
                        // lastOnlineAcknowledged.
                        OperatorHome(
                            record,
                            isDriver,
                            accountLabel,
                            locationHint,
                            locationWarning,
                            toggleInFlight,
                            locationStatus,
                            isLive,
                            onStart,
                        )
                        // The trip card also appears for a previewed offer or a computed route
                        // without a job.
                        if (activeJob != null || trackedTrip != null || trackedRoute != null) {
                            Surface(
                                shape = RoundedCornerShape(16.dp),
                                color = Color(0xFFEAF3FF),
                            ) {
                                activeTripCard()
                            }
                        }
                        // The same start and stop toggle as the collapsed button, shown inside the
                        // expanded home view.
                        Button(
                            onClick = { if (isOnline) onStop() else onStart() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !toggleInFlight,
                        ) {
                            Text(
                                if (toggleInFlight) "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u062f\u064a\u062b"
                                else if (isOnline) "\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u0639\u0645\u0644"
                                else "\u0628\u062f\u0621 \u0627\u0644\u0639\u0645\u0644"
                            )
                        }
                        // Hidden while the count is still unknown (null) or zero.
                        if (activeTripCount != null && activeTripCount > 0) {
                            Text(
                                "\u0627\u0644\u0631\u062d\u0644\u0627\u062a \u0627\u0644\u062c\u0627\u0631\u064a\u0629: $activeTripCount",
                                color = OperatorInk,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                OperatorTab.HISTORY -> R100DriverHistory(operations)

                OperatorTab.EARNINGS -> {
                    // Only drivers get the earnings panel; couriers see an empty-feature notice.
                    if (isDriver) {
                        R111DriverEarningsPanel(operations)
                    } else {
                        OperatorEmptyFeature(
                            "\u0625\u064a\u0631\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0644\u0645 \u062a\u064f\u0641\u0639\u0651\u0644 \u0628\u0639\u062f",
                            "\u0644\u0627 \u0646\u0639\u0631\u0636 \u0631\u0635\u064a\u062f\u0627\u064b \u0623\u0648 \u0625\u064a\u0631\u0627\u062f\u0627\u062a \u063a\u064a\u0631 \u0645\u0648\u062b\u0642\u0629 \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645.",
                            "\u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629",
                        )
                    }
                }

                OperatorTab.PROFILE -> OperatorProfile(record, isDriver, accountLabel, onProfileAction, onSignOut)
            }
            // A small spacer at the bottom of the collapsed, non-full-screen body.
            if (!panelExpanded && !fullScreen) {
                Spacer(modifier = Modifier.height(4.dp))
            }
        }
        HorizontalDivider(color = OperatorDivider)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The history tab is only offered to drivers.
            OperatorTab.entries
                .filter { isDriver || it != OperatorTab.HISTORY }
                .forEach { item ->
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                // Choosing HOME collapses the sheet, and any other tab expands it.
                                selectedTab = item.name
                                panelExpanded = item != OperatorTab.HOME
                            },
                        shape = RoundedCornerShape(16.dp),
                        color = if (item == tab) Color(0xFFE8F0FF) else Color.Transparent,
                    ) {
                        Column(
                            modifier = Modifier.padding(vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                imageVector = when (item) {
                                    OperatorTab.REQUESTS -> Icons.Rounded.Assignment
                                    OperatorTab.HOME -> Icons.Rounded.SpaceDashboard
                                    OperatorTab.HISTORY -> Icons.Rounded.History
                                    OperatorTab.EARNINGS -> Icons.Rounded.Payments
                                    OperatorTab.PROFILE -> Icons.Rounded.AccountCircle
                                },
                                contentDescription = null,
                                modifier = Modifier.size(21.dp),
                                tint = if (item == tab) OperatorBlue else OperatorMuted,
                            )
                            Text(
                                item.title,
                                color = if (item == tab) OperatorBlue else OperatorMuted,
                                fontSize = 12.sp,
                                fontWeight = if (item == tab) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
        }
    }
}

/**
 * One-line accessors for OperatorWorkspaceDetails, each reading or writing one passed state.
 */
private fun offerOf(state: MutableState<R79DriverOffer?>): R79DriverOffer? = state.value

private fun stageOf(state: MutableState<String>): String = state.value

private fun loadingOf(state: MutableState<Boolean>): Boolean = state.value

private fun routeOf(state: MutableState<RoadRoute?>): RoadRoute? = state.value

private fun labelOf(state: MutableState<String?>): String? = state.value

private fun pickupOf(state: MutableState<GeoPoint?>): GeoPoint? = state.value

private fun manualOf(state: MutableState<Boolean>): Boolean = state.value

private fun gpsFailedOf(state: MutableState<Boolean>): Boolean = state.value

private fun setOffer(state: MutableState<R79DriverOffer?>, value: R79DriverOffer?) {
    state.value = value
}

private fun setPickup(state: MutableState<GeoPoint?>, value: GeoPoint?) {
    state.value = value
}

private fun setDrop(state: MutableState<GeoPoint?>, value: GeoPoint?) {
    state.value = value
}

private fun setManual(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setGpsFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRoute(state: MutableState<RoadRoute?>, value: RoadRoute?) {
    state.value = value
}

private fun setStage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLabel(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Navigation card: route summary, map actions and manual start-point controls.
@Composable
private fun OperatorWorkspaceDetails(
    job: R96ActiveJob?,
    toHeading: Boolean,
    gpsFailed: MutableState<Boolean>,
    screen: MutableState<String>,
    sheetVisible: MutableState<Boolean>,
    pendingOffer: MutableState<R79DriverOffer?>,
    stage: MutableState<String>,
    loadingRoute: MutableState<Boolean>,
    routeState: MutableState<RoadRoute?>,
    labelState: MutableState<String?>,
    onMapTap: () -> Unit,
    pickup: MutableState<GeoPoint?>,
    drop: MutableState<GeoPoint?>,
    manual: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("الملاحة والمسار", color = OperatorInk, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        // The explanation follows the route's source: job leg, offer phase, or the tap-then-locate
        // instructions when nothing is chosen.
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
        // Mirrors the screen's roadLoading, which the route effect sets.
        if (loadingOf(loadingRoute)) Text("جارٍ تحميل المسار الفعلي...", color = OperatorBlue, fontSize = 12.sp)
        routeOf(routeState)?.let { r ->
            val km = r.distanceMeters?.let { "${String.format(Locale.US, "%.1f", it / 1000.0)} كم" } ?: "—"
            // Minutes are truncated, not rounded: 1590 s gives 26.5, shown as 26. A missing value
            // shows a dash.
            val min = r.durationSeconds?.let { "${(it / 60.0).toInt()} دقيقة" } ?: "—"
            Text("المسافة: $km  •  الزمن التقريبي: $min", color = OperatorInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // The route notice, such as the sign-in or network message from the route effect.
        labelOf(labelState)?.let { Text(it, color = OperatorAmber, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Calls locateMe, which recentres the map and requests a fix.
            TextButton(onClick = { onMapTap() }) { Text("موقعي") }
            // Clearing is offered only without a job, and only when there is a manual point, a
            // preview or an active manual start.
            if (job == null && (pickupOf(pickup) != null || offerOf(pendingOffer) != null || manualOf(manual)))
                // Resets preview, points, manual flags, route, phase and notice in one go, which
                // returns the route to the live location and no destination.
                TextButton(
                    onClick = { setOffer(pendingOffer,null); setPickup(pickup,null); setDrop(drop,null); setManual(manual,false); setGpsFailed(gpsFailed,false); setRoute(routeState,null); setStage(stage,"TO_PICKUP"); setLabel(labelState,null) }
                ) { Text("مسح") }
        }
        if (job == null && offerOf(pendingOffer) == null) {
            // Turns on pick mode, switches to HOME and collapses the sheet so the map is free; the
            // next tap then sets the manual start.
            TextButton(onClick = { setGpsFailed(gpsFailed,true); setScreen(screen,"HOME"); setSheet(sheetVisible,false) }) {
                Text(if (gpsFailedOf(gpsFailed)) "المس الخريطة الآن لتحديد نقطة البداية" else "تحديد بداية يدوية عند تعذر GPS")
            }
            // The note appears only while a manual start is in use.
            if (manualOf(manual)) Text(
                "المسار من نقطة مختارة يدوياً؛ لا يُرسل هذا الموقع إلى الخادم.",
                color = OperatorAmber,
                fontSize = 11.sp
            )
        }
        // The phase switches appear only when the previewed offer has a destination, since TRIP
        // would have nothing to route to otherwise.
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

// Offer detail panel: trip/delivery summary, navigation shortcut and fare controls.
@Composable
private fun OfferDetailsContent(isRide: Boolean, offer: R79DriverOffer, operations: R79MobilityOperations, offerStates: SnapshotStateMap<Long, UUID>, scope: CoroutineScope, activeOffer: MutableState<R79DriverOffer?>, refreshTick: MutableIntState, destinationPoint: MutableState<GeoPoint?>, sheetOpen: MutableState<Boolean>, arrivalConfirmed: MutableState<Boolean>, navigationStage: MutableState<String>, screen: MutableState<String>, overlayVisible: MutableState<Boolean>, selectedPoint: GeoPoint?, onMapPickerRequested: () -> Unit, navigationTarget: MutableState<GeoPoint?>, busyJobId: MutableState<Long?>, offerError: MutableState<String?>) {
    Column(Modifier.fillMaxWidth().padding(13.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // Rides show the job number; deliveries show the merchant name, or the job number when the
        // merchant is missing.
        Text(text = if (isRide) "رحلة #${offer.jobId}" else offer.merchantName?.let { "استلام طلب من $it" } ?: "طلب توصيل #${offer.jobId}", color = OperatorInk, fontWeight = FontWeight.Bold)
        // The preparation time is shown only for deliveries.
        if (!isRide) offer.pickupReadyAt?.let { Text(text = "موعد تجهيز الطلب: $it", color = OperatorMuted, fontSize = 12.sp) }
        JourneyRoute(offer.pickup.display(), offer.destination?.display() ?: "الوجهة غير متاحة")
        // Shown only when the offer carries a straight-line distance.
        offer.straightLineKm?.let { Text(text = "المسافة المباشرة التقديرية: $it كم", color = OperatorInk, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        offer.notes?.takeIf { it.isNotBlank() }?.let { Text(text = "ملاحظات: $it", color = OperatorInk, fontSize = 12.sp) }
        Text(text = "العرض مؤقت • اقبله قبل انتهاء صلاحيته", color = OperatorMuted, fontSize = 11.sp)
        // A null fare means the server has not priced it; a missing currency shows as empty.
        val recFare = offer.agreedFare
        val recFareText = if (recFare != null) "الأجرة المؤكدة: $recFare ${offer.fareCurrency ?: ""}" else "الأجرة غير مسعّرة من الخادم"
        Text(text = recFareText, color = OperatorAmber, fontSize = 12.sp)
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            // Trace: the screen's route then starts from the live location (phase TO_PICKUP,
            // manual start cleared) and ends at the offer's pickup. With no live location yet, a
            // fix is requested.
            TextButton(onClick = { val o = offer; activeOffer.value = o; destinationPoint.value = null; sheetOpen.value = false; arrivalConfirmed.value = false; navigationStage.value = "TO_PICKUP"; navigationTarget.value = o.pickup; screen.value = "HOME"; overlayVisible.value = false; if (selectedPoint == null) onMapPickerRequested() }) { Text(if (isRide) "ملاحة إلى الراكب" else "ملاحة للاستلام") }
        }
        // The first lambda takes the accept path with a reusable request id, and the second takes
        // the decline path.
        R111DriverFareControls(operations, offer, busyJobId.value != null, isRide, { launchOfferWithRequestId(offer, offerStates, scope, busyJobId, operations, offerError, activeOffer, refreshTick) }, { launchOfferWithoutRequestId(offer, scope, busyJobId, operations, offerError, refreshTick) })
    }
}

/**
 * Marks the offer busy and starts runAcceptOffer, handing it the busy state, the notice, the
 * selected offer and the refresh tick.
 */
private fun launchOfferWithRequestId(offer: R79DriverOffer, offerRequestIds: androidx.compose.runtime.snapshots.SnapshotStateMap<Long, UUID>,
    scope: CoroutineScope, sendingOfferId: androidx.compose.runtime.MutableState<Long?>,
    operations: R79MobilityOperations, notice: androidx.compose.runtime.MutableState<String?>,
    selectedOffer: androidx.compose.runtime.MutableState<R79DriverOffer?>,
    sendingOfferCode: androidx.compose.runtime.MutableIntState) {
    // Set before the launch, so the fare controls are disabled from this recomposition on.
    sendingOfferId.value = offer.offerId
    // Reuse the request id already stored for this offer, creating one on first use
    val id = offerRequestIds[offer.offerId] ?: UUID.randomUUID().also { offerRequestIds[offer.offerId] = it }
    // The same id goes out on every retry for this offer, because the map is keyed by offer id and
    // kept per operator.
    scope.launch { runAcceptOffer(operations, offer, id, notice, selectedOffer, sendingOfferId, sendingOfferCode) }
}

/**
 * The decline path creates no request id and leaves the selected offer untouched.
 */
private fun launchOfferWithoutRequestId(offer: R79DriverOffer, scope: CoroutineScope, sendingOfferId: androidx.compose.runtime.MutableState<Long?>,
    operations: R79MobilityOperations, notice: androidx.compose.runtime.MutableState<String?>,
    sendingOfferCode: androidx.compose.runtime.MutableIntState) {
    // Marks the offer busy before the call, as the accept path does.
    sendingOfferId.value = offer.offerId
    // The busy state, notice and refresh tick go to runDeclineOffer.
    scope.launch { runDeclineOffer(operations, offer, notice, sendingOfferId, sendingOfferCode) }
}

/**
 * Identity and GPS summary in the expanded home view. The workspace passes isLive as
 * lastOnlineAcknowledged and the location warning as gpsError.
 */
@Composable
private fun OperatorHome(record: OperatorAccountRecord, isTaxi: Boolean, fleetLabel: String, operatingNotice: String,
    gpsError: String?, availabilityBusy: Boolean, serverGpsNotice: String?, lastOnlineAcknowledged: Boolean,
    onRequestAvailability: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(Modifier.size(38.dp), CircleShape, Color(0xFFF1F5F9)) {}
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(record.publicName, color = OperatorInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Example: label present and tier null gives just the label. Both null make an empty
            // join, which ifBlank replaces with the no-vehicle text.
            Text(if (isTaxi) listOfNotNull(record.vehicleLabel, record.vehicleTier).joinToString(" • ").ifBlank { "لم تُسجل مركبة للحساب" }
                else "مندوب توصيل • ${record.serviceZone ?: "منطقة العمل غير محددة"}",
                color = OperatorMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    // Green tint and GPS-connected text only for a verified presence; otherwise it prompts to
    // press start.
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
    // The warning passed in is shown in red below the card.
    gpsError?.let { Text(it, color = Color(0xFF9F3C2D), fontSize = 12.sp) }
}

/**
 * Placeholder card with a shield icon, title, detail and a status line.
 */
@Composable
private fun OperatorEmptyFeature(title: String, detail: String, status: String) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), OperatorCanvas) {
        Column(
            Modifier.padding(20.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Rounded.Shield, null, Modifier.size(31.dp), OperatorMuted)
            Text(title, color = OperatorInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = OperatorMuted, fontSize = 12.sp)
            Text(status, color = OperatorAmber, fontSize = 11.sp)
        }
    }
}

/**
 * Profile tab rows. The vehicle rows and the vehicle-state mapping appear only for taxi accounts.
 */
@Composable
private fun OperatorProfile(
    record: OperatorAccountRecord, isTaxi: Boolean, fleetLabel: String,
    onPassenger: () -> Unit, onReload: () -> Unit,
) {
    OperatorDetailRow("الاسم المهني", record.publicName)
    OperatorDetailRow("الصلاحية", if (isTaxi) "سائق AstraGo" else "مندوب AstraDelivery")
    OperatorDetailRow("رقم سجل التشغيل", record.operatorId.toString())
    OperatorDetailRow("حالة اعتماد المشغل", fleetLabel)
    OperatorDetailRow("منطقة الخدمة", record.serviceZone ?: "غير محددة")
    if (isTaxi) {
        OperatorDetailRow("المركبة", record.vehicleLabel ?: "غير محددة")
        OperatorDetailRow("الفئة", record.vehicleTier ?: "غير محددة")
        // Case-insensitive match. Example: "pending" maps to the under-review text, while null or
        // an unknown value gets the unavailable text.
        val state = when (record.vehicleState?.uppercase()) {
            "VERIFIED" -> "معتمدة إدارياً"
            "PENDING" -> "قيد المراجعة"
            "REJECTED" -> "مرفوضة"
            "SUSPENDED" -> "موقوفة"
            else -> "غير متوفرة"
        }
        OperatorDetailRow("حالة المركبة", state)
    }
    // QA accounts get an extra warning line.
    if (record.qa) Text("هذا الحساب موسوم للاختبار ولا يحق له استقبال طلبات حقيقية.", color = OperatorAmber, fontSize = 12.sp)
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Runs onReload, the same callback the header's call icon uses.
        Button(onReload, Modifier.weight(1f), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(OperatorBlue)) {
            Text("تحديث الحالة", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // Runs onPassenger, the same callback the header's text action uses.
        TextButton(onPassenger, Modifier.weight(1f)) { Text("حساب الرحلات", color = Color.LightGray) }
    }
}

// Label on the left, value (at most two lines) on the right, followed by a divider.
@Composable
private fun OperatorDetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = OperatorMuted, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = OperatorInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
    }
    HorizontalDivider(color = OperatorDivider)
}

// Tappable tile with an icon above its label.
@Composable
private fun R106DriverShortcut(label: String, image: ImageVector, onClick: () -> Unit) {
    // Uses JourneyCanvas, the canvas colour of the journey screens, not OperatorCanvas.
    Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = JourneyCanvas) {
        Column(
            Modifier.width(64.dp).padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(image, label, Modifier.size(25.dp), tint = OperatorBlue)
            Text(label, color = OperatorInk, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Card for the operator's active job: title, back-to-home action, status, route and the next trip action.
@Composable
private fun OperatorJobCard(
    job: R96ActiveJob,
    showActiveJob: MutableState<Boolean>,
    currentScreen: MutableState<String>,
    pendingTripAction: MutableState<Pair<Long, String>?>,
    accepting: Boolean,
    actionInFlight: MutableState<Boolean>,
    actionError: MutableState<String?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Job number in the title; the status follows in blue.
        Text("الرحلة الحالية • #" + job.jobId, color = OperatorInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Collapses the sheet and returns to the HOME tab without changing the job.
        TextButton(onClick = { showActiveJob.value = false; currentScreen.value = "HOME" }) { Text("العودة للرئيسية") }
        Text(
            mobilityStatusAr(job.status),
            color = OperatorBlue,
            fontWeight = FontWeight.Bold,
        )
        JourneyRoute(
            job.pickup?.display() ?: "موقع الانطلاق غير متاح",
            job.destination?.display() ?: "الوجهة غير متاحة",
        )
        // accepting is the workspace's isGo, so it selects the ride chain or the delivery chain in
        // nextTripState.
        val tripAction = nextTripState(accepting, job.status)
        if (tripAction != null) {
            // Disabled while a status change is in flight or while the jobs call has failed.
            Button(
                onClick = { pendingTripAction.value = job.jobId to tripAction },
                enabled = !actionInFlight.value && actionError.value == null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(tripActionTitle(tripAction)) }
        }
    }
}
