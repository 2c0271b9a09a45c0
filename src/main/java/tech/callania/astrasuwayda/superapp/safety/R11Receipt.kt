package tech.callania.astrasuwayda.superapp.safety

/** The server's receipt for an SOS report; duplicate when it had already received the same event id. */
data class R11Receipt(val incidentId: String, val duplicate: Boolean)
