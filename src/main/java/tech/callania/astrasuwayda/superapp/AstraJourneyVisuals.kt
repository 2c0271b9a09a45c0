/*
 * Shared colours and small stateless Compose pieces for journey screens: centred icon art, status
 * pills, metric tiles, a pickup-to-destination route view and an empty-state placeholder. Each
 * composable draws only from its parameters and the top-level colours, so callers supply text, an
 * optional icon and, where offered, a Modifier for size and placement. The colours are reused
 * across components; for example JourneyCanvas backs pills, metric tiles and the empty-state icon
 * circle, so editing one value restyles all of them.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Primary text colour for metric values, route addresses and empty-state titles, and the fill of
 * the destination marker.
 */
val JourneyInk = Color(0xFF10243E)

val JourneyBlue = Color(0xFF145DBB)

/**
 * Tint for pills that are not positive and for secondary labels and details.
 */
val JourneyMuted = Color(0xFF536477)

val JourneyCanvas = Color(0xFFF4F7FA)

/**
 * Used only for the vertical connector drawn between the two route markers.
 */
val JourneyLine = Color(0xFFE0E8F0)

val JourneyGreen = Color(0xFF087657)

@Composable
fun JourneyArt(modifier: Modifier = Modifier) {
    // The icon keeps a fixed 32dp size and is centred in whatever area the caller's modifier gives
    // the Box; the null description leaves it without spoken text for accessibility.
    Box(modifier, contentAlignment = Alignment.Center) {
        Icon(
            Icons.Rounded.DirectionsCar,
            null,
            Modifier.size(32.dp),
            JourneyBlue,
        )
    }
}

@Composable
fun DeliveryJourneyArt(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Icon(
            Icons.Rounded.LocalShipping,
            null,
            Modifier.size(32.dp),
            JourneyGreen,
        )
    }
}

@Composable
fun JourneyPill(
    text: String,
    positive: Boolean = false,
    icon: ImageVector? = null,
) {
    // One tint feeds both the optional icon and the text, so both switch colour together when
    // positive changes.
    val tint = if (positive) JourneyGreen else JourneyMuted
    // RoundedCornerShape(50) is a percentage, so the pill's ends stay fully rounded at any height;
    // the positive background is a fixed value outside the shared palette.
    Surface(
        shape = RoundedCornerShape(50),
        color = if (positive) Color(0xFFE6F5EE) else JourneyCanvas,
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no icon the Row holds only the text, so spacedBy adds no gap.
            if (icon != null) {
                Icon(icon, null, Modifier.size(15.dp), tint)
            }
            // Two lines at most; no overflow is set, so longer text is clipped rather than
            // ellipsised.
            Text(
                text,
                color = tint,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
        }
    }
}

@Composable
fun JourneyMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(13.dp),
        color = JourneyCanvas,
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The value sits above its label and is drawn larger and bold.
            Text(
                value,
                color = JourneyInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                label,
                color = JourneyMuted,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
fun JourneyRoute(
    pickup: String,
    destination: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The marker column has a fixed 58dp height: the two 10dp markers use 20dp and the
        // weighted connector fills the remaining 38dp.
        Column(
            Modifier.height(58.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty Surface serves as the round pickup dot.
            Surface(
                Modifier.size(10.dp),
                shape = CircleShape,
                color = JourneyGreen,
            ) {}
            Box(
                Modifier
                    .width(2.dp)
                    .weight(1f)
                    .background(JourneyLine),
            )
            // The destination marker is a 10dp square with 2dp corners, which sets it apart from
            // the round pickup dot.
            Surface(
                Modifier.size(10.dp),
                shape = RoundedCornerShape(2.dp),
                color = JourneyInk,
            ) {}
        }
        // Takes the width left after the 10dp marker column and the 12dp gap; if the addresses
        // wrap, this column can grow taller than 58dp, and the Row then centres the markers
        // against it.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Text(
                pickup,
                color = JourneyInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                destination,
                color = JourneyInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun JourneyEmpty(
    title: String,
    detail: String,
    icon: ImageVector = Icons.Rounded.DirectionsCar,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            Modifier.size(62.dp),
            shape = CircleShape,
            color = JourneyCanvas,
        ) {
            // Surface passes its 62dp minimum size to its content, so this Box fills the circle
            // and centres the icon.
            Box(contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(30.dp), JourneyBlue)
            }
        }
        Text(
            title,
            color = JourneyInk,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        // Only the detail sets centred text alignment, because it can wrap over several lines.
        Text(
            detail,
            color = JourneyMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
