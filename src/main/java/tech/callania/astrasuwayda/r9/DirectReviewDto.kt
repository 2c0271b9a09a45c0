/*
 * One review entry; rating defaults to zero and every other field to null.
 */
package tech.callania.astrasuwayda.r9

data class DirectReviewDto(
    val rating: Int = 0,
    val comment: String? = null,
    val createdAt: String? = null,
    val source: String? = null
)
