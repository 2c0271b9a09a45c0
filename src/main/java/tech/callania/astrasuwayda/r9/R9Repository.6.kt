package tech.callania.astrasuwayda.r9

import com.google.gson.JsonElement
import java.util.Locale

class R9Repository(
    private val api: R9Api,
) {
    private val arTashkeel = Regex("[\\u064B-\\u065F\\u0670]")
    private val extraSpaces = Regex("\\s+")
    private val specialArabicChars = Regex("[^\\p{L}\\p{N} ]+")

    private fun extractAreaFollowUp(normalizedQuery: String): String? {
        // Names are spelled in normalized form (ة as ه) so they match normalizeArabic output. The
        // first match in list order wins.
        val knownAreas = listOf("شهبا", "صلخد", "السويداء", "القريا", "قنوات", "عرمان", "ملح", "المزرعه")
        return knownAreas.firstOrNull { normalizedQuery.contains(it) }
    }

    private fun groundedAssistantReply(query: String, rows: List<MarketplaceEntityDto>, followUp: Boolean): String {
        if (rows.isEmpty()) {
            return if (followUp) {
                "فهمت أن هذا تكملة لطلبك السابق، لكن لم أجد نتيجة منشورة تطابق الشرط الجديد بما يكفي. جرّب أن تذكر المنطقة أو نوع الخدمة بكلمة واضحة وسأحافظ على سياق المحادثة."
            } else {
                "فهمت أنك تبحث عن «$query»، لكنني لم أجد جهة منشورة مطابقة بما يكفي الآن. جرّب وصف الخدمة بكلمة أبسط أو أضف المنطقة، مثل: مطعم في شهبا أو طبيب أطفال في السويداء."
            }
        }
        val topRated = rows.filter { it.rating.ratingCount > 0 }
            .maxWithOrNull(compareBy<MarketplaceEntityDto> { ratingConfidenceScore(it.rating) }.thenBy { it.rating.ratingCount })
        val openNow = rows.count { it.openNow == true }
        return buildString {
            append(if (followUp) "تابعت على نفس طلبك. " else "فهمت طلبك. ")
            append("وجدت ${rows.size} جهة منشورة مرتبطة بما طلبته.")
            if (openNow > 0) append(" منها $openNow مذكورة كمفتوحة الآن.")
            topRated?.let { row ->
                append(" ومن الخيارات ذات التقييم المنشور يبرز ${row.displayNameAr} (${String.format(Locale.US, "%.1f", row.rating.averageRating)} من ${row.rating.ratingCount} تقييم).")
            }
            append(" يمكنك الآن أن تطلب: الأعلى تقييماً، المفتوح الآن، أو منطقة محددة.")
        }
    }

    /**
     * Entries with no ratings score 0. For example, 5.0 from 1 rating scores (5 + 20) / 6 ≈ 4.17,
     * while 4.5 from 20 ratings scores (90 + 20) / 25 = 4.4, so the larger sample ranks higher.
     */
    private fun ratingConfidenceScore(rating: MarketplaceRatingDto): Double {
        if (rating.ratingCount <= 0) return 0.0
        // Weighted average pulled towards 4.0 as if 5 extra ratings of that value were present.
        return (rating.averageRating * rating.ratingCount + 4.0 * 5.0) / (rating.ratingCount + 5.0)
    }

    private fun extractAssistantText(element: JsonElement): String? {
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        listOf(
            "answer_ar", "answer", "response_ar", "response", "reply_ar", "reply",
            "message_ar", "message", "summary_ar", "summary", "text"
        ).forEach { key ->
            obj.get(key)?.takeIf { it.isJsonPrimitive }?.let { p ->
                runCatching { p.asString }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            }
        }
        // Flat keys are checked before nested objects, and the "_ar" keys come before their plain
        // versions.
        listOf("assistant", "data", "result").forEach { key ->
            obj.get(key)?.takeIf { it.isJsonObject }?.let { nested ->
                extractAssistantText(nested)?.let { return it }
            }
        }
        return null
    }

    /**
     * Diacritics must be stripped before the non-letter pass, or each mark would become a space
     * and split words apart.
     */
    private fun normalizeArabic(value: String): String = value.lowercase(Locale.ROOT)
        .replace(arTashkeel, "")
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
        .replace('ى', 'ي').replace('ة', 'ه').replace('ؤ', 'و').replace('ئ', 'ي')
        .replace(specialArabicChars, " ")
        .replace(extraSpaces, " ").trim()

    suspend fun assistant(query: String): List<MarketplaceEntityDto> {
        val response = api.assistantSearch(mapOf("query" to query.trim(), "limit" to 12))
        val entities = extractEntities(requireBody(response, "تعذر تشغيل Nova Helper")).take(12)
        val ratings = enrichRatingMap(entities)
        // The key must match the "type:id" form used by the rating map. Entities without an entry
        // keep their own rating.
        return entities.map { it.copy(rating = ratings["${it.entityType}:${it.entityId}"] ?: it.rating) }
    }
}
