package tech.callania.astrasuwayda.superapp

/** Which published cars fit the rider's class and vehicle kind, for the display-only fleet list. */
object FleetChoicePolicy {
    /**
     * Confirmed approved and available cars of the tier (VIP by its classification, every other car as
     * STANDARD) and of the kind (ANY takes every kind; otherwise the listing's kind must name it).
     */
    fun eligible(cars: List<PublicFleetListing>, tier: TaxiClass, kind: VehiclePreference): List<PublicFleetListing> =
        cars.filter { car ->
            car.confirmedApproved && car.confirmedAvailable &&
                (car.classification?.uppercase() == "VIP") == (tier == TaxiClass.VIP) &&
                (kind == VehiclePreference.ANY || car.vehicleKind?.uppercase() == kind.name)
        }
}
