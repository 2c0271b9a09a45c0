package tech.callania.astrasuwayda.superapp

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer is open; call from a coroutine.
 */
private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
