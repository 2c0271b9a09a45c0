/*
 * States of an operator-account lookup: loading, three failure outcomes, or loaded records plus
 * flags, where the booking-write flag stays null unless it is given.
 */
package tech.callania.astrasuwayda.superapp

sealed class OperatorAccountLookup {
    data object Loading : OperatorAccountLookup()
    data object SignInRequired : OperatorAccountLookup()
    data object AccessDenied : OperatorAccountLookup()
    data object Unavailable : OperatorAccountLookup()
    data class Loaded(
        val records: List<OperatorAccountRecord>,
        val dispatchEnabled: Boolean,
        val bookingWriteEnabled: Boolean? = null,
    ) : OperatorAccountLookup()
}
