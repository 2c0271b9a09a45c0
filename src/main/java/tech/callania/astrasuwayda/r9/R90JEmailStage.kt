/*
 * Names the three stages an R90JEmailState can be in; ENTRY is its default.
 */
package tech.callania.astrasuwayda.r9

enum class R90JEmailStage { ENTRY, CODE, VERIFIED }
