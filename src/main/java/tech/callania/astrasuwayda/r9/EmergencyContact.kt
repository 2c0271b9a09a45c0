/*
 * Shows a scrolling list of fixed emergency numbers. Tapping a row opens the phone dialer with
 * that number already filled in. A private list of EmergencyContact records gives each row its
 * label, number and icon, and EmergencyContent turns each record into one clickable row.
 */
package tech.callania.astrasuwayda.r9

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.LocalHospital
import androidx.compose.material.icons.rounded.LocalPolice
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.callania.astrasuwayda.ui.theme.AstraInk

/**
 * One list entry: the text shown, the number passed to the dialer and the leading icon.
 */
private data class EmergencyContact(
    val label: String,
    val number: String,
    val icon: ImageVector,
)

/** The national emergency numbers in Syria. */
private val emergencyContacts = listOf(
    EmergencyContact("الشرطة", "112", Icons.Rounded.LocalPolice),
    EmergencyContact("الإسعاف", "110", Icons.Rounded.LocalHospital),
    EmergencyContact("الإطفاء", "113", Icons.Rounded.LocalFireDepartment),
    EmergencyContact("شرطة المرور", "115", Icons.Rounded.DirectionsCar),
)

/** EMERGENCY: one row a number; a tap opens the dialer with it (no call is placed without the user). */
@Composable
internal fun EmergencyContent() {
    /**
     * Read during composition, because the onClick lambda runs outside composition and cannot read
     * LocalContext itself.
     */
    val context = LocalContext.current
    /**
     * Rows sit 10dp apart inside 14dp of outer padding, and the list fills all the space it is
     * given.
     */
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each tap builds a tel: URI from the number, so 112 becomes tel:112. runCatching swallows
        // any failure, such as no app handling ACTION_DIAL, and the tap then does nothing.
        items(emergencyContacts) { contact ->
            Surface(
                onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${contact.number}"))) } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFFFDECEA),
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This leading icon has no content description for accessibility; the label
                    // text beside it names the service.
                    Icon(contact.icon, null, tint = Color(0xFFB42318))
                    Spacer(Modifier.width(12.dp))
                    // Weight 1 gives the label all the leftover width, which pushes the number and
                    // the call icon to the end of the row.
                    Text(contact.label, modifier = Modifier.weight(1f), color = AstraInk, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(contact.number, color = Color(0xFFB42318), fontWeight = FontWeight.Black, fontSize = 18.sp)
                    Spacer(Modifier.width(8.dp))
                    // Only this icon has a spoken description, made by putting a prefix before the
                    // contact's label.
                    Icon(Icons.Rounded.Call, "اتصال بـ${contact.label}", tint = Color(0xFFB42318))
                }
            }
        }
    }
}
