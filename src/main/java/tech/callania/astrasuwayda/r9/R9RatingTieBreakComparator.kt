/*
 * Only when the base comparator reports a tie are the two entities ordered by average rating.
 */
package tech.callania.astrasuwayda.r9

import kotlin.comparisons.compareValues

internal class R9RatingTieBreakComparator(
    private val baseComparator: Comparator<MarketplaceEntityDto>,
) : Comparator<MarketplaceEntityDto> {
    override fun compare(
        a: MarketplaceEntityDto,
        b: MarketplaceEntityDto,
    ): Int {
        val baseResult = baseComparator.compare(a, b)
        return if (baseResult != 0) {
            baseResult
        } else {
            // Ascending: on a tie with ratings 3.5 and 4.2 the result is negative, so a sorts
            // first.
            compareValues(
                a.rating.averageRating,
                b.rating.averageRating,
            )
        }
    }
}
