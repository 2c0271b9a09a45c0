package tech.callania.astrasuwayda.superapp

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerThenDeviceSettings(
    drawerState: DrawerState,
    onDeviceSettings: () -> Unit
) {
    // The settings callback runs once the drawer has finished closing.
    drawerState.close()
    onDeviceSettings()
}
