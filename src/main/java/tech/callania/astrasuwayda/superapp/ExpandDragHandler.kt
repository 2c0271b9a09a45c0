/*
 * Turns a vertical drag into an expand or collapse decision: drag deltas are summed while the
 * gesture runs and compared with a threshold only when it ends.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ExpandDragHandler(
    private val expanded: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Net offset in pixels, reset when a gesture ends; e.g. moves of -30 and -40 sum to -70,
        // past -55, so the view expands.
        var drag = 0f
        detectVerticalDragGestures(
            onDragEnd = {
                // Swiping up expands, swiping down collapses.
                if (drag < -55f) expanded.value = true
                if (drag > 55f) expanded.value = false
                drag = 0f
            },
        ) { change, amount ->
            drag += amount
            change.consume()
        }
    }
}
