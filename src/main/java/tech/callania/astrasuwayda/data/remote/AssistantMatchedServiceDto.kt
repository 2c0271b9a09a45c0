/*
 * Describes one matched service: its id, its name, an optional breadcrumb and a relevance score
 * that defaults to 0.0.
 */
package tech.callania.astrasuwayda.data.remote

data class AssistantMatchedServiceDto(
    val id: String,
    val nameAr: String,
    val categoryBreadcrumbAr: String?,
    val relevance: Double = 0.0
)
