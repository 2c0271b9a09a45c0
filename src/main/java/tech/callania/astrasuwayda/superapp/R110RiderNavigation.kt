/*
 * Goes to CHOOSE only when both pickup and destination are set, otherwise PLAN.
 */
package tech.callania.astrasuwayda.superapp

object R110RiderNavigation {
    fun afterConfirmedLocation(hasPickup: Boolean, hasDestination: Boolean): String =
        if (hasPickup && hasDestination) "CHOOSE" else "PLAN"
}
