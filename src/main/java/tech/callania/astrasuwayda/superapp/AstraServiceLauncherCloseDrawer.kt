package tech.callania.astrasuwayda.superapp

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer has finished closing; call from a coroutine.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
