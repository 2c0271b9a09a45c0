/*
 * Fetches catalog organizations, turning an error status, missing body or thrown exception into an
 * empty list.
 */
package tech.callania.astrasuwayda.r9

internal suspend fun R9Repository.fetchCatalogOrganizations(): List<MarketplaceEntityDto> =
    runCatching {
        val response = api.catalogOrganizations()
        if (response.isSuccessful) {
            response.body()?.let { extractEntities(it) } ?: emptyList()
        } else {
            emptyList()
        }
    }.getOrDefault(emptyList())
