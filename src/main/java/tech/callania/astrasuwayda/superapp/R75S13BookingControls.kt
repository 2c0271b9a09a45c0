/*
 * Stateless Compose controls for the booking screen: service tabs, a ride-class choice, a
 * vehicle-kind chip row and a now-or-later schedule card. No control keeps its own selection; each
 * is handed the current value (`history`, `selected`, `later`) and only reports clicks through
 * callbacks. The caller must update that value and recompose for the highlight to move. The
 * `isTaxi` flag only swaps texts and icons between the ride and delivery wordings and never
 * changes which callback runs. Three private helpers draw the single tab, class option and
 * schedule chip that the public selectors place.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessTime
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Booking controls: top service tabs, taxi class (VIP), vehicle kind, and schedule.
private val RichBlue = Color(0xFF0755C6)
/**
 * Used for headings and for most non-white text in every selector, so changing it recolours all of
 * them at once.
 */
private val DarkInk = Color(0xFF0B2552)
/**
 * Shared selected fill for both the class options and the vehicle chips, so those two selections
 * look alike.
 */
private val SelectedLavender = Color(0xFFEEE1FF)

/**
 * Exactly one tab is highlighted, because the first gets `!history` and the second gets `history`.
 * Clicking a tab does not flip `history` itself, so if the caller ignores `onPlan`/`onHistory`,
 * the highlight stays where it was.
 */
