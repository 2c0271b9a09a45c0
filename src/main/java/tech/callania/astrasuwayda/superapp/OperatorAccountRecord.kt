/*
 * Holds one operator account's identity, fleet and pilot states, service zone and optional vehicle
 * details.
 */
package tech.callania.astrasuwayda.superapp

data class OperatorAccountRecord(
    val operatorId: Long,
    val capability: String,
    val publicName: String,
    val fleetState: String,
    val pilotState: String,
    val serviceZone: String?,
    val vehicleId: Long?,
    val vehicleLabel: String?,
    val vehicleTier: String?,
    val vehicleState: String?,
) {
    /**
     * Recomputed on every read from publicName through OperatorRolePolicy.
     */
    val qa: Boolean
        get() = OperatorRolePolicy.isQa(publicName)
}
