package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ink and blue are the package's, from OperatorWorkspaceScreen.kt. The muted tone is private to this
 * file.
 */
private val OperatorMuted = Color(0xFF607187)

// Top bar of the operator workspace: leading and trailing icon buttons, a
// car or truck icon with the title and subtitle, and a text action.
@Composable
private fun OperatorWorkspaceTopBar(
    isDriver: Boolean,
    title: String,
    subtitle: String,
    onLeadingClick: () -> Unit,
    onActionClick: () -> Unit,
    onTrailingClick: () -> Unit
) {
    // The row has a fixed 56dp height, and every child is centred vertically within it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onLeadingClick) { Icon(Icons.Rounded.Menu, null, tint = OperatorInk) }
        Surface(modifier = Modifier.size(40.dp), shape = RoundedCornerShape(13.dp), color = Color(0xFFE8F0FF)) {
            Box(contentAlignment = Alignment.Center) {
                // isDriver picks both this icon and the action label below, so the two always
                // switch together.
                Icon(if (isDriver) Icons.Rounded.DirectionsCar else Icons.Rounded.LocalShipping, null, Modifier.size(24.dp), tint = OperatorInk)
            }
        }
        // weight(1f) gives this column all the width left after the fixed-size buttons and badge,
        // so a long title is cut to one line instead of pushing the action and call buttons off
        // the row. The subtitle has no line limit.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, color = OperatorInk, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(subtitle, color = OperatorMuted, fontSize = 12.sp)
        }
        TextButton(onClick = onActionClick) {
            Text(if (isDriver) "الراكب" else "العميل", color = OperatorBlue, fontSize = 12.sp)
        }
        IconButton(onClick = onTrailingClick) { Icon(Icons.Rounded.Call, null, tint = OperatorInk) }
    }
}
