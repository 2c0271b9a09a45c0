/*
 * Carries one assistant search reply: the query, how it was understood, engine details, matched
 * services and ranked results, with both lists defaulting to empty and the count to zero.
 */
package tech.callania.astrasuwayda.data.remote

data class AssistantSearchResponseDto(
	val query: String,
	val understanding: AssistantUnderstandingDto,
	val assistantEngine: AssistantEngineDto,
	val matchedServices: List<AssistantMatchedServiceDto> = emptyList(),
	val results: List<AssistantRankedResultDto> = emptyList(),
	val resultCount: Int = 0,
	val rankingPolicy: String,
	val bookingAvailabilityIsAuthoritative: Boolean = true,
)
