/*
 * Adapts an item-based content-type function to lookup by position in items.
 */
package tech.callania.astrasuwayda.r9

internal class SearchItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
