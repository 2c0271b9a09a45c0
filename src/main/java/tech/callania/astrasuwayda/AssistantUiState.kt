/*
 * Holds the assistant search screen as exactly one of four cases. Loading and Error keep the query
 * text, and Success holds the server response.
 */
package tech.callania.astrasuwayda

import tech.callania.astrasuwayda.data.remote.AssistantSearchResponseDto

sealed interface AssistantUiState {
    data object Idle : AssistantUiState
    data class Loading(val query: String) : AssistantUiState
    data class Success(val response: AssistantSearchResponseDto) : AssistantUiState
    data class Error(val query: String, val messageAr: String) : AssistantUiState
}
