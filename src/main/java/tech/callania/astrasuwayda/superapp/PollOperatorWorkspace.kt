/*
 * Polls the operator's offers and then active jobs every four seconds, keeps only the taxi or
 * delivery kind, and writes the results into the Compose state holders the screen reads. Ids from
 * each poll are compared with the previous poll's id sets, and any new id switches to the requests
 * tab and expands it. A failed request empties its list and sets an error text with the result
 * code. The loop has no exit condition and stops when its coroutine is cancelled.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Refreshes offers and active jobs for the operator every few seconds, switching to the
// requests tab whenever something not seen before shows up.
internal suspend fun pollOperatorWorkspace(
    operations: R79MobilityOperations,
    offersBusy: MutableState<Boolean>,
    isTaxi: Boolean,
    seenOfferIds: MutableState<Set<Long>>,
    currentTab: MutableState<String>,
    expanded: MutableState<Boolean>,
    appContext: Context,
    service: AstraService,
    selectedOffer: MutableState<R79DriverOffer?>,
    offers: MutableState<List<R79DriverOffer>>,
    offersError: MutableState<String?>,
    seenJobIds: MutableState<Set<Long>>,
    manualOriginActive: MutableState<Boolean>,
    pickingManualOrigin: MutableState<Boolean>,
    activeJobs: MutableState<List<R96ActiveJob>>,
    activeJobCount: MutableState<Int?>,
    activeJobsError: MutableState<String?>,
) {
    while (true) {
        offersBusy.value = true
        when (val result = operations.getOffers()) {
            is R79Result.Ok -> {
                // Taxi operators see only "TAXI" items and all others see only "DELIVERY" items.
                val nextOffers = result.value.filter { it.kind == (if (isTaxi) "TAXI" else "DELIVERY") }
                // This check must run before the seen set is overwritten below, or new offers
                // would never be detected.
                if (nextOffers.any { it.offerId !in seenOfferIds.value }) {
                    currentTab.value = "REQUESTS"
                    expanded.value = true
                }
                // Every listed offer is passed to the notifier on each poll, whether it is new or
                // not.
                nextOffers.forEach { offer ->
                    MobilityTripNotifications.newOffer(appContext, service, offer.offerId)
                }
                // The set is replaced rather than merged: with previous ids {1, 2} and a poll
                // returning [2, 3], id 3 is new and the set becomes {2, 3}.
                seenOfferIds.value = nextOffers.map { it.offerId }.toSet()
                // Drop the selection once its offer is no longer listed.
                selectedOffer.value?.let { selected ->
                    if (nextOffers.none { it.offerId == selected.offerId }) selectedOffer.value = null
                }
                offers.value = nextOffers
                offersError.value = null
            }
            is R79Result.Error -> {
                // The seen set is left as it was, so offers already seen before a failed poll are
                // not treated as new when they return.
                offers.value = emptyList()
                offersError.value = "تعذر تحديث العروض (${result.code})"
            }
        }
        when (val result = operations.getActiveJobDetails()) {
            is R79Result.Ok -> {
                val nextActive = result.value.filter { it.kind == (if (isTaxi) "TAXI" else "DELIVERY") }
                if (nextActive.any { it.jobId !in seenJobIds.value }) {
                    currentTab.value = "REQUESTS"
                    expanded.value = true
                }
                nextActive.forEach { job ->
                    MobilityTripNotifications.driverState(appContext, service, job.jobId, job.status)
                }
                // Once any job is active, the offer selection and manual origin picking are reset.
                if (nextActive.isNotEmpty()) {
                    selectedOffer.value = null
                    manualOriginActive.value = false
                    pickingManualOrigin.value = false
                }
                seenJobIds.value = nextActive.map { it.jobId }.toSet()
                activeJobs.value = nextActive
                // The count becomes null on error but 0 on an empty list, so a failed poll can be
                // told apart from having no jobs.
                activeJobCount.value = nextActive.size
                activeJobsError.value = null
            }
            is R79Result.Error -> {
                activeJobs.value = emptyList()
                activeJobCount.value = null
                activeJobsError.value = "تعذر تحديث الرحلات الجارية (${result.code})"
            }
        }
        offersBusy.value = false
        delay(4_000L)
    }
}
