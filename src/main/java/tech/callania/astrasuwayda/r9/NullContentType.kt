/*
 * Returns null for every item, giving all items one shared content type.
 */
package tech.callania.astrasuwayda.r9

internal object NullContentType {
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
