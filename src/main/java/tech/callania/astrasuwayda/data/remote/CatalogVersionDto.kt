/*
 * Carries the catalog dataset version and an optional generation time.
 */
package tech.callania.astrasuwayda.data.remote

data class CatalogVersionDto(
    val datasetVersion: String,
    val generatedAt: String?,
)
