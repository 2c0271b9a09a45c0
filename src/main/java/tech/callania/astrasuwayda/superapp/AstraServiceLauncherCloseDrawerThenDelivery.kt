package tech.callania.astrasuwayda.superapp

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerThenDelivery(
    drawerState: DrawerState,
    onOpen: (AstraService) -> Unit
) {
    // If this coroutine is cancelled during close, DELIVERY is never opened.
    drawerState.close()
    onOpen(AstraService.DELIVERY)
}
