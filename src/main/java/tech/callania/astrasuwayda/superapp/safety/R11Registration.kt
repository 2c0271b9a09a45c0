package tech.callania.astrasuwayda.superapp.safety

/** The last device-registration state published for an account (REGISTERED, CONSENT_OFF, HTTP_nnn, …). */
data class R11Registration(val accountId: String? = null, val status: String = "NOT_CHECKED")
