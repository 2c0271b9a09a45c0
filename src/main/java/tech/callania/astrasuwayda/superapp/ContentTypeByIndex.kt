/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package tech.callania.astrasuwayda.superapp

internal class ContentTypeByIndex(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
