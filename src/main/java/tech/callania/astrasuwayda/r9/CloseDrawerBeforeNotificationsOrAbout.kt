/*
 * Closes the given drawer and returns once the suspending close call completes.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerBeforeNotificationsOrAbout(drawerState: DrawerState) { drawerState.close() }
