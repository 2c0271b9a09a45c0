/*
 * Named search passes only the plan's raw text to published-name discovery.
 */
package tech.callania.astrasuwayda.r9

internal suspend fun R9Repository.searchNamed(plan: R14SearchPolicy.Plan): List<MarketplaceEntityDto> =
    discoverPublishedNames(plan.raw)
