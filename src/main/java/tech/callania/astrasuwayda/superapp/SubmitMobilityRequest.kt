/*
 * Sends a delivery draft only after a fresh lookup shows no open request, then maps the result
 * into screen state. On success it stores the job id for tracking. On error it sets requestError
 * and marks the outcome uncertain. requestSending is reset in the finally block on every path.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import tech.callania.astrasuwayda.AppContainer

internal suspend fun submitMobilityRequest(
    appContainer: AppContainer,
    service: AstraService,
    draft: AstraDeliveryDraft,
    historyNotice: MutableState<String>,
    review: MutableState<Boolean>,
    tab: MutableState<String>,
    bookingKey: MutableState<String>,
    requestUncertain: MutableState<Boolean>,
    directTrackingId: MutableState<String?>,
    requestError: MutableState<String>,
    requestSending: MutableState<Boolean>
) {
    try {
        // A new request is only sent when a fresh list shows no request still in progress;
        // a failed lookup counts as "unknown" and sends the user to the history tab.
        val fresh = try {
            appContainer.mobilityReadOnlyRepository.loadMyRequests(service)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // An unclassified count above zero blocks sending, just as an open request does.
        if (fresh == null ||
            fresh.unclassifiedCount > 0 ||
            fresh.items.any { it.status !in terminalMobilityStates }
        ) {
            historyNotice.value = "راجع طلباتك الحالية قبل إنشاء طلب آخر."
            review.value = false; tab.value = "history"; return
        }
        val result = appContainer.mobilityOperations.createDeliveryAndDispatch(draft, bookingKey.value)
        when (result) {
            is R79Result.Ok -> {
                requestUncertain.value = false
                review.value = false
                tab.value = "history"
                historyNotice.value =
                    "تم حفظ طلب التوصيل #${result.value.jobId}. تابع تأكيد المندوب."
                directTrackingId.value = result.value.jobId.toString()
            }
            is R79Result.Error -> {
                // For example, httpStatus -1 or 503, or a code containing UNCONFIRMED, makes the
                // outcome uncertain, while 400 with another code does not.
                requestUncertain.value = result.httpStatus < 0 ||
                    result.httpStatus in 500..599 ||
                    result.code.contains("UNCONFIRMED")
                requestError.value =
                    when {
                        // The order of checks matters: the not-activated code wins over 409 and
                        // over uncertainty, so a 503 with that code still shows the activation
                        // message.
                        result.code == "DELIVERY_WRITE_NOT_ACTIVATED" ->
                            "خدمة إرسال طلبات التوصيل لم تُفعّل على الخادم بعد."
                        result.httpStatus == 409 -> "الطلب قيد المعالجة؛ تحقق من طلباتي."
                        requestUncertain.value -> "النتيجة غير مؤكدة؛ افتح طلباتي قبل إعادة الإرسال."
                        else -> "لم يتم تأكيد الطلب (${result.code})."
                    }
                // Only uncertain errors move to history. A plain rejection leaves the current tab
                // and review state as they are.
                if (requestUncertain.value) {
                    review.value = false; tab.value = "history"
                }
            }
        }
    } finally {
        requestSending.value = false
    }
}
