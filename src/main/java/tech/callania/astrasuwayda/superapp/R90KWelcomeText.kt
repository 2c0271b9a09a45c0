/*
 * Builds a greeting, collapsing whitespace, treating blank or placeholder names as absent, and
 * truncating to 38 characters.
 */
package tech.callania.astrasuwayda.superapp

object R90KWelcomeText {
    fun greeting(name: String?): String {
        val value = name?.trim()?.replace(Regex("\\s+"), " ")?.takeUnless {
            it.isBlank() || it == "مستخدم AstraSuwayda"
        }?.take(38)
        return if (value.isNullOrBlank()) "أهلاً بك في CallaNia" else "أهلاً بك، $value"
    }
}
