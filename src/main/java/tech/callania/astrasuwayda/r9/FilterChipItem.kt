/*
 * Renders one search-radius filter chip by index, marking it selected when its kilometre value
 * equals the shared radius state read by every chip.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.remember

internal class FilterChipItem(
    private val items: List<Double>,
    private val radiusKmState: MutableDoubleState,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        val km = items[index]
        // Exact double equality: a 5.0 chip is selected only when the state holds exactly 5.0.
        val sel = km == radiusKmState.doubleValue
        val onClick =
            remember(radiusKmState, km) {
                SearchRadiusClick(km, radiusKmState)
            }
        FilterChip(selected = sel, onClick = onClick, label = { SearchChipLabel(km) })
    }
}
