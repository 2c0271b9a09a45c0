/*
 * Four vehicle preference constants: ANY, SEDAN, SUV and VAN.
 */
package tech.callania.astrasuwayda.superapp

enum class VehiclePreference { ANY, SEDAN, SUV, VAN }
