/*
 * Renders one entity list row by index: a card for the entity and, when GPS display is on and a
 * ranking match exists for that exact entity, a straight-line distance label with a map button
 * beneath it. The class holds the list, ranking, callback and context, so its invoke can be passed
 * wherever an item lambda taking a scope and an index is expected.
 */
package tech.callania.astrasuwayda.r9

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import tech.callania.astrasuwayda.ui.theme.AstraMuted

internal class EntityItem(
    private val items: List<MarketplaceEntityDto>,
    private val onEntity: (MarketplaceEntityDto) -> Unit,
    private val displayingGps: Boolean,
    private val ranked: List<R14NearbyRanking.Match>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        val e = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            EntityCard(e, onEntity, Modifier.fillMaxWidth())
            if (displayingGps) {
                // Matches by reference identity, so a ranking built from copies of the DTOs finds
                // nothing and the distance row is skipped.
                val m = ranked.find { it.entity === e }
                if (m != null) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Locale.US keeps a dot separator and one decimal place regardless of
                        // device locale, so 2.345 km shows as 2.3.
                        Text(
                            String.format(Locale.US, "%.1f كم بخط مستقيم", m.distanceKm),
                            color = AstraMuted,
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.weight(1f))
                        // Keyed on context, match and entity, so the click handler is rebuilt only
                        // when one of them changes.
                        val onMap =
                            remember(context, m, e) { ShowOnMapClick(context, m, e) }
                        TextButton(onMap) { Text("عرض على الخريطة", fontSize = 12.sp) }
                    }
                }
            }
        }
    }
}
