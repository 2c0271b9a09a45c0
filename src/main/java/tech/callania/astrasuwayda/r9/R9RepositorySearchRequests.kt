package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun R9Repository.searchCapability(
    plan: R14SearchPolicy.Plan,
    term: String,
): List<MarketplaceEntityDto> {
    // Only the network call is bounded by the timeout; parsing happens afterwards.
    val body =
        withTimeoutOrNull(4_000) {
            // A response that does not arrive within 4 seconds is reported as a 504 error, never
            // as an empty result.
            api.directorySearch(
                term,
                50,
            ).requireBody("تعذر تنفيذ البحث")
        }
            ?: throw R9HttpException(504, "انتهت مهلة الاتصال بدليل الخدمات")
    return parseLinkedDirectory(
        body,
        plan,
    )
}
