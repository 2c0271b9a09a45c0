package tech.callania.astrasuwayda.r9

/**
 * The password is sent as typed.
 */
data class LoginBody(val email: String, val password: String)
