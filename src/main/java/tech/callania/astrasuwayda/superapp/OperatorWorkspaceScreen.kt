package tech.callania.astrasuwayda.superapp

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlin.coroutines.cancellation.CancellationException
import tech.callania.astrasuwayda.AstraSuwaydaApp

internal val OperatorInk = Color(0xFF11243A)
private val OperatorMuted = Color(0xFF607187)
internal val OperatorBlue = Color(0xFF1769E8)
private val OperatorCanvas = Color(0xFFF4F7FC)
private val OperatorDivider = Color(0xFFE7EBF0)
private val OperatorAmber = Color(0xFF92621D)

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
    val unit = if (isGo) "السائق" else "المندوب"
    // The tab is saved by enum name and keyed on the service and operator, so switching operator
    // or service starts again on HOME.
    val tabName = rememberSaveable(service.key, record.operatorId) { mutableStateOf(OperatorTab.HOME.name) }
    // A saved name that matches no tab falls back to HOME instead of failing.
    val tab = OperatorTab.entries.find { it.name == tabName.value } ?: OperatorTab.HOME
    val secondaryTabSelected = tab == OperatorTab.HISTORY || tab == OperatorTab.EARNINGS || tab == OperatorTab.PROFILE
    val passengerSwitchConfirmed = rememberSaveable(service.key, record.operatorId) { mutableStateOf(false) }
    val mapStyleName = rememberSaveable(service.key, record.operatorId) { mutableStateOf("bright") }
    val followTick = remember { mutableIntStateOf(0) }
    val mapFollowMode = remember { mutableStateOf(true) }
    val context = LocalContext.current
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
    val statusAction = remember(record.operatorId, service) { mutableStateOf<Pair<Long, String>?>(null) }
    val seenOfferIds = remember(record.operatorId, service) { mutableStateOf(emptySet<Long>()) }
    val seenJobIds = remember(record.operatorId, service) { mutableStateOf(emptySet<Long>()) }
    val offerToAccept = remember(record.operatorId, service) { mutableStateOf<R79DriverOffer?>(null) }
    val realRouteDropoff = remember(record.operatorId, service) { mutableStateOf<GeoPoint?>(null) }
    val realRoutePickup = remember(record.operatorId, service) { mutableStateOf<GeoPoint?>(null) }
    val pickingManualOrigin = remember(record.operatorId, service) { mutableStateOf(false) }
    val manualOriginActive = remember(record.operatorId, service) { mutableStateOf(false) }
    val driverJourneyPhase = remember(record.operatorId, service) { mutableStateOf("TO_PICKUP") }
    val roadRoute = remember(record.operatorId, service) { mutableStateOf<RoadRoute?>(null) }
    val roadLoading = remember(record.operatorId, service) { mutableStateOf(false) }
    val navigationNotice = remember(record.operatorId, service) { mutableStateOf<String?>(null) }
    BackHandler {
        `OperatorWorkspaceScreen$lambda$76$0`(onBack, offerToAccept, driverJourneyPhase, passengerSwitchConfirmed, tabName)
    }
    val presenceContext = remember(record.operatorId, service) { mutableStateMapOf<String, Any>() }
    val claimHashState = remember { mutableStateOf<String?>(null) }
    val codState = remember { mutableStateOf<String?>(null) }
    val receiptState = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val areaPolicy = remember(context) { R89ServiceArea.fromAssets(context) }
    val presenceState by OperatorPresenceStateHolder.status.collectAsState()
    val capability = if (isGo) "TAXI" else "DELIVERY"
    // The presence holder is shared by the whole app. Its status counts here only when both the
    // operator id and the capability match this screen.
    val isPresenceForThisOperator = presenceState.operatorId != null && presenceState.operatorId == record.operatorId && presenceState.capability == capability
    val isOnline = isPresenceForThisOperator && presenceState.running
    // Verified presence needs the service to be running and to have confirmed it is online.
    // Starting and verified are both subsets of isOnline.
    val isPresenceVerified = isOnline && presenceState.confirmedOnline
    val isPresenceStarting = isOnline && presenceState.starting
    val presenceNotice = if (isPresenceForThisOperator) presenceState.notice else "اضغط ابدأ للعمل، وسيستمر GPS عند تصغير التطبيق."
    val lastLiveCurrentLocation = remember { mutableStateOf<GeoPoint?>(null) }
    // Uses the presence fix first and falls back to the last location requested on this screen.
    // Presence for another operator is ignored.
    val rtCurrentLocation = if (isPresenceForThisOperator) (presenceState.lastPoint ?: lastLiveCurrentLocation.value) else lastLiveCurrentLocation.value
    // Job routing uses only a verified presence fix. Before verification this is null, and the
    // route effect shows the "locate me first" notice.
    val location = if (isPresenceVerified) presenceState.lastPoint else null
    // Bumping offersRefreshVersion restarts this effect and reloads the data. repeatOnLifecycle
    // runs the block again on every resume and cancels it on pause, so it loads once per resume
    // and does not poll.
    LaunchedEffect(offersRefreshVersion.intValue, record.operatorId, service, lifecycleOwner) {
        // Offers and active jobs are only loaded while the screen is resumed.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            offersRefreshing.value = true
            mobilityOperations.driverOffers(isGo)
                .onSuccess { offers ->
                    if (offers.any { it.offerId !in seenOfferIds.value }) {
                        tabName.value = OperatorTab.HOME.name
                        passengerSwitchConfirmed.value = false
                    }
                    seenOfferIds.value = seenOfferIds.value + offers.map { it.offerId }
                    pendingOffers.value = offers
                    // Drops the offer being accepted once the server no longer lists it.
                    if (offers.none { it.offerId == offerToAccept.value?.offerId }) {
                        offerToAccept.value = null
                    }
                    offersTransportError.value = null
                }
                .onFailure { offersTransportError.value = it.message }
            // Cleared after success or failure. Active jobs are still fetched when the offers
            // request fails.
            offersRefreshing.value = false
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
        }
    }
    statusAction.value?.let { (bookingId, status) ->
        AlertDialog(
            onDismissRequest = { statusAction.value = null },
            confirmButton = {
                Button(onClick = {
                    `OperatorWorkspaceScreen$lambda$93$1$0$0`(
                        scope, statusAction, activeJobRefreshing, mobilityOperations, bookingId, status,
                        context, service, codState, offersRefreshVersion,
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
    // If a job refresh fails, the job is hidden even though activeJobs still holds the last list.
    val activeJob = activeJobs.value.firstOrNull()?.takeIf { activeJobError.value == null }
    // Before these statuses the job routes to pickup. From these statuses on, it routes to the
    // destination.
    val passengerOnBoard = activeJob?.status in setOf("PASSENGER_ONBOARD", "PICKED_UP", "IN_TRANSIT", "AT_DROPOFF")
    // Priority is active job, then the accepted offer in TRIP phase (starting from its pickup),
    // then a manual origin, then the live location.
    val routeOrigin = when {
        activeJob != null -> location
        offerToAccept.value != null && driverJourneyPhase.value == "TRIP" -> offerToAccept.value?.pickup
        manualOriginActive.value && realRoutePickup.value != null -> realRoutePickup.value
        else -> rtCurrentLocation
    }
    val routeDestination = when {
        activeJob != null -> if (passengerOnBoard) activeJob.destination else activeJob.pickup
        offerToAccept.value != null ->
            if (driverJourneyPhase.value == "TRIP") offerToAccept.value?.destination else offerToAccept.value?.pickup
        else -> realRouteDropoff.value
    }
    // Any change of origin, destination, offer or phase cancels the running fetch and clears the
    // old route before starting again.
    LaunchedEffect(routeOrigin, routeDestination, offerToAccept.value?.offerId, driverJourneyPhase.value) {
        roadRoute.value = null
        roadLoading.value = false
        navigationNotice.value = null
        // A destination with no origin gets a prompt instead of a silent empty map.
        if (routeDestination != null && routeOrigin == null) {
            navigationNotice.value = "اضغط زر موقعي أولاً لحساب المسار من موقع السائق الحقيقي"
            return@LaunchedEffect
        }
        if (routeOrigin == null || !routeOrigin.valid) return@LaunchedEffect
        // Invalid points or identical ends never reach the routing client.
        if (routeDestination == null || !routeDestination.valid || routeOrigin == routeDestination) return@LaunchedEffect
        roadLoading.value = true
        try {
            when (val result = RoadRouteClient.fetch(context, routeOrigin, routeDestination)) {
                is RoadRouteResult.Available -> roadRoute.value = result.route
                is RoadRouteResult.SignInRequired -> navigationNotice.value = "سجّل الدخول لحساب مسار الطريق"
                is RoadRouteResult.NetworkFailure -> navigationNotice.value = "تعذر الاتصال بخدمة المسارات"
                is RoadRouteResult.Unavailable -> navigationNotice.value = "مسار الطريق غير متاح لهذه النقاط"
                else -> navigationNotice.value = "استجابة المسار غير متاحة حالياً"
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so a superseded fetch does not overwrite the notice for
            // the new keys.
            throw e
        } catch (e: Exception) {
            navigationNotice.value = "تعذر حساب الطريق، حاول تحديث الموقع أو الوجهة"
        } finally {
            // Runs on cancellation too, so the loading flag never stays stuck.
            roadLoading.value = false
        }
    }
    val locationRequestError = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(record.operatorId, service) {
        Log.i("AstraDriverWorkspace", "R91R93_OPERATOR_WORKSPACE_RENDERED service=" + service.key)
    }
    val pendingPresenceStart = remember { mutableStateOf<String?>(null) }
    val requestCurrentLocation = rememberCurrentLocationRequest(true) { point, message ->
        `OperatorWorkspaceScreen$lambda$104$0`(
            areaPolicy, lifecycleOwner, context, record, capability, locationRequestError,
            lastLiveCurrentLocation, manualOriginActive, pickingManualOrigin, pendingPresenceStart,
            receiptState, navigationNotice, point, message,
        )
    }
    val startWork = {
        `OperatorWorkspaceScreen$lambda$105$0`(
            isOnline, lifecycleOwner, context, record, capability, requestCurrentLocation,
            pendingPresenceStart, receiptState,
        )
    }
    val stopWork = {
        if (isOnline) {
            OperatorPresenceService.requestStop(context)
        }
    }
    val humanState = OperatorRolePolicy.humanState(record.fleetState, record.qa)
    // Checks run in order of severity. A QA account is reported before the fleet state, and
    // booking is reported stopped only when the server flag is explicitly false; null skips to the
    // dispatch check.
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

    // The workspace is forced right-to-left for its Arabic text, whatever the device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        `OperatorWorkspaceScreen$lambda$107`(
            onBack, onPassenger, onReload, isGo, title, unit, secondaryTabSelected, activeJob, routeOrigin,
            routeDestination, idleHome, offerToAccept, pickingManualOrigin, realRoutePickup, manualOriginActive,
            navigationNotice, realRouteDropoff, tabName, passengerSwitchConfirmed, location, tab, mapStyleName,
            roadRoute, locationRequestError, followTick, mapFollowMode, pendingOffers, driverJourneyPhase,
            isPresenceVerified, bookingWriteEnabled, serverDispatchEnabled, record, humanState,
            offersTransportError, isOnline, requestCurrentLocation, isPresenceStarting, stopWork, startWork,
            activeJobError, pendingPresenceStart, statusAction, activeJobRefreshing, presenceNotice,
            readinessNotice, mobilityOperations, passengerOnBoard, roadLoading, activeJobCount,
            offersRefreshVersion, offersRefreshing, activeJobs, presenceContext, scope, rtCurrentLocation,
            claimHashState, codState,
        )
    }
}
