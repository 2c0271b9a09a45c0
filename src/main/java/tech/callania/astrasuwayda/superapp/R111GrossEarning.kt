/*
 * Holds one job's gross earning in SYP, with the amount kept as text.
 */
package tech.callania.astrasuwayda.superapp

data class R111GrossEarning(val jobId: Long, val grossSyp: String, val earnedAt: String?)
