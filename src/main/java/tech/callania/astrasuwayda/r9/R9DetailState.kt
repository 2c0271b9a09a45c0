/*
 * Holds an entity and its rating, each with its own loading flag, plus a draft rating, comment,
 * saving flag and message.
 */
package tech.callania.astrasuwayda.r9

data class R9DetailState(
    val entity: MarketplaceEntityDto? = null,
    val loadingDetail: Boolean = false,
    val rating: DirectRatingDto? = null,
    val loadingRating: Boolean = false,
    val myRating: Int? = null,
    val myComment: String = "",
    val saving: Boolean = false,
    val message: String? = null,
)
