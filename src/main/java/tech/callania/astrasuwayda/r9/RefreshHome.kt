package tech.callania.astrasuwayda.r9

internal suspend fun R9ViewModel.refreshHomeExtras(base: MarketplaceHomeDto, gen: Long) {
    try {
        val fresh = repository.enrichHome(base)
        // Only apply the result if no newer refresh has started meanwhile.
        if (gen == homeRevision) {
            _home.value = _home.value.copy(data = fresh)
            // Notices sync only from the result just applied, keeping them consistent with home.
            _offerNotices.value = offerStore.sync(fresh.offers)
        }
    } catch (e: Exception) {
        // A failed enrichment leaves the current home state untouched.
    }
}
