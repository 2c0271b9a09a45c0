/*
 * Suspends the calling coroutine while the given drawer closes, then returns.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerBeforeNearby(drawerState: DrawerState) { drawerState.close() }
