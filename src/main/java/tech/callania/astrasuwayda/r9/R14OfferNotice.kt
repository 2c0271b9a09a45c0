package tech.callania.astrasuwayda.r9

/**
 * One published offer the user was told about; read stays true once the user has seen it.
 */
data class R14OfferNotice(val id: String, val offer: MarketplaceOfferDto, val read: Boolean = false)
