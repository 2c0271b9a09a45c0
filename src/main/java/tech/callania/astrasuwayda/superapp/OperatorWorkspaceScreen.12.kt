package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val OperatorMuted = Color(0xFF607187)
private val OperatorDivider = Color(0xFFE7EBF0)

// Label on the left, value (at most two lines) on the right, followed by a divider.
@Composable
private fun OperatorDetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = OperatorMuted, fontSize = 12.sp)
        // The weighted Spacer pushes the value to the right edge; spacedBy puts 12dp on each side
        // of it, so label and value stay at least 24dp apart.
        Spacer(Modifier.weight(1f))
        // Any text past the second line is cut off.
        Text(value, color = OperatorInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
    }
    // The divider sits outside the Row, so the caller's layout receives two children; inside a
    // Column it lands below the row.
    HorizontalDivider(color = OperatorDivider)
}

// Tappable tile with an icon above its label.
@Composable
private fun R106DriverShortcut(label: String, image: ImageVector, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = JourneyCanvas) {
        Column(
            Modifier.width(64.dp).padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(image, label, Modifier.size(25.dp), tint = OperatorBlue)
            Text(label, color = OperatorInk, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
