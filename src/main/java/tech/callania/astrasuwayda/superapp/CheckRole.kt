/*
 * Decides whether the screen for a service runs in operator mode. It checks for a stored token or
 * an identity, loads the operator account records, and matches their capabilities against the one
 * the policy assigns to the service key. It writes the outcome into the shared Compose states
 * roleLookup, operatorMode and passengerChoice.
 */
package tech.callania.astrasuwayda.superapp

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tech.callania.astrasuwayda.AppContainer
import tech.callania.astrasuwayda.r9.R9AuthState

internal suspend fun checkRole(
    appContainer: AppContainer,
    service: AstraService,
    roleRepository: OperatorAccountRepository,
    auth: State<R9AuthState>,
    roleLookup: MutableState<OperatorAccountLookup>,
    operatorMode: MutableState<Boolean>,
    passengerChoice: MutableState<Boolean>,
) {
    val sessionAvailable = appContainer.sessionStore.accessToken != null
    // With neither a stored access token nor an identity, no load is attempted and both mode flags
    // are cleared.
    if (!sessionAvailable && auth.value.identity == null) {
        roleLookup.value = OperatorAccountLookup.SignInRequired
        operatorMode.value = false
        passengerChoice.value = false
        Log.i(
            "AstraRoleRoute",
            "service=${service.key} identityPresent=false sessionPresent=false " +
                "result=SignInRequired roleMatch=false",
        )
        return
    }
    // Loading is published before the suspending load, so observers can show progress.
    roleLookup.value = OperatorAccountLookup.Loading
    val result = roleRepository.load()
    roleLookup.value = result
    // Only a Loaded result with at least one matching record counts. Any other result gives false.
    val roleMatch = (result as? OperatorAccountLookup.Loaded)?.records
        ?.any { it.capability == OperatorRolePolicy.capabilityFor(service.key) } == true
    Log.i(
        "AstraRoleRoute",
        "service=${service.key} identityPresent=${auth.value.identity != null} " +
            "sessionPresent=$sessionAvailable result=${result::class.java.simpleName} " +
            "roleMatch=$roleMatch",
    )
    when {
        result == OperatorAccountLookup.SignInRequired -> {
            passengerChoice.value = false
            operatorMode.value = false
        }
        // If passengerChoice is true and the role matches, no branch applies, so operatorMode
        // keeps its current value.
        roleMatch && !passengerChoice.value -> operatorMode.value = true
        !roleMatch -> operatorMode.value = false
    }
}
