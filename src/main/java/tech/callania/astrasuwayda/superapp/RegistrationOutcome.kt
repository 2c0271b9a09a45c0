/*
 * Result of a registration attempt: created, rejected with an HTTP status, or unavailable with a
 * reason.
 */
package tech.callania.astrasuwayda.superapp

sealed class RegistrationOutcome {
    data object Created : RegistrationOutcome()
    data class Rejected(val httpStatus: Int) : RegistrationOutcome()
    data class Unavailable(val reason: String) : RegistrationOutcome()
}
