/*
 * Carries payload metadata as two nullable strings, both null by default.
 */
package tech.callania.astrasuwayda.r9

data class MarketplaceMetaDto(
    val generatedAt: String? = null,
    val timezone: String? = null
)
