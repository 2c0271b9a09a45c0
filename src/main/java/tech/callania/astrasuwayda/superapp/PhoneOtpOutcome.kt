/*
 * Result of an OTP call: a challenge with its expiry, issued tokens, or a message.
 */
package tech.callania.astrasuwayda.superapp

sealed class PhoneOtpOutcome {
    data class Sent(val challengeId: String, val expiresIn: Int) : PhoneOtpOutcome()
    data class Verified(val accessToken: String, val refreshToken: String?) : PhoneOtpOutcome()
    data class Error(val message: String) : PhoneOtpOutcome()
}
