/*
 * Tells whether a chat message comes from the user or from ASTRA.
 */
package tech.callania.astrasuwayda.r9

enum class R12ChatRole { USER, ASTRA }
