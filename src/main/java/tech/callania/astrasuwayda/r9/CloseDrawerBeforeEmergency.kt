/*
 * Closes the given drawer, suspending the caller until that close call returns.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerBeforeEmergency(drawerState: DrawerState) { drawerState.close() }
