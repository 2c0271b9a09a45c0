package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Passes loadMore = false to r100DriverHistoryLoad, so it behaves the same as
 * r100DriverHistoryErrorSync.
 */
internal suspend fun r100DriverHistorySync(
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
    loadMore = false
)
