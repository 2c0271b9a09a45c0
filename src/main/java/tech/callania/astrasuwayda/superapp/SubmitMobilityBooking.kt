/*
 * Submits a taxi booking and writes every outcome into Compose state holders passed in by the
 * caller. Control runs through four steps: a server capability check, a load of the rider's
 * existing requests, an optional check that the chosen vehicle can be booked, and then
 * createTaxiAndDispatch. The outcome becomes a history notice, a tab switch and a tracking id.
 * Each failed guard resets part of the screen state and returns early, and every normal exit sets
 * requestSending back to false.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import tech.callania.astrasuwayda.AppContainer

suspend fun submitMobilityBooking(
    appContainer: AppContainer,
    service: AstraService,
    chosenVehicle: Long?,
    operatorRecord: OperatorAccountRecord?,
    pickup: GeoPoint,
    dropoff: GeoPoint,
    serverBookingEnabledState: MutableState<Boolean>,
    requestErrorState: MutableState<String>,
    requestSendingState: MutableState<Boolean>,
    historyNoticeState: MutableState<String>,
    reviewState: MutableState<Boolean>,
    tabState: MutableState<String>,
    directTrackingIdState: MutableState<String?>,
    riderChoiceMadeState: MutableState<Boolean>,
    selectedCarIdState: MutableState<String?>,
    riderStageState: MutableState<String>,
    validationErrorState: MutableState<String?>,
    fleetResultState: MutableState<PublicFleetResult?>,
    bookingKeyState: MutableState<String>,
    notesState: MutableState<String?>,
    requestUncertainState: MutableState<Boolean>
) {
    // Screen state, read and written through delegates
    var serverBookingEnabled by serverBookingEnabledState
    var requestError by requestErrorState
    var requestSending by requestSendingState
    var historyNotice by historyNoticeState
    var review by reviewState
    var tab by tabState
    var directTrackingId by directTrackingIdState
    var riderChoiceMade by riderChoiceMadeState
    var selectedCarId by selectedCarIdState
    var riderStage by riderStageState
    var validationError by validationErrorState
    var fleetResult by fleetResultState
    // bookingKey and notes are only read here and are passed through unchanged to
    // createTaxiAndDispatch.
    val bookingKey by bookingKeyState
    val notes by notesState
    var requestUncertain by requestUncertainState

    // This check runs first so that nothing is loaded or sent while the server reports booking as
    // unavailable.
    val currentBookingEnabled = MobilityCapabilitiesClient.bookingEnabled()
    if (!currentBookingEnabled) {
        serverBookingEnabled = false
        requestError = "الحجز غير متاح على الخادم حالياً"
        requestSending = false
        return
    }

    // A load failure becomes null so the submit can go on, but cancellation is rethrown so the
    // coroutine still stops.
    val activity = try {
        appContainer.mobilityReadOnlyRepository.loadMyRequests(service)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // Creating is allowed only when the load succeeded, no items are unclassified, and no item is
    // in a non-terminal state. A null activity makes the comparison null == false, which is false.
    // Empty items give any() = false, which allows creating.
    val mayCreate = activity
        ?.takeIf { it.unclassifiedCount <= 0 }
        ?.items
        ?.any { it.status !in terminalMobilityStates } == false
    if (mayCreate) {
        // With no chosen vehicle, any matching driver can take the ride, so the vehicle checks are
        // skipped.
        chosenVehicle?.let { selectedId ->
            if (operatorRecord?.vehicleId == selectedId) {
                review = false
                riderChoiceMade = false
                selectedCarId = null
                riderStage = "CHOOSE"
                validationError = "OWN_VEHICLE_NOT_BOOKABLE"
                requestSending = false
                return
            }
            // The fleet is reloaded and published so the chooser shows current cars. Any result
            // other than Available makes the vehicle ineligible. A car qualifies only if its id
            // parses to the chosen Long, it allows exact selection, and its driver is not the
            // signed-in operator.
            val fleet = PublicFleetClient.load()
            fleetResult = fleet
            val eligible = (fleet as? PublicFleetResult.Available)?.cars
                ?.any { candidate -> candidate.vehicleId?.toLongOrNull() == selectedId && candidate.canSelectExactVehicle() && (operatorRecord == null || operatorRecord.operatorId.toString() != candidate.driverId) } == true
            if (!eligible) {
                review = false
                riderStage = "CHOOSE"
                riderChoiceMade = false
                selectedCarId = null
                validationError = "SELECTED_VEHICLE_PICKUP_UNAVAILABLE"
                requestSending = false
                return
            }
        }
    }
    // One notice covers a request that is already active. The other covers a failed or
    // unclassified load, where the active state is unknown. directTrackingId is null when no
    // active item is found.
    if (!mayCreate) {
        historyNotice = if (activity?.items?.any { it.status !in terminalMobilityStates } == true) {
            "لديك طلب جارٍ بالفعل؛ لا حاجة لإرسال طلب جديد."
        } else {
            "تعذر التحقق من الطلبات الحالية. راجع طلباتي قبل الإرسال."
        }
        review = false
        tab = "history"
        requestSending = false
        directTrackingId = activity?.items?.firstOrNull { it.status !in terminalMobilityStates }?.id
        return
    }
    when (
        val result = appContainer.mobilityOperations.createTaxiAndDispatch(
            pickup,
            dropoff,
            bookingKey,
            chosenVehicle,
            notes.orEmpty()
        )
    ) {
        is R79Result.Ok -> {
            val value = result.value
            // The branches are checked in order, so a dispatch status other than 200 wins over the
            // booking status. Missing offers count as 0.
            val dispatchSummary = when {
                value.dispatchHttpStatus != 200 -> "لم يتأكد البحث عن سائق (${value.dispatchStatus}). راجع الطلب الجاري."
                value.bookingStatus !in dispatchableMobilityStates -> mobilityStatusAr(value.bookingStatus)
                (value.offers ?: 0) > 0 -> "تم إرسال عروض للسائقين؛ بانتظار القبول."
                else -> "راجع حالة البحث عن سائق من الطلب الجاري."
            }
            historyNotice = "تم حفظ الطلب #${value.jobId}. $dispatchSummary"
            requestUncertain = false
            review = false
            tab = "history"
            directTrackingId = value.jobId.toString()
            requestSending = false
        }
        is R79Result.Error -> {
            // For example, a 503 with any code marks the request as uncertain, because the server
            // may have saved it.
            requestUncertain = result.code.contains("UNCONFIRMED") ||
                result.code.contains("MISSING_ID") ||
                result.httpStatus in 500..599
            // This returns before requestError is set, so the rider only sees the validation error
            // and the refreshed fleet.
            if (result.code == "SELECTED_VEHICLE_UNAVAILABLE") {
                review = false
                riderStage = "CHOOSE"
                riderChoiceMade = false
                selectedCarId = null
                validationError = "SELECTED_VEHICLE_PICKUP_UNAVAILABLE"
                fleetResult = PublicFleetClient.load()
                requestSending = false
                return
            }
            // On a conflict or an uncertain outcome, requests are queried again so tracking can
            // point at the one the server holds. If that query fails, the tracking id is left
            // null.
            if (result.httpStatus == 409 || requestUncertain) {
                historyNotice = if (result.code == "CUSTOMER_ACTIVE_REQUEST_EXISTS") {
                    "لديك طلب جارٍ بالفعل. تابع الطلب أو ألغِه قبل إنشاء طلب جديد."
                } else {
                    "راجع طلبك لدى الخادم قبل إعادة الإرسال (${result.code})."
                }
                review = false
                tab = "history"
                directTrackingId = try {
                    appContainer.mobilityReadOnlyRepository.loadMyRequests(service)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }?.items?.firstOrNull { it.status !in terminalMobilityStates }?.id
            }
            // This is also set after the conflict branch above, so the rider sees both the history
            // notice and this error.
            requestError = when (result.httpStatus) {
                401 -> "انتهت جلسة الدخول. سجل الدخول مجدداً."
                403 -> "رفض الخادم صلاحية الطلب (${result.code})."
                422 -> "رفض الخادم البيانات. راجع المواقع وحدد الرحلة من جديد."
                else -> "لم يتأكد إنشاء الطلب (${result.code}). افحص طلباتي قبل إعادة الإرسال."
            }
            requestSending = false
        }
    }
}
