package tech.callania.astrasuwayda.r9

/**
 * Asks for a new code for an account still waiting for verification.
 */
data class EmailResendBody(val email: String)
