/*
 * Request body pairing an email address with a verification code.
 */
package tech.callania.astrasuwayda.r9

data class EmailVerifyBody(val email: String, val code: String)
