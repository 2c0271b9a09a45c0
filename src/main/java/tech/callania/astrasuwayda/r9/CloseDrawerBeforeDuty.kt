/*
 * Suspends while the given drawer closes, then returns without doing anything else.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerBeforeDuty(drawerState: DrawerState) { drawerState.close() }
