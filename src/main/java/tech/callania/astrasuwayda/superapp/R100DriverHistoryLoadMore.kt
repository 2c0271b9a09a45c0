package tech.callania.astrasuwayda.superapp

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * This is the only history wrapper that passes loadMore = true. The two sync functions pass
 * false.
 */
internal suspend fun r100DriverHistoryLoadMore(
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
    loadMore = true
)
