package tech.callania.astrasuwayda.superapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Slot content that draws nothing
internal val emptyContent: @Composable () -> Unit = {}

/**
 * AutoMirrored flips the arrow under right-to-left layouts; the text is its accessibility
 * description.
 */
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع", tint = Color.White) }
