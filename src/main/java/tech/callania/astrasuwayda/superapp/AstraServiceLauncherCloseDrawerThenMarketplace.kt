package tech.callania.astrasuwayda.superapp

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerThenMarketplace(
    drawerState: DrawerState,
    onOpen: (AstraService) -> Unit
) {
    // MARKETPLACE is opened only after close() has returned.
    drawerState.close()
    onOpen(AstraService.MARKETPLACE)
}
