/*
 * Normalizes Arabic and Latin text for matching. `rank` and `withoutArticles` rely on `normalize`,
 * which lowercases, applies NFKD and strips Arabic diacritics and tatweel. It also folds letter
 * variants and collapses every run of non-letter, non-digit characters into one space. `rank`
 * scores a query against aliases in both plain and article-stripped forms.
 */
package tech.callania.astrasuwayda.superapp

import java.text.Normalizer
import java.util.Locale

object R90GSearchText {
    private val marks = Regex("[\\u064B-\\u065F\\u0670\\u0640]")
    private val separators = Regex("[^\\p{L}\\p{N}]+")

    fun normalize(value: String): String = Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFKD)
        .replace(marks, "")
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ى', 'ي').replace('ة', 'ه')
        .replace(separators, " ")
        .trim()
        .replace(Regex(" +"), " ")

    private fun stripArticle(word: String): String =
        if (word.length >= 4 && word.startsWith("ال") && word[2] in '\u0621'..'\u064A') word.substring(2) else word

    fun withoutArticles(value: String): String = normalize(value).split(' ').joinToString(" ") { stripArticle(it) }.trim()

    fun rank(query: String, aliases: List<String>): Int? {
        val normalizedQuery = normalize(query)
        // Queries shorter than two normalized characters never match.
        if (normalizedQuery.length < 2) return null
        val queryWithoutArticles = withoutArticles(query)
        var best: Int? = null
        for (alias in aliases) {
            if (alias.isBlank()) continue
            val normalized = normalize(alias)
            val withoutArticle = withoutArticles(alias)
            val current = when {
                // 0 means exact, 1 prefix and 2 substring; a lower score is better.
                normalized == normalizedQuery || withoutArticle == queryWithoutArticles -> 0
                normalized.startsWith(normalizedQuery) || withoutArticle.startsWith(queryWithoutArticles) -> 1
                normalized.contains(normalizedQuery) || withoutArticle.contains(queryWithoutArticles) -> 2
                else -> null
            }
            if (current != null && (best == null || current < best)) best = current
            // Nothing can beat 0, so the remaining aliases are skipped.
            if (best == 0) break
        }
        return best
    }

    /**
     * Prefers the first name containing an Arabic letter, then the first entry, then an empty
     * string.
     */
    fun displayName(names: List<String>): String = names.firstOrNull { value -> value.any { it in '\u0621'..'\u064A' } }
        ?: names.firstOrNull()
        ?: ""
}
