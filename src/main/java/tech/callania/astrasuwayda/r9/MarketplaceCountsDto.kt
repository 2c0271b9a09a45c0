/*
 * Holds marketplace tallies as five Int fields, each defaulting to zero when omitted.
 */
package tech.callania.astrasuwayda.r9

data class MarketplaceCountsDto(
    val organizations: Int = 0,
    val providers: Int     = 0,
    val entities: Int      = 0,
    val ratedEntities: Int = 0,
    val openNow: Int       = 0
)
