/*
 * Loads the current user's mobility requests for the GO or DELIVERY service. It checks identity
 * before calling the API and retries once after a 401. It then maps HTTP codes to
 * MobilityReadError and parses successful JSON.
 */
package tech.callania.astrasuwayda.superapp

import tech.callania.astrasuwayda.r9.R9Repository
import tech.callania.astrasuwayda.r9.R9SessionStore

class MobilityReadOnlyRepository(
    private val api: MobilityReadOnlyApi,
    private val r9Repository: R9Repository,
    private val sessionStore: R9SessionStore
) {
    suspend fun loadMyRequests(service: AstraService): MobilityActivityResult {
        // Any other service fails with IllegalArgumentException before any network call.
        require(service == AstraService.GO || service == AstraService.DELIVERY)
        // A null from me() stops the read as AuthRequired before the token is read.
        r9Repository.me()
            ?: throw MobilityReadError.AuthRequired
        val bearer = sessionStore.accessToken ?: throw MobilityReadError.AuthRequired
        var response = api.myRequests("Bearer $bearer")
        // On 401 refresh the identity once and retry with the new token
        if (response.code() == 401) {
            r9Repository.me(true)
                ?: throw MobilityReadError.AuthRequired
            val refreshedBearer = sessionStore.accessToken ?: throw MobilityReadError.AuthRequired
            response = api.myRequests("Bearer $refreshedBearer")
        }
        return when (response.code()) {
            401 -> throw MobilityReadError.AuthRequired
            403 -> throw MobilityReadError.AccessDenied
            // These codes are read as the endpoint not being deployed, not as a server fault.
            404, 405, 501 -> throw MobilityReadError.ApiUnavailable
            else -> if (!response.isSuccessful) {
                throw MobilityReadError.ServerError(response.code())
            } else {
                val body = response.body()
                    ?: throw MobilityReadError.InvalidContract
                try {
                    MobilityActivityParser.parse(body, service)
                } catch (e: IllegalArgumentException) {
                    throw MobilityReadError.InvalidContract
                }
            }
        }
    }
}
