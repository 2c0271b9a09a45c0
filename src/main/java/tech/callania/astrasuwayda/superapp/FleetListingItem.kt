/*
 * Draws one row of a lazy list of fleet listings as a bordered card that can be tapped to select
 * it. FleetListingItem reads three shared MutableState values to decide whether the row is
 * selectable and selected, and writes selectedId on tap. FleetListingSurfaceContent shows the
 * details and, only for the selected row, a button that passes the listing and its id to onChoose.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three MutableState fields are shared by every row this instance draws, so tapping one row
 * changes selectedId for all of them and moves the highlight.
 */
internal class FleetListingItem(
    private val items: List<PublicFleetListing>,
    private val onChoose: ((PublicFleetListing, String) -> Unit)?,
    private val selectedId: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
    private val bookingEnabled: MutableState<Boolean>,
) {
    /** The row for items[index], as an items(count) lambda calls it: item(this, index). */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val listing = items[index]
        // A row is selectable only when a chooser exists, no reload is running, booking is enabled
        // and the listing allows picking its exact vehicle. If any of these is false, the click is
        // disabled and the row shows the unavailable note.
        val selectable = onChoose != null &&
            !refreshing.value &&
            bookingEnabled.value &&
            listing.canSelectExactVehicle()
        // Selection also requires selectability, so a stored id stops highlighting the row while,
        // for example, refreshing is true.
        val selected = selectable && selectedId.value == listing.vehicleId
        // The lambda is keyed on the state holder and the listing, so it is rebuilt when the row
        // shows a different listing.
        val onClick = remember(selectedId, listing) {
            { selectedId.value = listing.vehicleId }
        }
        // The border is 2 dp in JourneyBlue when the row is selected, otherwise 1 dp in
        // JourneyLine.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = selectable, onClick = onClick),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) JourneyBlue else JourneyLine),
        ) {
            FleetListingSurfaceContent(
                listing = listing,
                selectable = selectable,
                onChoose = onChoose,
                refreshing = refreshing.value,
                selected = selected,
            )
        }
    }
}

/**
 * One car of the list: photo, driver, model, office and class, a tick when it is the selection, and then the
 * button that goes on with it (its vehicle id handed over), off while the list reloads.
 */
@Composable
private fun FleetListingSurfaceContent(
    listing: PublicFleetListing,
    selectable: Boolean,
    onChoose: ((PublicFleetListing, String) -> Unit)?,
    refreshing: Boolean,
    selected: Boolean,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            VehiclePhoto(listing.vehicleImageUrl)
            Column(Modifier.weight(1f)) {
                Text(listing.displayName, color = JourneyInk, fontWeight = FontWeight.Bold)
                Text(listing.vehicleModel ?: "موديل السيارة غير متوفر", color = JourneyMuted, fontSize = 12.sp)
                // Null entries are dropped, so a listing with only an office shows just the
                // office, with no separator.
                Text(listOfNotNull(listing.office, carClassificationLabel(listing.classification)).joinToString(" • "), color = JourneyMuted, fontSize = 11.sp)
                if (!selectable) Text("غير متاحة للاختيار الآن", color = Color(0xFF8A6500), fontSize = 11.sp)
            }
            if (selected) Icon(Icons.Rounded.CheckCircle, "السيارة المختارة", tint = JourneyBlue)
        }
        // Copied to a local so that the null check below smart-casts it for use inside the button
        // lambda.
        val vehicleId = listing.vehicleId
        if (selected && onChoose != null && vehicleId != null) {
            Button({ onChoose(listing, vehicleId) }, Modifier.fillMaxWidth(), enabled = !refreshing, content = followUpLabel)
        }
    }
}
