/*
 * Returns the sheet to its top only when the taxi route is ready; otherwise it does nothing.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.ScrollState

internal class SheetScrollToTop(
    private val taxiRouteReady: Boolean,
    private val sheetScroll: ScrollState,
) {
    suspend operator fun invoke() { if (taxiRouteReady) sheetScroll.scrollTo(0) }
}
