/*
 * Auth state that starts with restoring set to true, and with no identity, loading or error.
 */
package tech.callania.astrasuwayda.r9

data class R9AuthState(
    val restoring: Boolean = true,
    val identity: R9Identity? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
