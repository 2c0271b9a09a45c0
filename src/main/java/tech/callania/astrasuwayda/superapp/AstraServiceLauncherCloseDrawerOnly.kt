package tech.callania.astrasuwayda.superapp

import androidx.compose.material3.DrawerState

/**
 * Same as closeDrawer: returns only after the close animation ends.
 */
private suspend fun closeDrawerOnly(drawerState: DrawerState) {
    drawerState.close()
}
