/*
 * Holds one refresh token string as an immutable data value.
 */
package tech.callania.astrasuwayda.r9

data class RefreshBody(val refreshToken: String)
