/*
 * Either no update is offered, or one is available along with its release details.
 */
package tech.callania.astrasuwayda

import tech.callania.astrasuwayda.data.remote.AndroidReleaseDto

sealed interface UpdateUiState {
    data object None : UpdateUiState
    data class Available(val release: AndroidReleaseDto) : UpdateUiState
}
