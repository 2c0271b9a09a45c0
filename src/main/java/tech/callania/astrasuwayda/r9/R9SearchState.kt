/*
 * Immutable snapshot of one search: query, loading flag, error and results.
 */
package tech.callania.astrasuwayda.r9

data class R9SearchState(
    val query: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val results: List<MarketplaceEntityDto> = emptyList(),
)
