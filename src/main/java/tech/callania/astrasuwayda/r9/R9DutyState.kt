/*
 * Immutable snapshot of a duty-list load: loading flag, optional error, items; defaults start
 * loading with nothing.
 */
package tech.callania.astrasuwayda.r9

data class R9DutyState(
    val loading: Boolean = true,
    val error: String? = null,
    val items: List<PharmacyDutyDto> = emptyList(),
)
