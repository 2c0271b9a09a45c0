/*
 * Records how a query was read: a summary, a nullable date, time bounds and location, and keywords
 * that default to empty.
 */
package tech.callania.astrasuwayda.data.remote

data class AssistantUnderstandingDto(
	val summaryAr: String,
	val requestedDate: String?,
	val afterTime: String?,
	val beforeTime: String?,
	val locationText: String?,
	val keywords: List<String> = emptyList(),
)
