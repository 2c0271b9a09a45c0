/*
 * Typed failures for mobility reads, each carrying a fixed code string as its Exception message.
 */
package tech.callania.astrasuwayda.superapp

sealed class MobilityReadError(message: String) : Exception(message) {
    data object AuthRequired : MobilityReadError("AUTH_REQUIRED")
    data object AccessDenied : MobilityReadError("ACCESS_DENIED")
    data object ApiUnavailable : MobilityReadError("API_NOT_DEPLOYED")
    data object InvalidContract : MobilityReadError("UNVERIFIED_API_CONTRACT")
    /**
     * The message embeds the status, so 502 yields HTTP_502.
     */
    class ServerError(val status: Int) : MobilityReadError("HTTP_$status")
}
