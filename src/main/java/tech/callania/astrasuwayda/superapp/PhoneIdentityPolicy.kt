/*
 * Strips every non-digit, then accepts exactly three digit shapes of one local mobile number.
 */
package tech.callania.astrasuwayda.superapp

// Normalizes Syrian mobile numbers to the +963 form; anything else yields null.
object PhoneIdentityPolicy {
    fun normalizeSyrianNumber(input: String): String? {
        val digits = input.filter(Char::isDigit)
        val local = when {
            // For example, "0912 345 678" becomes 0912345678; the leading 0 is dropped, giving
            // +963912345678. A 12-digit 963 prefix drops three digits instead.
            Regex("""09[0-9]{8}""").matches(digits) -> digits.drop(1)
            Regex("""9639[0-9]{8}""").matches(digits) -> digits.drop(3)
            Regex("""9[0-9]{8}""").matches(digits) -> digits
            else -> return null
        }
        return "+963$local"
    }

    fun validSyrianNumber(input: String): Boolean = normalizeSyrianNumber(input) != null
}
