/*
 * Request body holding an integer rating and an optional comment.
 */
package tech.callania.astrasuwayda.r9

data class DirectRatingBody(val rating: Int, val comment: String? = null)
