package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Identical to r100DriverHistorySync: both pass loadMore = false, and only
 * r100DriverHistoryLoadMore passes true.
 */
internal suspend fun r100DriverHistoryErrorSync(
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
