/*
 * Names the two selectable points: pickup or destination.
 */
package tech.callania.astrasuwayda.superapp

enum class PointToSelect { PICKUP, DESTINATION }
