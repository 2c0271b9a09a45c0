package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonObject

/** One page of the driver history; nextPageId is null on the last page. */
data class R100RideHistoryPage(val items: List<JsonObject>, val nextPageId: Long?)
