/*
 * Finds the user's first request for the service that is not in a terminal state. If there is one,
 * it switches to the history tab with a notice and sets direct tracking to that request's id. It
 * does nothing for non-taxi services, in operator mode, without an identity, or while a request is
 * being sent.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import tech.callania.astrasuwayda.AppContainer
import tech.callania.astrasuwayda.r9.R9AuthState

/** عند دخول التاكسي ابحث عن رحلة جارية لعرض حالتها من نفس الشاشة */
internal suspend fun loadTaxiTrackingNotice(
    isTaxi: Boolean,
    appContainer: AppContainer,
    service: AstraService,
    operatorMode: MutableState<Boolean>,
    auth: State<R9AuthState>,
    requestSending: MutableState<Boolean>,
    historyNotice: MutableState<String>,
    review: MutableState<Boolean>,
    tab: MutableState<String>,
    directTrackingId: MutableState<String?>
) {
    if (!isTaxi || operatorMode.value || auth.value.identity == null || requestSending.value) return
    try {
        val active = appContainer.mobilityReadOnlyRepository.loadMyRequests(service).items
            .firstOrNull { it.status !in terminalMobilityStates }
        if (active != null) {
            historyNotice.value = "لديك رحلة جارية؛ تابع حالتها من هنا."
            review.value = false
            tab.value = "history"
            directTrackingId.value = active.id
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, while any other error is
        // swallowed.
        throw e
    } catch (e: Exception) {
        // A failed lookup leaves the screen as it is.
    }
}
