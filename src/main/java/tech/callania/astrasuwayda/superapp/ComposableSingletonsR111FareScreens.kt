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
internal object ComposableSingletonsR111FareScreens {
    val lambda_1353324118: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("اعتذار")
    }

    val lambda_680287463: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("إعادة التحقق")
    }

    val lambda_1540772140: @Composable() (RowScope.() -> Unit) = @Composable {
        // Unlike the other labels, this one sets FareAccent itself, so it does not pick up the
        // content colour of the slot it is placed in.
        Text(text = "إعادة المحاولة", color = FareAccent)
    }

    val lambda_1264418937: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("رفض")
    }

    val lambda_1644353482: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("تأكيد")
    }

    val lambda_1413897993: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("الموافقة")
    }

    val lambda_984068953: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("عودة")
    }

    val lambda_1886549926: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("اعتذار")
    }

    val lambda_983406237: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("إرسال السعر")
    }

    val lambda_1204295309: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("قبول الطلب")
    }

    /**
     * Has no RowScope receiver, so it fits a plain composable slot rather than a button's row
     * content.
     */
    val lambda_1935532445: @Composable() () -> Unit = @Composable {
        Text("الأجرة المقترحة (ل.س)")
    }

    val lambda_25849217: @Composable() (RowScope.() -> Unit) = @Composable {
        // The tint is fixed to white and does not follow the theme. The content description is
        // what screen readers announce for this icon-only control.
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "تحديث الإيرادات",
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }

    val lambda_29322028: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("قبول الرحلة بالسعر المتفق عليه")
    }

    val lambda_817951899: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("اعتذار عن الطلب")
    }

    val lambda_917439126: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("تحديث العروض")
    }
}
