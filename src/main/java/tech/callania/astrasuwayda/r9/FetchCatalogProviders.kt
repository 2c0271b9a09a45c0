/*
 * Fetches catalog providers; an error status, missing body or thrown exception all yield an empty
 * list.
 */
package tech.callania.astrasuwayda.r9

internal suspend fun R9Repository.fetchCatalogProviders(): List<MarketplaceEntityDto> =
    runCatching {
        val response = api.catalogProviders()
        if (response.isSuccessful) {
            response.body()?.let { extractEntities(it) } ?: emptyList()
        } else {
            emptyList()
        }
    }.getOrDefault(emptyList())
