/*
 * Unit-tests plain Kotlin rules with no Android runtime. R14SearchPolicy.plan turns a query into
 * an intent, a raw term, a list of search queries and a chicken flag, and accepts then filters
 * linked records against that plan. R14ConversationPolicy.classify sorts chat turns, and
 * socialReply answers only the social kinds. Three comparators order marketplace entities by
 * rating, but only where a base comparator leaves them equal.
 */
package tech.callania.astrasuwayda.r9

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.callania.astrasuwayda.r9.R14ConversationPolicy.Kind
import tech.callania.astrasuwayda.r9.R14SearchPolicy.Intent

/** The search and conversation rules of the marketplace, and the rating tie-breakers. */
class R14PoliciesTest {
    private fun intent(query: String) = R14SearchPolicy.plan(query).intent

    /**
     * Builds a record linked to service "s1" by default. Tests pass null to make it unlinked.
     */
    private fun record(serviceId: String? = "s1", breadcrumb: String? = null, serviceName: String? = null, name: String = "جهة", description: String? = null) =
        R14SearchPolicy.LinkedRecord(serviceId, serviceName, breadcrumb, name, serviceDescriptionAr = description)

    @Test
    fun planPicksTheIntentInOrder() {
        // When a query holds words of two intents, the earlier intent wins: children over teeth,
        // teeth over doctor, and kindergarten over doctor.
        assertEquals(Intent.PEDIATRICS, intent("طبيب أسنان للأطفال"))
        assertEquals(Intent.DENTISTRY, intent("دكتور اسنان"))
        assertEquals(Intent.KINDERGARTENS, intent("دكتور روضة"))
        // Doctor words count only as whole words.
        assertEquals(Intent.GENERAL, intent("الدكتورة سلمى"))
        // A doctor query searches both for itself and for the doctors' category word.
        assertEquals(listOf("طبيب", "الأطباء"), R14SearchPolicy.plan("طبيب").queries)

        val chicken = R14SearchPolicy.plan("بدي  مطعم دجاج")
        assertEquals(Intent.RESTAURANTS to true, chicken.intent to chicken.requireChicken)
        // The double space is collapsed. The raw query comes first, then the category term.
        assertEquals(listOf("بدي مطعم دجاج", "مطاعم"), chicken.queries)
        // The chicken flag is set only when the intent is restaurants.
        assertFalse(R14SearchPolicy.plan("صيدلية دجاج").requireChicken)

        val nearest = R14SearchPolicy.plan("الصيدلية الأقرب")
        // "الأقرب" is removed from the raw term, leaving the category word to search for.
        assertEquals(Triple("الصيدلية", Intent.PHARMACIES, listOf("الصيدلية", "صيدلية")), Triple(nearest.raw, nearest.intent, nearest.queries))
    }

    @Test
    fun acceptsOnlyRecordsLinkedToTheIntentsCategory() {
        val pediatrics = R14SearchPolicy.plan("طبيب أطفال")
        assertTrue(R14SearchPolicy.accepts(pediatrics, record(breadcrumb = "الأطباء > طب الأطفال")))
        // Without a service id, a record is refused even when its breadcrumb matches.
        assertFalse(R14SearchPolicy.accepts(pediatrics, record(serviceId = null, breadcrumb = "الأطباء > طب الأطفال")))
        // A breadcrumb that contains "الأطفال" under education is not pediatrics.
        assertFalse(R14SearchPolicy.accepts(pediatrics, record(breadcrumb = "التعليم > رياض الأطفال")))
        // Teeth may come from the service name; being a doctor only from the category.
        assertTrue(R14SearchPolicy.accepts(R14SearchPolicy.plan("دكتور اسنان"), record(breadcrumb = "الأطباء > طب عام", serviceName = "تنظيف الأسنان")))
        assertFalse(R14SearchPolicy.accepts(R14SearchPolicy.plan("دكتور اسنان"), record(breadcrumb = "الصحة", serviceName = "طبيب أسنان")))

        val chicken = R14SearchPolicy.plan("مطعم دجاج")
        // For a chicken plan, the word must appear in the service description as well as under the
        // restaurants breadcrumb.
        assertTrue(R14SearchPolicy.accepts(chicken, record(breadcrumb = "المطاعم > مشاوي", description = "دجاج مشوي")))
        assertFalse(R14SearchPolicy.accepts(chicken, record(breadcrumb = "المطاعم > مشاوي", description = "لحم")))

        // Free text: every word of two letters or more, filler words aside, somewhere in the record.
        assertTrue(R14SearchPolicy.accepts(R14SearchPolicy.plan("بدي الشفاء في السويداء"), record(serviceId = null, name = "صيدلية الشفاء", description = "السويداء")))
        // "شهبا" appears nowhere in the record, so the record is refused.
        assertFalse(R14SearchPolicy.accepts(R14SearchPolicy.plan("الشفاء شهبا"), record(name = "صيدلية الشفاء")))
        assertFalse(R14SearchPolicy.accepts(R14SearchPolicy.plan("بدي خدمات"), record(name = "بدي خدمات")))
    }

    @Test
    fun conversationKinds() {
        assertEquals(Kind.GREETING, R14ConversationPolicy.classify("مرحباً!"))
        assertEquals(Kind.THANKS, R14ConversationPolicy.classify("  شكراً "))
        assertEquals(Kind.HELP, R14ConversationPolicy.classify("شو بتعمل؟"))
        // A blank turn is classified as HELP.
        assertEquals(Kind.HELP, R14ConversationPolicy.classify(" "))
        // Offer and discovery words outrank a greeting in the same turn.
        assertEquals(Kind.OFFERS, R14ConversationPolicy.classify("مرحبا في عروض؟"))
        assertEquals(Kind.DISCOVERY, R14ConversationPolicy.classify("مرحبا بدي مطعم"))
        assertTrue(R14ConversationPolicy.socialReply(Kind.GREETING).isNotBlank())
        assertEquals("", R14ConversationPolicy.socialReply(Kind.DISCOVERY))
    }

    @Test
    fun ratingTieBreakers() {
        fun e(id: String, average: Double, count: Int) = MarketplaceEntityDto("provider", id, id, rating = MarketplaceRatingDto(average, count))
        val a = e("a", 4.0, 3)
        val b = e("b", 4.5, 1)
        val c = e("c", 4.0, 9)
        val tie = Comparator<MarketplaceEntityDto> { _, _ -> 0 }
        // a and c share the average 4.0. sortedWith is stable, so they keep their input order.
        assertEquals(listOf("b", "a", "c"), listOf(a, b, c).sortedWith(RatingAverageComparator(tie)).map { it.entityId })
        // The count comparator orders 9, 3, 1 ratings, whatever the averages.
        assertEquals(listOf("c", "a", "b"), listOf(a, b, c).sortedWith(RatingCountComparator(tie)).map { it.entityId })
        assertEquals(listOf("a", "c", "b"), listOf(a, b, c).sortedWith(R9RatingTieBreakComparator(tie)).map { it.entityId })
        // The base order decides first.
        val byId = compareByDescending<MarketplaceEntityDto> { it.entityId }
        // The base order, id descending, already separates all three, so no rating is consulted.
        assertEquals(listOf("c", "b", "a"), listOf(a, b, c).sortedWith(RatingAverageComparator(byId)).map { it.entityId })
    }
}
