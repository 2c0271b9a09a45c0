/*
 * Adapts an item-based key function to lookup by position in items.
 */
package tech.callania.astrasuwayda.r9

internal class SearchItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
