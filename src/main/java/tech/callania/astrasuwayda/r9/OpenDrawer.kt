/*
 * Opens the given drawer, suspending the caller until the open call returns.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) { drawerState.open() }
