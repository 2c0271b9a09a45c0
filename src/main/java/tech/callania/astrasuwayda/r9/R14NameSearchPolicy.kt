package tech.callania.astrasuwayda.r9

/** Decides when a search is a lookup by a published name, and which names answer it. */
object R14NameSearchPolicy {
    /**
     * Only free-text queries can be names; a query with a service intent is answered by category.
     */
    fun isNameLookup(plan: R14SearchPolicy.Plan): Boolean = plan.intent == R14SearchPolicy.Intent.GENERAL

    /**
     * Every query word of two letters or more must appear in the normalized name, so word order and
     * spelling variants of hamza, ta marbuta and alef maqsura do not matter.
     */
    fun matches(query: String, displayNameAr: String): Boolean {
        val name = R14SearchPolicy.normalize(displayNameAr)
        val words = R14SearchPolicy.normalize(query).split(' ').filter { it.length >= 2 }
        return words.isNotEmpty() && words.all { name.contains(it) }
    }
}
