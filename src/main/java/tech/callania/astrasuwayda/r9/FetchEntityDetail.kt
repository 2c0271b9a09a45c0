/*
 * Loads full entity detail; any failure returns the passed entity unchanged.
 */
package tech.callania.astrasuwayda.r9

suspend fun R9ViewModel.fetchEntityDetail(entity: MarketplaceEntityDto): MarketplaceEntityDto =
    runCatching { repository.entityDetail(entity) }.getOrDefault(entity)
