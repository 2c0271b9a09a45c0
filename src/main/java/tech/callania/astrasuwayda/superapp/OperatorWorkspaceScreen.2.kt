package tech.callania.astrasuwayda.superapp

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

// Back press: close the selected offer first, then return to the home screen,
// then close the menu, and only then leave the workspace.
private fun handleBack(
    onExit: () -> Unit,
    selectedOffer: MutableState<R79DriverOffer?>,
    hint: MutableState<String>,
    menuOpen: MutableState<Boolean>,
    screen: MutableState<String>,
) {
    if (getSelectedOffer(selectedOffer) != null) {
        setSelectedOffer(selectedOffer, null)
        // Closing an offer resets the hint to TO_PICKUP, so the next selection starts from the
        // pickup step.
        setHint(hint, "TO_PICKUP")
        setMenuOpen(menuOpen, false)
    } else if (getScreen(screen) != "HOME") {
        setScreen(screen, "HOME")
        setMenuOpen(menuOpen, false)
    } else if (getMenuOpen(menuOpen)) {
        setMenuOpen(menuOpen, false)
    } else {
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

private fun confirmPendingAction(
    scope: CoroutineScope,
    pendingAction: MutableState<Pair<Long, String>?>,
    refreshingJobs: MutableState<Boolean>,
    operations: R79MobilityOperations,
    tripId: Long,
    nextStatus: String,
    context: Context,
    service: AstraService,
    jobsMessage: MutableState<String>,
    jobsRefreshKey: MutableIntState,
) {
    // Clear the pending action before the request, so the confirm prompt closes and the same
    // transition is not sent twice.
    setPendingAction(pendingAction, null)
    setRefreshingJobs(refreshingJobs, true)
    scope.launch {
        operations.updateTripStatus(tripId, nextStatus)
            .onSuccess {
                // Bumping the key makes anything keyed on it reload the jobs, so the list shows
                // the server's new status.
                jobsRefreshKey.intValue += 1
            }
            .onFailure { error ->
                jobsMessage.value = context.apiError(error, service)
            }
        // Runs after both success and failure, so the refresh indicator clears either way.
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
 * Keyed by the target state from nextTripState, so each label names the step into that state.
 * Other states fall back to mobilityStatusAr.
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
    lastPoint: MutableState<GeoPoint?>,
    point: MutableState<GeoPoint?>,
    locating: MutableState<Boolean>,
    pickingOnMap: MutableState<Boolean>,
    startError: MutableState<String?>,
    pendingTrackingStart: MutableState<Boolean>,
    note: MutableState<String>,
    location: GeoPoint?,
    error: String?,
) {
    // A valid fix ends any manual map picking and clears a previous start error.
    if (location != null && location.valid) {
        setLastPoint(lastPoint, location)
        setPoint(point, location)
        setLocating(locating, false)
        setPickingOnMap(pickingOnMap, false)
        setStartError(startError, null)
        if (getPendingTrackingStart(pendingTrackingStart)) {
            // Clear the flag before trying to start, so one permission grant leads to at most one
            // start attempt, whatever the outcome.
            setPendingTrackingStart(pendingTrackingStart, false)
            // Longitude goes first here, then latitude. A null area fails this check, and the
            // message below reports that the area could not be checked rather than that the fix is
            // outside it.
            if (R89ServiceArea.covers(area, location.longitude, location.latitude) &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                if (!OperatorPresenceService.requestStart(context, record.operatorId, token)) {
                    setStartError(
                        startError,
                        "تعذر تشغيل خدمة الموقع. تحقق من صلاحيات الهاتف.",
                    )
                }
            } else {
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
        setStartError(startError, error ?: "تعذر تحديد موقع GPS")
        // A failed fix drops the pending start, so a later fix cannot start tracking without the
        // operator asking again.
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
    // Does nothing while tracking is already on or the screen is not resumed, so repeated taps
    // never queue a second start.
    if (!alreadyTracking && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        setStartError(startError, null)
        if (OperatorPresenceService.hasLocationAccess(context)) {
            if (!OperatorPresenceService.requestStart(context, record.operatorId, token)) {
                setStartError(
                    startError,
                    "تعذر بدء التتبع المستمر. تحقق من صلاحيات GPS.",
                )
            }
        } else {
            // Set the flag before asking for permission, so the next valid fix handled by
            // onLocationResult finishes the start.
            setPendingTrackingStart(pendingTrackingStart, true)
            requestPermission()
        }
    }
}
