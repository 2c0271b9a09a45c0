/*
 * Immutable home state; defaults mean loading, not refreshing, no error, default
 * MarketplaceHomeDto data.
 */
package tech.callania.astrasuwayda.r9

data class R9HomeState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val data: MarketplaceHomeDto = MarketplaceHomeDto(),
)
