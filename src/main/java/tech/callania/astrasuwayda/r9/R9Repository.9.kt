package tech.callania.astrasuwayda.r9

import kotlinx.coroutines.coroutineScope

class R9Repository(
    internal val api: R9Api,
    private val session: R9SessionStore,
) {
    suspend fun myRating(type: String, id: String): Pair<Int?, String?> {
        // No session, a failed response or a missing "rating" object gives a null pair, while save
        // and delete throw.
        val token = validAccessToken() ?: return null to null
        val res = api.myRating("Bearer $token", type, id)
        if (!res.isSuccessful) return null to null
        val rating = res.body()?.getAsJsonObject("rating") ?: return null to null
        return rating.get("rating")?.takeIf { !it.isJsonNull }?.asInt to
            rating.get("comment")?.takeIf { !it.isJsonNull }?.asString
    }

    suspend fun saveRating(type: String, id: String, rating: Int, comment: String?) {
        val token = validAccessToken() ?: throw R9HttpException(401, "يلزم تسجيل الدخول لإرسال التقييم")
        requireBody(
            api.putRating(
                "Bearer $token",
                type,
                id,
                DirectRatingBody(rating = rating.coerceIn(1, 5), comment = comment?.trim()?.takeIf { it.isNotEmpty() }),
            ),
            "تعذر حفظ التقييم",
        )
    }

    suspend fun deleteRating(type: String, id: String) {
        val token = validAccessToken() ?: throw R9HttpException(401, "يلزم تسجيل الدخول")
        requireBody(api.deleteRating("Bearer $token", type, id), "تعذر حذف التقييم")
    }

    private suspend fun validAccessToken(): String? {
        // Refreshes only when the access token is missing or blank and a refresh token exists; a
        // non-blank access token is returned without any expiry check.
        if (session.accessToken.isNullOrBlank() && !session.refreshToken.isNullOrBlank()) refreshAccessToken()
        return session.accessToken
    }

    private suspend fun refreshAccessToken() {
        val refresh = session.refreshToken ?: throw R9HttpException(401, "انتهت جلسة الدخول")
        val body = requireBody(api.refresh(RefreshBody(refresh)), "تعذر تجديد جلسة الدخول")
        val access = body.stringAny("access_token", "accessToken", "token") ?: throw R9HttpException(401, "انتهت جلسة الدخول")
        // If the refresh response has no new refresh token, the old one is kept.
        session.saveTokens(access, body.stringAny("refresh_token", "refreshToken") ?: refresh)
    }

    internal suspend fun enrichRatingMap(rows: List<MarketplaceEntityDto>, maxItems: Int): Map<String, MarketplaceRatingDto> {
        // Rows are deduplicated by their "type:id" key before the limit is applied.
        val unique = rows.distinctBy { "${it.entityType}:${it.entityId}" }.take(maxItems)
        val result = mutableMapOf<String, MarketplaceRatingDto>()
        // Chunks of ten load one after another, and a later batch overwrites any same key.
        unique.chunked(10).forEach { chunk ->
            val batch = coroutineScope {
                loadRatingBatch(chunk, this@R9Repository)
            }
            result += batch
        }
        return result
    }
}
