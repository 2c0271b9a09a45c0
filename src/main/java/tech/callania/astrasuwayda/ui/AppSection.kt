/*
 * Defines the app's fixed set of sections, each pairing an Arabic display title with a rounded
 * Material icon vector.
 */
package tech.callania.astrasuwayda.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and its place in entries, so reordering constants
 * changes any code that iterates over them or indexes them; titles are plain strings, not
 * resources.
 */
internal enum class AppSection(val title: String, val icon: ImageVector) {
    HOME("الرئيسية", Icons.Rounded.Home),
    CATEGORIES("التصنيفات", Icons.Rounded.GridView),
    SEARCH("اسأل Astra", Icons.Rounded.AutoAwesome),
    SAVED("المحفوظات", Icons.Rounded.BookmarkBorder),
    ACCOUNT("حسابي", Icons.Rounded.Person)
}
