package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Identical to r100DriverHistoryRefreshFirst: both pass reload = false, and only
 * r100DriverHistoryReloadAll passes true.
 */
internal suspend fun r100DriverHistoryRefreshSecond(
    operations: R79MobilityOperations,
    busy: MutableState<Boolean>,
    next: MutableState<Long?>,
    errorCode: MutableState<Int?>,
    items: MutableState<List<JsonObject>>,
    loaded: MutableState<Boolean>
) = r100DriverHistoryLoad(
    operations = operations,
    loading = busy,
    nextBefore = next,
    errorCode = errorCode,
    items = items,
    historyLoaded = loaded,
    reset = false
)
