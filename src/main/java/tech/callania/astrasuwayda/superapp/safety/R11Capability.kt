package tech.callania.astrasuwayda.superapp.safety

/** What the server offers: SOS, the device registry, SOS test mode, and the consent version SOS runs under. */
data class R11Capability(
    val sosEnabled: Boolean,
    val registryEnabled: Boolean,
    val testOnly: Boolean = false,
    val consentVersion: String? = null,
)
