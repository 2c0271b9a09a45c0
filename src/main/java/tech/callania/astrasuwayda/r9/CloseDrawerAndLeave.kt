/*
 * Suspends until the drawer has closed, and only then runs the leave callback.
 */
package tech.callania.astrasuwayda.r9

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndLeave(drawerState: DrawerState, onLeaveMarketplace: () -> Unit) {
    drawerState.close(); onLeaveMarketplace()
}
