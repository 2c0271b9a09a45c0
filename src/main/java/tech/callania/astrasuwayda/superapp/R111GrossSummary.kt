/*
 * Gross SYP total with its per-job items and a settlement-confirmed flag.
 */
package tech.callania.astrasuwayda.superapp

data class R111GrossSummary(val grossTotalSyp: String, val currency: String, val items: List<R111GrossEarning>, val settlementConfirmed: Boolean)