@Composable
fun R75S13ServiceTabs(
    isTaxi: Boolean,
    history: Boolean,
    onPlan: () -> Unit,
    onHistory: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 7.dp),
        shape = RoundedCornerShape(23.dp),
        color = Color(0xFFD5E9FF),
        shadowElevation = 5.dp,
        border = BorderStroke(1.dp, Color.White),
    ) {
        // Both tabs take `weight(1f)`, so they split the row evenly. For example, a 300dp-wide
        // surface leaves 292dp inside the 4dp padding, and after the 5dp gap each tab is (292 − 5)
        // / 2 = 143.5dp.
        Row(
            modifier = Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the label and glyph depend on `isTaxi`. The callback is always `onPlan`,
            // whichever service is shown.
            R75S13Tab(
                text = if (isTaxi) "احجز رحلة" else "طلب توصيل",
                selected = !history,
                glyph = if (isTaxi) Icons.Rounded.DirectionsCar else Icons.Rounded.LocalShipping,
                onClick = onPlan,
                modifier = Modifier.weight(1f),
            )
            R75S13Tab(
                text = "طلباتي",
                selected = history,
                glyph = Icons.Rounded.Schedule,
                onClick = onHistory,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The caller's modifier is applied first, so the parent's `weight(1f)` sizes the box before the
 * fixed 48dp height and the rounded gradient are added. The box fills its whole width with the
 * click target, and the inner row is centred in it.
 */
@Composable
private fun R75S13Tab(
    text: String,
    selected: Boolean,
    glyph: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .height(48.dp)
            .background(
                brush = if (selected) {
                    Brush.horizontalGradient(listOf(Color(0xFF083A9D), Color(0xFF0494EE)))
                } else {
                    Brush.horizontalGradient(listOf(Color(0xFFF8FDFF), Color(0xFFD6E9FF)))
                },
                shape = RoundedCornerShape(19.dp),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon is decorative (`contentDescription = null`), so accessibility services read
            // only the adjacent label text.
            Icon(
                imageVector = glyph,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (selected) Color.White else DarkInk,
            )
            Text(
                text = text,
                color = if (selected) Color.White else DarkInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/**
 * Each option is highlighted by comparing it with `selected`. A `selected` value other than
 * `STANDARD` or `VIP` leaves both options unhighlighted. Clicking an option always passes its
 * fixed class to `onSelect`, even when that class is already selected, so the caller may receive
 * the current value again.
 */
@Composable
fun R75S13ClassSelector(
    selected: TaxiClass,
    onSelect: (TaxiClass) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(21.dp),
        color = Color.White.copy(alpha = .96f),
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, Color(0xFFE1EAFA)),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "فئة الرحلة",
                color = DarkInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // Both options use `weight(1f)`, so they get equal widths whatever their label
            // lengths.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                R75S13Option(
                    text = "عادي",
                    selected = selected == TaxiClass.STANDARD,
                    modifier = Modifier.weight(1f),
                    onClick = { onSelect(TaxiClass.STANDARD) },
                )
                R75S13Option(
                    text = "VIP ◇",
                    selected = selected == TaxiClass.VIP,
                    modifier = Modifier.weight(1f),
                    onClick = { onSelect(TaxiClass.VIP) },
                )
            }
        }
    }
}

/**
 * When selected, the option shows a check icon and a thicker 1.5dp border. Because the row is
 * centred, the 17dp icon plus the 5dp spacer add 22dp of content, which shifts the label sideways
 * by 11dp when selection changes.
 */
@Composable
private fun R75S13Option(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) SelectedLavender else Color.White,
        border = BorderStroke(if (selected) 1.5.dp else 1.dp, if (selected) Color(0xFF9747EC) else Color(0xFFCFD8E5)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The icon and spacer exist only in the selected state. The label colour stays the
            // same either way, so the fill, border and icon carry the selection.
            if (selected) {
                Icon(Icons.Rounded.CheckCircle, contentDescription = null, modifier = Modifier.size(17.dp), tint = RichBlue)
                Spacer(Modifier.width(5.dp))
            }
            Text(text = text, color = DarkInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The row scrolls horizontally, so the heading and four chips may be wider than the screen.
 * Clicking a chip calls `onSelect` with that chip's preference, including the one already
 * selected.
 */
@Composable
fun R75S13VehicleKindSelector(
    selected: VehiclePreference,
    onSelect: (VehiclePreference) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text(
            text = "نوع السيارة",
            color = DarkInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // The order of these pairs is the display order. A `VehiclePreference` missing from this
        // list gets no chip, and if it is the selected value, no chip is highlighted.
        listOf(
            VehiclePreference.ANY to "الكل",
            VehiclePreference.SEDAN to "سيدان",
            VehiclePreference.SUV to "SUV",
            VehiclePreference.VAN to "فان",
        ).forEach { (preference, label) ->
            Surface(
                modifier = Modifier.clickable { onSelect(preference) },
                shape = RoundedCornerShape(12.dp),
                color = if (selected == preference) SelectedLavender else Color(0xFFF6F9FF),
                border = BorderStroke(1.dp, if (selected == preference) Color(0xFFA36FF0) else Color(0xFFD0D9E7)),
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 13.dp, vertical = 9.dp),
                    color = DarkInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The `later` flag picks the highlighted chip and decides whether the appointment card is shown at
 * all. The chips only report clicks, so the caller must set `later` for the card to appear or
 * disappear.
 */
@Composable
fun R75S13ScheduleSelector(
    isTaxi: Boolean,
    later: Boolean,
    label: String,
    onNow: () -> Unit,
    onLater: () -> Unit,
    onEdit: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(21.dp),
        color = Color(0xFFEDF5FF),
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, Color.White),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Icon(Icons.Rounded.AccessTime, contentDescription = null, modifier = Modifier.size(21.dp), tint = RichBlue)
                Text(
                    text = if (isTaxi) "وقت الرحلة" else "وقت الاستلام",
                    color = DarkInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // The weighted spacer takes the leftover width, which pushes the two chips to the
                // far end of the row, away from the heading.
                Spacer(Modifier.weight(1f))
                R75S13ScheduleChip(label = "الآن", selected = !later, onClick = onNow)
                R75S13ScheduleChip(label = "لاحقاً", selected = later, onClick = onLater)
            }
            // The card exists only while `later` is true; in the "now" state, `label` is ignored.
            // The `label` string is shown exactly as passed, with no formatting here.
            if (later) {
                // The whole card is clickable and calls `onEdit`. The edit text at its end has no
                // handler of its own.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFDFE6FF),
                    border = BorderStroke(1.dp, Color(0xFFB2C8F7)),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(Icons.Rounded.CalendarMonth, contentDescription = null, modifier = Modifier.size(20.dp), tint = RichBlue)
                        Column(Modifier.weight(1f)) {
                            Text("الموعد المحدد", color = Color(0xFF64758B), fontSize = 11.sp)
                            // The label is held to a single line with an ellipsis, so a long
                            // string cannot make the card taller.
                            Text(
                                text = label,
                                color = DarkInk,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Text("تعديل", color = RichBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * The chip has no fixed width, so it sizes to its label plus 16dp padding on each side. When
 * selected, its border matches the fill colour, so only the unselected state shows a visible
 * outline.
 */
@Composable
private fun R75S13ScheduleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) Color(0xFF0757B5) else Color.White,
        border = BorderStroke(1.dp, if (selected) Color(0xFF0757B5) else Color(0xFFA9B8D0)),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            color = if (selected) Color.White else DarkInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
