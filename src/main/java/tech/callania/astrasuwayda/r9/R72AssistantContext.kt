/*
 * Holds an optional service, domain, seen result keys and coordinates; each defaults to null or
 * empty.
 */
package tech.callania.astrasuwayda.r9

data class R72AssistantContext(
    val serviceId: String? = null,
    val domain: String? = null,
    val seenResultKeys: List<String> = emptyList(),
    val latitude: Double? = null,
    val longitude: Double? = null,
)
