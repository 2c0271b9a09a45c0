/*
 * Closes the given drawer; callers must call it from a coroutine.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerBeforeHighestRated(drawerState: DrawerState) { drawerState.close() }
