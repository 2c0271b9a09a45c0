/*
 * Holds one search result: display title, context subtitle and map point.
 */
package tech.callania.astrasuwayda.superapp

data class R88SearchPlace(val title: String, val subtitle: String, val point: GeoPoint)
