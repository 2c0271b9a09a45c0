/*
 * Two taxi service classes, standard and VIP, as enum constants.
 */
package tech.callania.astrasuwayda.superapp

enum class TaxiClass { STANDARD, VIP }
