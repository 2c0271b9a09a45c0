package tech.callania.astrasuwayda.superapp

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Pause between two history refreshes. */
const val MOBILITY_HISTORY_REFRESH_MS = 5_000L

/**
 * Refreshes the mobility history, then waits [MOBILITY_HISTORY_REFRESH_MS],
 * over and over; it ends only when the calling coroutine is cancelled.
 */
internal suspend fun mobilityHistoryRefreshLoop(
    authenticated: Boolean,
    mobilityRepo: MobilityReadOnlyRepository,
    service: AstraService,
    mobilityLoading: MutableState<Boolean>,
    mobilityResult: MutableState<MobilityActivityResult?>,
    mobilityError: MutableState<String?>,
    notificationContext: Context,
    priorStates: MutableState<Map<String, String>>,
    refresh: suspend (
        Boolean,
        MobilityReadOnlyRepository,
        AstraService,
        MutableState<Boolean>,
        MutableState<MobilityActivityResult?>,
        MutableState<String?>,
        Context,
        MutableState<Map<String, String>>,
    ) -> Unit,
) {
    // The wait starts after each refresh ends, so a 1 s refresh repeats about every 6 s.
    while (true) {
        // An exception thrown by refresh ends the loop.
        refresh(
            authenticated,
            mobilityRepo,
            service,
            mobilityLoading,
            mobilityResult,
            mobilityError,
            notificationContext,
            priorStates,
        )
        // Cancellation during the wait throws here and ends the loop.
        delay(MOBILITY_HISTORY_REFRESH_MS)
    }
}

/**
 * One refresh for [mobilityHistoryRefreshLoop]: loads "my requests", or says why it cannot, and
 * notifies each request whose status changed since the previous load (not one seen for the first
 * time). A failed load keeps the last list on screen.
 */
internal suspend fun refreshMobilityHistory(
    authenticated: Boolean,
    mobilityRepo: MobilityReadOnlyRepository,
    service: AstraService,
    mobilityLoading: MutableState<Boolean>,
    mobilityResult: MutableState<MobilityActivityResult?>,
    mobilityError: MutableState<String?>,
    notificationContext: Context,
    priorStates: MutableState<Map<String, String>>,
) {
    if (!authenticated) {
        mobilityResult.value = null
        mobilityError.value = "سجّل الدخول لعرض طلباتك."
        return
    }
    mobilityLoading.value = true
    try {
        val loaded = mobilityRepo.loadMyRequests(service)
        loaded.items.forEach { item ->
            val before = priorStates.value[item.id]
            if (before != null && before != item.status) {
                MobilityTripNotifications.customerState(notificationContext, service, item.id, item.status)
            }
        }
        priorStates.value = loaded.items.associate { it.id to it.status }
        mobilityResult.value = loaded
        mobilityError.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: MobilityReadError) {
        mobilityError.value = when (e) {
            MobilityReadError.AuthRequired -> "انتهت جلسة الدخول. سجّل الدخول مجدداً."
            MobilityReadError.AccessDenied -> "لا يملك هذا الحساب صلاحية عرض الطلبات."
            MobilityReadError.ApiUnavailable -> "خدمة الطلبات غير متاحة حالياً."
            MobilityReadError.InvalidContract -> "لم نتمكن من قراءة رد الخادم."
            is MobilityReadError.ServerError -> "تعذر جلب الطلبات من الخادم (${e.message})."
        }
    } catch (e: Exception) {
        mobilityError.value = "تعذر الاتصال بالخادم. سنعيد المحاولة تلقائياً."
    } finally {
        mobilityLoading.value = false
    }
}
