package tech.callania.astrasuwayda.superapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Suspends until the drawer has finished closing; call from a coroutine.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}

/**
 * Same as closeDrawer: returns only after the close animation ends.
 */
private suspend fun closeDrawerOnly(drawerState: DrawerState) {
    drawerState.close()
}

private suspend fun closeDrawerThenDelivery(
    drawerState: DrawerState,
    onOpen: (AstraService) -> Unit
) {
    // If this coroutine is cancelled during close, DELIVERY is never opened.
    drawerState.close()
    onOpen(AstraService.DELIVERY)
}

private suspend fun closeDrawerThenDeviceSettings(
    drawerState: DrawerState,
    onDeviceSettings: () -> Unit
) {
    // The settings callback runs once the drawer has finished closing.
    drawerState.close()
    onDeviceSettings()
}

private suspend fun closeDrawerThenMarketplace(
    drawerState: DrawerState,
    onOpen: (AstraService) -> Unit
) {
    // MARKETPLACE is opened only after close() has returned.
    drawerState.close()
    onOpen(AstraService.MARKETPLACE)
}

private suspend fun closeDrawerThenGo(
    drawerState: DrawerState,
    onOpen: (AstraService) -> Unit
) {
    // close() suspends first, so GO opens after the drawer has closed.
    drawerState.close()
    onOpen(AstraService.GO)
}

/**
 * The service launcher: a top bar that opens the drawer, one row per service, the offline service
 * directory and the safety button; the drawer holds the account, safety, privacy and about entries.
 */
@Composable
internal fun AstraServiceLauncher(
    drawerState: DrawerState,
    accountName: String?,
    onMenu: () -> Unit,
    onOpen: (AstraService) -> Unit,
    onScreen: (String) -> Unit,
    onAccount: (String) -> Unit,
    onDeviceSettings: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
                    Row(Modifier.fillMaxWidth().background(AstraGradient).statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { scope.launch { closeDrawer(drawerState) } }, content = closeMenuIcon)
                        Text("CallaNia", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    AccountGreeting(accountName, Modifier.padding(16.dp))
                    NavigationDrawerItem(
                        label = { Text(if (accountName == null) "تسجيل الدخول" else "حسابي") },
                        icon = myAccountIcon,
                        selected = false,
                        onClick = { scope.launch { closeDrawerOnly(drawerState); onAccount("login") } },
                    )
                    if (accountName == null) {
                        NavigationDrawerItem(label = createAccountText, icon = createAccountIcon, selected = false,
                            onClick = { scope.launch { closeDrawerOnly(drawerState); onAccount("register") } })
                    }
                    NavigationDrawerItem(label = safetyAndHelpText, icon = warningIcon, selected = false,
                        onClick = { scope.launch { closeDrawerOnly(drawerState); onScreen("safety") } })
                    NavigationDrawerItem(label = appPrivacyAndSupportText, icon = privacyAndSupportIcon, selected = false,
                        onClick = { scope.launch { closeDrawerThenDeviceSettings(drawerState, onDeviceSettings) } })
                    NavigationDrawerItem(label = aboutCallaNiaText, icon = aboutIcon, selected = false,
                        onClick = { scope.launch { closeDrawerOnly(drawerState); onScreen("about") } })
                    NavigationDrawerItem(label = { Text("AstraGo") }, selected = false,
                        onClick = { scope.launch { closeDrawerThenGo(drawerState, onOpen) } })
                    NavigationDrawerItem(label = { Text("AstraDelivery") }, selected = false,
                        onClick = { scope.launch { closeDrawerThenDelivery(drawerState, onOpen) } })
                    NavigationDrawerItem(label = { Text("AstraSuwayda") }, selected = false,
                        onClick = { scope.launch { closeDrawerThenMarketplace(drawerState, onOpen) } })
                }
            }
        },
    ) {
        Column(Modifier.fillMaxSize().background(AstraPage).verticalScroll(rememberScrollState()).navigationBarsPadding()) {
            Box(Modifier.fillMaxWidth().background(AstraGradient).statusBarsPadding()) {
                IconButton(onClick = onMenu, modifier = Modifier.align(Alignment.TopStart).padding(4.dp), content = menuIcon)
                AstraBrand(Modifier.align(Alignment.Center).padding(vertical = 20.dp))
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                LauncherRow("AstraGo", "اطلب سيارة أجرة داخل السويداء") { onOpen(AstraService.GO) }
                LauncherRow("AstraDelivery", "أرسل طلب توصيل") { onOpen(AstraService.DELIVERY) }
                LauncherRow("AstraSuwayda", "دليل وخدمات السويداء") { onOpen(AstraService.MARKETPLACE) }
                LauncherRow("دليل الخدمات", "دليل الخدمات المحفوظ على الجهاز") { onScreen("directory") }
                Spacer(Modifier.height(4.dp))
                Button(
                    onClick = { onScreen("safety") },
                    modifier = Modifier.fillMaxWidth().height(55.dp),
                    shape = RoundedCornerShape(19.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFDECEA)),
                    content = safetyHelpButtonContent,
                )
            }
        }
    }
}

@Composable
private fun LauncherRow(title: String, subtitle: String, onClick: () -> Unit) {
    AstraWhitePanel(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = AstraNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = AstraMuted, fontSize = 13.sp)
            }
            chevronLeftIcon()
        }
    }
}
