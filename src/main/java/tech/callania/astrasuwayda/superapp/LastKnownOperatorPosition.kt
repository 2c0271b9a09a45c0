package tech.callania.astrasuwayda.superapp

/**
 * The operator's last fresh position from tracking; heartbeatAt is the server's text, when sent.
 */
data class LastKnownOperatorPosition(val point: GeoPoint, val heartbeatAt: String?)
