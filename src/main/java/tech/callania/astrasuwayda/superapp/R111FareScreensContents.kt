/*
 * Stores fixed Compose button and label contents for the fare screens as lambda values, so callers
 * pass one shared instance each time. The labels show Arabic text, and one item is a refresh icon.
 * Most values take a RowScope receiver, which fits slots whose content is laid out in a row.
 * proposedFareLabel has no receiver.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas that are created once and shared across recompositions.
 * They hold the fixed button and label contents used by the fare screens.
 */
internal object R111FareScreensContents {
    /**
     * The RowScope receiver matches content slots typed RowScope.() -> Unit, so this value can be
     * passed to such a slot unchanged.
     */
    val apologizeLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("اعتذار")
    }

    val recheckLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("إعادة التحقق")
    }

    val retryLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        // Only this label sets its own color (FareAccent). The other Text labels take the content
        // color supplied by their container.
        Text(text = "إعادة المحاولة", color = FareAccent)
    }

    val rejectLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("رفض")
    }

    val confirmLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("تأكيد")
    }

    val approveLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("الموافقة")
    }

    val backLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("عودة")
    }

    /**
     * Shows the same text as apologizeLabel. As a separate value, it can be changed without
     * touching the other.
     */
    val otherApologizeLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("اعتذار")
    }

    val sendFareLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("إرسال السعر")
    }

    val acceptRequestLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("قبول الطلب")
    }

    /**
     * Has no RowScope receiver, so it fits a slot typed as a plain composable lambda rather than
     * row content.
     */
    val proposedFareLabel: @Composable() () -> Unit = @Composable {
        Text("الأجرة المقترحة (ل.س)")
    }

    /**
     * Size and white tint are set here, so the icon ignores the surrounding content color. The
     * content description is what accessibility services read out.
     */
    val refreshEarningsIcon: @Composable() (RowScope.() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "تحديث الإيرادات",
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }

    val acceptAgreedFareLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("قبول الرحلة بالسعر المتفق عليه")
    }

    val declineRequestLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("اعتذار عن الطلب")
    }

    val refreshOffersLabel: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("تحديث العروض")
    }
}
