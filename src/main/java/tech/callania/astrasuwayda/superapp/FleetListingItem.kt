package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class FleetListingItem(
    private val items: List<PublicFleetListing>,
    private val onChoose: ((PublicFleetListing, String) -> Unit)?,
    private val selectedId: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
    private val bookingEnabled: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val listing = items[index]
        // A row is clickable only with a choose callback, no refresh running, booking enabled and
        // an exact vehicle selectable. Any failing condition disables the click.
        val selectable = onChoose != null &&
            !refreshing.value &&
            bookingEnabled.value &&
            listing.canSelectExactVehicle()
        // Highlighting also requires selectable, so a matching selectedId shows no highlight while
        // refreshing or when booking is off.
        val selected = selectable && selectedId.value == listing.vehicleId
        // Keyed on listing, so a reused row gets a click lambda with the current vehicleId.
        val onClick = remember(selectedId, listing) {
            { selectedId.value = listing.vehicleId }
        }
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
