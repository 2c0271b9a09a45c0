package tech.callania.astrasuwayda.superapp

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerThenOpen(
    drawerState: DrawerState,
    onOpen: (AstraService) -> Unit
) {
    // close() suspends first, so GO opens after the drawer has closed.
    drawerState.close()
    onOpen(AstraService.GO)
}
