/*
 * Startup is either loading with a progress value and message, an error with a message, or ready.
 */
package tech.callania.astrasuwayda

sealed interface StartupState {
    data class Loading(val progress: Float, val messageAr: String) : StartupState
    data class Error(val messageAr: String) : StartupState
    data object Ready : StartupState
}
