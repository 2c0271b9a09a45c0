package tech.callania.astrasuwayda.superapp

/**
 * The public AstraGo fleet as the fleet screen reads it. The last published list is kept, so a car
 * chosen from it is checked against what the server published rather than a stale copy.
 */
object AstraGoBackend {
    @Volatile
    private var published: List<PublicFleetListing> = emptyList()

    suspend fun loadPublicFleet(): PublicFleetResult = PublicFleetClient.load().also { result ->
        published = (result as? PublicFleetResult.Available)?.cars.orEmpty()
    }

    /** Whether the server last published the vehicle as approved; null when it is not in the list. */
    fun verifyPublicFleetVehicleSelection(vehicleId: String): Boolean? =
        published.firstOrNull { it.vehicleId == vehicleId }?.confirmedApproved
}
