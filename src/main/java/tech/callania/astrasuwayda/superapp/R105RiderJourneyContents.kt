/*
 * Holds ready-made composable lambdas that rider journey screens pass in as slot content: icons,
 * short labels and a full-width search bar row. Each lambda draws fixed icons and text and keeps
 * no state, so any one can be reused anywhere without setup. Some are plain `() -> Unit` and
 * others have a `RowScope` receiver; the latter can only be invoked inside a `Row`-based slot.
 * Colors come from `RideInk`, `RideBlue`, `JourneyBlue` and `RideMuted`, which are not defined
 * here.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable slot contents used by the rider journey screens.
internal object R105RiderJourneyContents {
    /**
     * Has a content description, so screen readers announce it. The icon keeps the default
     * Material3 icon size.
     */
    internal val useMyLocationIcon: @Composable () -> Unit = {
        Icon(
          Icons.Rounded.GpsFixed,
          "\u0627\u0633\u062a\u062e\u062f\u0645 \u0645\u0648\u0642\u0639\u064a \u0627\u0644\u062d\u0627\u0644\u064a",
          tint = RideInk
        )
    }

    /**
     * The explicit 22.dp size overrides the default 24.dp icon size.
     */
    internal val pickupOnMapIcon: @Composable () -> Unit = {
        Icon(
          Icons.Rounded.Map,
          "\u062a\u062d\u062f\u064a\u062f \u0639\u0644\u0649 \u0627\u0644\u062e\u0631\u064a\u0637\u0629",
          tint = RideBlue,
          modifier = Modifier.size(22.dp)
        )
    }

    /**
     * The Box centers the 26.dp car icon. A null content description marks it as decorative, so
     * accessibility services skip it.
     */
    internal val carIcon: @Composable () -> Unit = {
        Box(
          contentAlignment = Alignment.Center
        ) {
          Icon(
            Icons.Rounded.DirectionsCar,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = RideBlue
          )
        }
    }

    /**
     * The row fills the available width inside 16.dp horizontal and 13.dp vertical padding, with
     * 10.dp gaps between its three children.
     */
    internal val whereToBar: @Composable () -> Unit = {
        Row(
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically,
          modifier = Modifier
            .fillMaxWidth()
            .padding(
              horizontal = 16.dp,
              vertical = 13.dp
            )
        ) {
          // Only the leading search icon carries a content description. The trailing arrow does
          // not.
          Icon(
            Icons.Rounded.Search,
            "\u0627\u0628\u062d\u062b \u0639\u0646 \u0627\u0644\u0648\u062c\u0647\u0629",
            tint = Color.White,
            modifier = Modifier.size(24.dp)
          )
          // `weight(1f)` gives the text all the width left after both icons and the gaps, which
          // pushes the arrow to the far end of the row.
          Text(
            text = "\u0625\u0644\u0649 \u0623\u064a\u0646\u061f",
            color = Color.White,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
          )
          Icon(
            Icons.Rounded.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
          )
        }
    }

    /**
     * Uses the same Map icon as `pickupOnMapIcon`, but with a different description, a different
     * tint and the default size.
     */
    internal val destinationOnMapIcon: @Composable () -> Unit = {
        Icon(
          Icons.Rounded.Map,
          "\u062d\u062f\u062f \u0639\u0644\u0649 \u0627\u0644\u062e\u0631\u064a\u0637\u0629",
          tint = JourneyBlue
        )
    }

    /**
     * The icon has a null description because the Text beside it already supplies what is read
     * aloud. No spacer is used, so the two sit directly next to each other.
     */
    internal val closeReviewLabel: @Composable RowScope.() -> Unit = {
        Icon(
          Icons.Rounded.Close,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = RideMuted
        )
        Text(
          text = "\u0625\u063a\u0644\u0627\u0642",
          color = RideMuted,
          fontSize = 12.sp
        )
    }

    /**
     * No color is set, so the text takes the content color of whatever container invokes it.
     */
    internal val backToNowLabel: @Composable RowScope.() -> Unit = {
        Text(
          text = "\u0627\u0644\u0631\u062d\u0644\u0627\u062a \u0627\u0644\u0645\u062c\u062f\u0648\u0644\u0629 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629 \u00b7 \u0627\u0644\u0639\u0648\u062f\u0629 \u0625\u0644\u0649 \u0627\u0644\u0622\u0646",
          fontSize = 12.sp
        )
    }

    /**
     * Icon-only refresh with its own description. `refreshCarsLabel` is the variant that pairs the
     * icon with text.
     */
    internal val refreshCarsIcon: @Composable () -> Unit = {
        Icon(
          Icons.Rounded.Refresh,
          "\u062a\u062d\u062f\u064a\u062b \u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0633\u064a\u0627\u0631\u0627\u062a",
          tint = RideBlue
        )
    }

    /**
     * The 6.dp spacer separates icon from text. With no tint or color given, both follow the
     * surrounding content color.
     */
    internal val refreshCarsLabel: @Composable RowScope.() -> Unit = {
        Icon(
          Icons.Rounded.Refresh,
          contentDescription = null,
          modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
          text = "\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0633\u064a\u0627\u0631\u0627\u062a"
        )
    }

    internal val carDirectoryLabel: @Composable RowScope.() -> Unit = {
        Text(
          text = "\u062f\u0644\u064a\u0644 \u0627\u0644\u0633\u064a\u0627\u0631\u0627\u062a",
          color = RideBlue,
          fontSize = 12.sp
        )
    }

    /**
     * A plain lambda with no `RowScope` receiver, so it fits any `() -> Unit` slot.
     */
    internal val driverNoteLabel: @Composable () -> Unit = {
        Text(
          text = "\u0645\u0644\u0627\u062d\u0638\u0629 \u0644\u0644\u0633\u0627\u0626\u0642 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)"
        )
    }
}
