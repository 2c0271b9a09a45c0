/*
 * Turns the mobility-status endpoint's reply into an OperatorAccountLookup. It reads the access
 * token from sessionStore; if none is stored, it calls r9Repository.me(true) once and reads the
 * store again, and a token that is still missing yields SignInRequired. The request runs under a
 * 15-second limit, with one me(true) call and retry after a 401. Timeouts and all other
 * non-cancellation exceptions become Unavailable.
 */
package tech.callania.astrasuwayda.superapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import tech.callania.astrasuwayda.r9.R9Repository
import tech.callania.astrasuwayda.r9.R9SessionStore

class OperatorAccountRepository(
    private val api: OperatorAccountStatusApi,
    private val r9Repository: R9Repository,
    private val sessionStore: R9SessionStore
) {
    suspend fun load(): OperatorAccountLookup {
        var accessToken = sessionStore.accessToken
        if (accessToken == null) {
            try {
                r9Repository.me(true)
                accessToken = sessionStore.accessToken
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed as a failed lookup.
                throw error
            } catch (error: Exception) {
                accessToken = null
            }
        }
        val bearer = accessToken ?: return OperatorAccountLookup.SignInRequired
        return withTimeoutOrNull(15_000L) {
            try {
                var response = api.get("Bearer $bearer")
                // Only one retry is made. A second 401 reaches the 401 branch below and yields
                // SignInRequired, and an exception from me(true) here becomes Unavailable through
                // the outer catch.
                if (response.code() == 401) {
                    r9Repository.me(true)
                    val refreshedToken = sessionStore.accessToken
                        ?: return@withTimeoutOrNull OperatorAccountLookup.SignInRequired
                    response = api.get("Bearer $refreshedToken")
                }
                when (response.code()) {
                    200 -> {
                        val body = response.body()
                            ?: return@withTimeoutOrNull OperatorAccountLookup.Unavailable
                        try {
                            OperatorStatusParser.parse(body)
                        } catch (error: IllegalArgumentException) {
                            OperatorAccountLookup.Unavailable
                        } catch (error: IllegalStateException) {
                            OperatorAccountLookup.Unavailable
                        }
                    }
                    401 -> OperatorAccountLookup.SignInRequired
                    403 -> OperatorAccountLookup.AccessDenied
                    404, 405, 501 -> OperatorAccountLookup.Unavailable
                    else -> OperatorAccountLookup.Unavailable
                }
            } catch (error: CancellationException) {
                // Rethrowing also lets withTimeoutOrNull's own timeout cancellation end the block,
                // so the trailing elvis turns a timeout into Unavailable.
                throw error
            } catch (error: Exception) {
                OperatorAccountLookup.Unavailable
            }
        } ?: OperatorAccountLookup.Unavailable
    }
}
