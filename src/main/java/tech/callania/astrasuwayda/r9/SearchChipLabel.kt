package tech.callania.astrasuwayda.r9

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.util.Locale

/**
 * Locale.US keeps Latin digits on any device locale; the radius shows in whole kilometres.
 */
@Composable
internal fun SearchChipLabel(km: Double) {
    Text(String.format(Locale.US, "%.0f كم", km))
}
