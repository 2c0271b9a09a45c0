/*
 * Either a list of car entries, or NotAvailable with no data.
 */
package tech.callania.astrasuwayda.superapp

sealed class PublicFleetResult {
    data class Available(val cars: List<PublicFleetListing>) : PublicFleetResult()
    data object NotAvailable : PublicFleetResult()
}
