/*
 * Holds the Arabic text labels shown on the premium screens, each kept as a composable lambda
 * stored in an object property so callers reuse one instance. Most take a RowScope receiver to fit
 * row-style content slots such as button contents.
 */
package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Shared, non-capturing button and label contents used by the premium screens. */
internal object R100PremiumScreensContents {

    /**
     * The only label with a fixed color, JourneyBlue; the others inherit the content color of
     * their enclosing composable.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text(text = "تحديث", color = JourneyBlue)
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }

    internal val olderTripsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "عرض رحلات أقدم")
    }

    /**
     * Same text as retryLabel, but kept as a separate property.
     */
    internal val historyRetryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }

    internal val safetyReportLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "بلاغ سلامة الرحلة",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Has no RowScope receiver, so it fits slots typed as plain composable lambdas.
     */
    internal val safetyHelpTitle: @Composable () -> Unit = {
        Text(
            text = "السلامة والمساعدة",
            fontWeight = FontWeight.Bold
        )
    }

    internal val dialLabel: @Composable RowScope.() -> Unit = {
        Text(text = "فتح الاتصال الهاتفي")
    }

    internal val shareTripNumberLabel: @Composable RowScope.() -> Unit = {
        Text(text = "مشاركة رقم الرحلة")
    }

    /**
     * Also receiver-less; the text marks the report details as optional.
     */
    internal val reportDetailsLabel: @Composable () -> Unit = {
        Text(text = "تفاصيل البلاغ (اختياري)")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إغلاق")
    }
}
