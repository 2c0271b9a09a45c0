/*
 * Wraps content in MaterialTheme with one of two fixed color schemes chosen by a flag. Outside
 * previews, it also tints the host Activity's status and navigation bars navy after composition.
 */
package tech.callania.astrasuwayda.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView

private val LightScheme = lightColorScheme(
    primary = AstraBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCEEFF),
    onPrimaryContainer = AstraNavy,
    secondary = AstraCyan,
    onSecondary = AstraNavy,
    background = AstraSurface,
    onBackground = AstraInk,
    surface = Color.White,
    onSurface = AstraInk,
    outline = AstraLine
)

/**
 * Only four roles are set here, so every other role keeps the darkColorScheme defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = AstraBlueBright,
    secondary = AstraCyan,
    background = AstraNavy,
    surface = AstraNavy2
)

@Composable
fun AstraSuwaydaTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    val scheme = if (darkTheme) DarkScheme else LightScheme
    val view = LocalView.current
    // Preview rendering has no Activity host, so the cast below would fail there; the tint is
    // skipped in edit mode.
    if (!view.isInEditMode) {
        // This runs after each successful composition and sets navy bars whatever darkTheme is.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = AstraNavy.toArgb()
            window.navigationBarColor = AstraNavy.toArgb()
        }
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
