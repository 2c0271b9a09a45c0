/*
 * Groups the server's mobility status strings into terminal, cancellable and dispatchable sets,
 * and maps each known status to an Arabic label.
 */
package tech.callania.astrasuwayda.superapp

val terminalMobilityStates = setOf(
    "COMPLETED", "DELIVERED", "CANCELLED", "EXPIRED", "FAILED", "FAILED_DELIVERY"
)

val cancellableMobilityStates = setOf(
    "REQUESTED", "SEARCHING", "SEARCHING_COURIER", "OFFERED",
    "ACCEPTED", "DRIVER_EN_ROUTE", "COURIER_EN_ROUTE_TO_PICKUP"
)
/**
 * Dispatchable states are a subset of the cancellable ones: only the waiting-for-a-match states,
 * before any offer or acceptance.
 */
val dispatchableMobilityStates =
    setOf("REQUESTED", "SEARCHING", "SEARCHING_COURIER")

/**
 * Unknown statuses fall through to else, which shows the raw server value after a generic Arabic
 * prefix, so new server states still get a label.
 */
fun mobilityStatusAr(status: String): String =
    when (status) {
        "REQUESTED", "SEARCHING" -> "بانتظار العثور على سائق أو مندوب"
        "ACCEPTED" -> "تم قبول الطلب"
        "DRIVER_EN_ROUTE" -> "في الطريق إلى نقطة الانطلاق"
        "COURIER_EN_ROUTE_TO_PICKUP" -> "في الطريق إلى نقطة الانطلاق"
        "AT_PICKUP" -> "وصل إلى نقطة الانطلاق"
        "PASSENGER_ONBOARD", "IN_TRANSIT", "PICKED_UP" -> "الرحلة جارية"
        "AT_DROPOFF" -> "وصل إلى موقع التسليم"
        "COMPLETED", "DELIVERED" -> "مكتمل"
        "CANCELLED" -> "ملغى"
        "EXPIRED" -> "انتهت صلاحية الطلب"
        "FAILED", "FAILED_DELIVERY" -> "تعذر إتمام الطلب"
        "OFFERED" -> "بانتظار قبول العرض من السائق أو المندوب"
        "DRIVER_ARRIVED" -> "وصل إلى نقطة الانطلاق"
        "SEARCHING_COURIER" -> "بانتظار العثور على سائق أو مندوب"
        else -> "حالة الخادم: $status"
    }
