/*
 * Suspends while the given drawer closes; it has no other effect.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerBeforeRecent(drawerState: DrawerState) { drawerState.close() }
