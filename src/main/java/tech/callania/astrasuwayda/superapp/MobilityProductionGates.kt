package tech.callania.astrasuwayda.superapp

/**
 * Production gates for Mobility; each stays false until the corresponding
 * contract is verified.
 */
internal object MobilityProductionGates {
    /**
     * Compile-time constants, so changing a gate needs a rebuild.
     */
    const val VERIFIED_BOOKING_CONTRACT: Boolean = false
    const val VERIFIED_FLEET_SEARCH_CONTRACT: Boolean = false
    const val VERIFIED_ROUTING_CONTRACT: Boolean = false
}
