package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Kept as top-level values so each slot lambda is built once and the same instance is passed on
 * every recomposition, instead of a new lambda per call.
 */
internal val exitQuestion: @Composable (() -> Unit) = { Text("الخروج من CallaNia؟") }
internal val closeAppQuestion: @Composable (() -> Unit) = { Text("هل ترغب في إغلاق التطبيق؟") }
/**
 * The RowScope receiver matches the content slot type of material3 buttons, so these can be passed
 * straight in as button content.
 */
internal val exitButtonText: @Composable (RowScope.() -> Unit) = { Text("خروج") }
internal val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text("إلغاء") }
internal val supportAndPrivacyTitle: @Composable (() -> Unit) = { Text("دعم التطبيق والخصوصية") }
internal val permissionNote: @Composable (() -> Unit) = { Text("هل تسمح بتسجيل إصدار التطبيق ونظام Android وآخر اتصال لتحسين الدعم؟ لا يتضمن ذلك تتبع موقعك، ويمكنك إيقافه من إعدادات الخصوصية.") }
internal val allowButtonText: @Composable (RowScope.() -> Unit) = { Text("السماح") }
internal val notNowButtonText: @Composable (RowScope.() -> Unit) = { Text("ليس الآن") }
/**
 * Only the menu open and close icons carry a contentDescription; the other icons are null because
 * a text label sits beside them.
 */
internal val closeMenuIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.Close, contentDescription = "إغلاق القائمة", tint = Color.White) }
internal val accountIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.AccountCircle, contentDescription = null) }
internal val createAccountText: @Composable (() -> Unit) = { Text("إنشاء حساب جديد") }
internal val accountIconSecond: @Composable (() -> Unit) = { Icon(Icons.Rounded.AccountCircle, contentDescription = null) }
internal val safetyAndHelpText: @Composable (() -> Unit) = { Text("السلامة والمساعدة") }
/**
 * This red is repeated in safetyHelpButtonContent; change both together.
 */
internal val warningIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.WarningAmber, contentDescription = null, tint = Color(0xFFB42318)) }
internal val appPrivacyAndSupportText: @Composable (() -> Unit) = { Text("خصوصية التطبيق والدعم") }
internal val infoIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.Info, contentDescription = null) }
internal val infoIconSecond: @Composable (() -> Unit) = { Icon(Icons.Rounded.Info, contentDescription = null) }
internal val aboutCallaNiaText: @Composable (() -> Unit) = { Text("حول CallaNia") }
internal val menuIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.Menu, contentDescription = "فتح قائمة CallaNia", tint = Color.White) }
internal val safetyHelpButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.WarningAmber, contentDescription = null, tint = Color(0xFFB42318))
    Spacer(Modifier.width(9.dp))
    Text(text = "السلامة والمساعدة", color = Color(0xFF852A22), fontWeight = FontWeight.Bold)
}
/**
 * Padding is applied outside the size, so the touch footprint is 8 + 20 + 8 = 36dp around a 20dp
 * glyph.
 */
internal val chevronLeftIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.ChevronLeft, contentDescription = null, modifier = Modifier.padding(8.dp).size(20.dp), tint = JourneyInk) }
