/*
 * Holds one fare quote; the amount is a string, and the expiry may be null.
 */
package tech.callania.astrasuwayda.superapp

data class R111FareQuote(
    val quoteId: Long,
    val jobId: Long,
    val offerId: Long,
    val amountSyp: String,
    val status: String,
    val expiresAt: String?
)
