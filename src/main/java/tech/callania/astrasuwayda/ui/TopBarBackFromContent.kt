/*
 * Wraps backFromContent as a no-argument function object holding the selected service, home
 * snapshot and selected category state holders from construction.
 */
package tech.callania.astrasuwayda.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tech.callania.astrasuwayda.data.repository.HomeSnapshot

internal class TopBarBackFromContent(
    private val selectedServiceId: MutableState<String?>,
    private val home: State<HomeSnapshot>,
    private val selectedCategoryId: MutableState<String?>
) : () -> Unit {
    /**
     * Forwards the holders themselves, so each invocation sees the current state rather than
     * values read at construction.
     */
    override fun invoke() {
        backFromContent(
            selectedServiceId,
            home,
            selectedCategoryId
        )
    }
}
