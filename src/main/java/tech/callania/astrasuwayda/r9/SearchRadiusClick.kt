package tech.callania.astrasuwayda.r9

import androidx.compose.runtime.MutableDoubleState

/**
 * Holds the state holder rather than its value, so each call writes the current radius state.
 */
internal class SearchRadiusClick(
    private val km: Double,
    private val radiusKmState: MutableDoubleState,
) : () -> Unit {
    override fun invoke() {
        radiusKmState.doubleValue = km
    }
}
