/*
 * Opaque ARGB brand colors that the theme feeds into Material color schemes and into the system
 * bar tint.
 */
package tech.callania.astrasuwayda.ui.theme

import androidx.compose.ui.graphics.Color

// Astra palette
val AstraNavy = Color(0xFF061632)
val AstraNavy2 = Color(0xFF0A234A)
/**
 * Primary in the light scheme; the dark scheme uses AstraBlueBright instead.
 */
val AstraBlue = Color(0xFF0B72E7)
val AstraBlueBright = Color(0xFF1596FF)
val AstraCyan = Color(0xFF18D8FF)
val AstraIce = Color(0xFFF2FAFF)
val AstraSurface = Color(0xFFF7FAFE)
val AstraInk = Color(0xFF122033)
val AstraMuted = Color(0xFF65758A)
val AstraLine = Color(0xFFE4ECF5)
val AstraSuccess = Color(0xFF168568)
