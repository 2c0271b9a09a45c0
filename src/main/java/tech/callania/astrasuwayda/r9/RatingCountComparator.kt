/*
 * Wraps a comparator and, only where it reports a tie, orders entries by descending rating count.
 */
package tech.callania.astrasuwayda.r9

import kotlin.comparisons.compareValues

internal class RatingCountComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val primary = comparator.compare(o1, o2)
        if (primary != 0) return primary
        @Suppress("UNCHECKED_CAST")
        val e1 = o1 as MarketplaceEntityDto
        @Suppress("UNCHECKED_CAST")
        val e2 = o2 as MarketplaceEntityDto
        // Swapped arguments make it descending: counts 12 and 5 return negative, so 12 sorts
        // first.
        return compareValues(e2.rating.ratingCount, e1.rating.ratingCount)
    }
}
