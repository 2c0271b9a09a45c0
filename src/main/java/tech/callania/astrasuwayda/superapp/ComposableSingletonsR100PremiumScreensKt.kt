package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Shared, non-capturing button and label contents used by the premium screens. */
internal object ComposableSingletonsR100PremiumScreensKt {

    /**
     * Takes a RowScope receiver so it fits a button's content slot. Unlike the other labels it
     * sets JourneyBlue, while the rest inherit the surrounding content color.
     */
    internal val `lambda$1610408370`: @Composable RowScope.() -> Unit = {
        Text(text = "تحديث", color = JourneyBlue)
    }

    /**
     * Each label is held in a val, so callers get the same lambda instance on every recomposition.
     */
    internal val `lambda$537881008`: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }

    internal val `lambda$-742138748`: @Composable RowScope.() -> Unit = {
        Text(text = "عرض رحلات أقدم")
    }

    internal val `lambda$1376090926`: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }

    internal val `lambda$-106933588`: @Composable RowScope.() -> Unit = {
        Text(
            text = "بلاغ سلامة الرحلة",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Has no RowScope receiver, so it fits slots typed as plain composable lambdas rather than row
     * content.
     */
    internal val `lambda$-640610935`: @Composable () -> Unit = {
        Text(
            text = "السلامة والمساعدة",
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$-1911741952`: @Composable RowScope.() -> Unit = {
        Text(text = "فتح الاتصال الهاتفي")
    }

    internal val `lambda$-209966423`: @Composable RowScope.() -> Unit = {
        Text(text = "مشاركة رقم الرحلة")
    }

    internal val `lambda$1325376600`: @Composable () -> Unit = {
        Text(text = "تفاصيل البلاغ (اختياري)")
    }

    internal val `lambda$-1418472146`: @Composable RowScope.() -> Unit = {
        Text(text = "إغلاق")
    }
}
