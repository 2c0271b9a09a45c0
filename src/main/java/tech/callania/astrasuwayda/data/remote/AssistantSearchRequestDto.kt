/*
 * Assistant search query with optional coordinates and a result limit, 20 unless set.
 */
package tech.callania.astrasuwayda.data.remote

data class AssistantSearchRequestDto(
    val query: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val limit: Int = 20
)
