/*
 * Closes the given drawer, suspending until the close call has finished.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerBeforeOffers(drawerState: DrawerState) { drawerState.close() }
