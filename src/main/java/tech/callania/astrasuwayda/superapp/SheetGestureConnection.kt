package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

// A user drag upwards expands the sheet; a drag downwards collapses it once
// its content is scrolled to the top. Nothing is consumed.
class SheetGestureConnection internal constructor(
    private val sheetScroll: ScrollState,
    private val expanded: MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only user drags switch the sheet; flings and programmatic scrolls never do.
        if (source == NestedScrollSource.UserInput) {
            // Moves of 22 px or less in one event are ignored, so a -10 px drag does not expand.
            if (available.y < -22f && !expanded.value) {
                expanded.value = true
            } else if (available.y > 22f && expanded.value && sheetScroll.value == 0) {
                expanded.value = false
            }
        }
        // Returning zero leaves the whole delta for the content to scroll.
        return Offset.Zero
    }
}
