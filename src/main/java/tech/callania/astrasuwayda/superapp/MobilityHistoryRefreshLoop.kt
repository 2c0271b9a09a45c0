package tech.callania.astrasuwayda.superapp

import android.content.Context

import androidx.compose.runtime.MutableState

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
