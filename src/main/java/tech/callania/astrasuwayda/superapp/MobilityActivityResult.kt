/*
 * Parsed activity items plus the number of entries that could not be classified.
 */
package tech.callania.astrasuwayda.superapp

data class MobilityActivityResult(val items: List<MobilityActivityItem>, val unclassifiedCount: Int)
