package tech.callania.astrasuwayda.r9

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private; the number is a String, so leading zeros and symbols survive.
 */
private data class EmergencyContact(
    val label: String,
    val number: String,
    val icon: ImageVector,
)
