/*
 * Hosts the app's top-level Compose shell. A saveable string key in selected decides which screen
 * AstraSuperAppRoot draws, and each child screen navigates by writing that key, usually back to
 * the launcher key. The composable lambda values at the top supply the dialog texts, button labels
 * and icons. account and accountCallback record where to return and which tab to open before
 * switching to the account screen. Once an account id can be derived from the signed-in identity,
 * telemetryLoop runs for it, and a blocking consent dialog appears first when the device supports
 * registration and no decision is stored for that id.
 */
package tech.callania.astrasuwayda.superapp

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.callania.astrasuwayda.AstraSuwaydaApp
import tech.callania.astrasuwayda.r9.R13MarketplaceRoot
import tech.callania.astrasuwayda.r9.R9ViewModel
import tech.callania.astrasuwayda.ui.ServiceDirectory
import tech.callania.astrasuwayda.superapp.safety.R11DeviceSettingsScreen
import tech.callania.astrasuwayda.superapp.safety.R11SafetyClient
import tech.callania.astrasuwayda.superapp.safety.R11SafetyScreen
import tech.callania.astrasuwayda.superapp.safety.r11AccountId
import tech.callania.astrasuwayda.superapp.safety.registerDeviceSettings

/**
 * These are held as composable lambda values so they can be passed straight into slots. The
 * RowScope-typed ones fit TextButton content, and the plain ones fit AlertDialog title and text
 * slots.
 */
internal val exitQuestion: @Composable (() -> Unit) = { Text("الخروج من CallaNia؟") }
internal val closeAppQuestion: @Composable (() -> Unit) = { Text("هل ترغب في إغلاق التطبيق؟") }
internal val exitButtonText: @Composable (RowScope.() -> Unit) = { Text("خروج") }
internal val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text("إلغاء") }
internal val supportAndPrivacyTitle: @Composable (() -> Unit) = { Text("دعم التطبيق والخصوصية") }
internal val permissionNote: @Composable (() -> Unit) = { Text("هل تسمح بتسجيل إصدار التطبيق ونظام Android وآخر اتصال لتحسين الدعم؟ لا يتضمن ذلك تتبع موقعك، ويمكنك إيقافه من إعدادات الخصوصية.") }
internal val allowButtonText: @Composable (RowScope.() -> Unit) = { Text("السماح") }
internal val notNowButtonText: @Composable (RowScope.() -> Unit) = { Text("ليس الآن") }
internal val closeMenuIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.Close, contentDescription = "إغلاق القائمة", tint = Color.White) }
internal val createAccountIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.AccountCircle, contentDescription = null) }
internal val createAccountText: @Composable (() -> Unit) = { Text("إنشاء حساب جديد") }
internal val myAccountIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.AccountCircle, contentDescription = null) }
internal val safetyAndHelpText: @Composable (() -> Unit) = { Text("السلامة والمساعدة") }
internal val warningIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.WarningAmber, contentDescription = null, tint = Color(0xFFB42318)) }
internal val appPrivacyAndSupportText: @Composable (() -> Unit) = { Text("خصوصية التطبيق والدعم") }
internal val privacyAndSupportIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.Info, contentDescription = null) }
internal val aboutIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.Info, contentDescription = null) }
internal val aboutCallaNiaText: @Composable (() -> Unit) = { Text("حول CallaNia") }
internal val menuIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.Menu, contentDescription = "فتح قائمة CallaNia", tint = Color.White) }
/**
 * The row shows the warning icon, then a 9 dp gap, then a bold label in a separate red-brown
 * colour.
 */
internal val safetyHelpButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.WarningAmber, contentDescription = null, tint = Color(0xFFB42318))
    Spacer(Modifier.width(9.dp))
    Text(text = "السلامة والمساعدة", color = Color(0xFF852A22), fontWeight = FontWeight.Bold)
}
/**
 * The 8 dp padding around the 20 dp icon gives a 36 dp total footprint.
 */
internal val chevronLeftIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.ChevronLeft, contentDescription = null, modifier = Modifier.padding(8.dp).size(20.dp), tint = JourneyInk) }

/**
 * Each call builds a new closure over the three states. Child screens get it as onAccount and can
 * open the account screen on a named tab, for example "login", without holding the states
 * themselves.
 */
internal fun accountCallback(
    selected: MutableState<String>,
    accountReturn: MutableState<String>,
    accountTab: MutableState<String>,
): (String) -> Unit = { target ->
    account(selected, accountReturn, accountTab, target)
}

/**
 * This suspends until the drawer's open animation finishes or is cancelled. Callers therefore
 * launch it in a coroutine scope rather than calling it from a click handler directly.
 */
internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}

// Re-registers every five minutes while telemetry consent is given.
internal suspend fun telemetryLoop(
    safetyClient: R11SafetyClient,
    safetyAccountId: String
) {
    // The loop never ends on its own. It stops only when the calling coroutine is cancelled at the
    // delay, which happens when the LaunchedEffect key changes or the root leaves composition.
    while (true) {
        // Consent is read again every round. Revoking it skips registration from the next tick
        // without restarting the loop.
        if (safetyClient.telemetryConsented(safetyAccountId)) {
            val cap = safetyClient.capabilities()
            safetyClient.registerIfPermitted(cap, safetyAccountId)
        }
        // 300,000 ms is five minutes. The first consent check runs immediately, and the wait comes
        // after it.
        delay(300_000L)
    }
}

/**
 * Remembers where the account screen returns to and which tab it opens on, then shows it.
 */
internal fun account(
    selected: MutableState<String>,
    accountReturn: MutableState<String>,
    accountTab: MutableState<String>,
    target: String,
) {
    // The current key must be saved before selected is overwritten. Otherwise the back target
    // would become "account" itself, and Back would loop on the account screen.
    accountReturn.value = selected.value
    accountTab.value = target
    selected.value = "account"
}

/**
 * The CallaNia shell: the service launcher with its drawer, and every screen it opens, chosen by the
 * saveable key in selected (an AstraService key or a screen key).
 */
@Composable
fun AstraSuperAppRoot() {
    // This assumes the application object is an AstraSuwaydaApp. With any other application class,
    // the cast throws ClassCastException.
    val container = (LocalContext.current.applicationContext as AstraSuwaydaApp).container
    val accountModel: R9ViewModel = viewModel()
    val auth by accountModel.auth.collectAsStateWithLifecycle()
    // rememberSaveable keeps the key across configuration changes and process recreation, so the
    // visible screen survives rotation. exitAsked and consentAsked use plain remember instead.
    val selected = rememberSaveable { mutableStateOf(AstraService.LAUNCHER.key) }
    val accountReturn = rememberSaveable { mutableStateOf(AstraService.LAUNCHER.key) }
    val accountTab = rememberSaveable { mutableStateOf("login") }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val exitAsked = remember { mutableStateOf(false) }
    val safetyClient = container.r11SafetyClient
    // This is null when r11AccountId yields no id for the current identity. Both the telemetry
    // loop and the consent dialog need a non-null id.
    val safetyAccountId = r11AccountId(auth.identity)
    // Keying on the id recomputes whether to ask when the account changes. For the same id,
    // answering sets the flag false, and it stays false across recompositions.
    val consentAsked = remember(safetyAccountId) {
        mutableStateOf(safetyAccountId != null && safetyClient.supportsDeviceRegistration() && !safetyClient.telemetryDecisionMade(safetyAccountId))
    }
    // When the id changes, the running loop is cancelled and a new one starts for the new id. When
    // the id is null, the effect does nothing.
    LaunchedEffect(safetyAccountId) {
        if (safetyAccountId != null) telemetryLoop(safetyClient, safetyAccountId)
    }
    // One shared lambda serves as every screen's back action, so each exit lands on the launcher
    // key.
    val toLauncher = { selected.value = AstraService.LAUNCHER.key }

    Box {
        // Any key not matched below falls through to the launcher in the else branch, including
        // the launcher key itself and unknown keys.
        when (selected.value) {
            "account" -> SharedAccountScreen(
                viewModel = accountModel,
                isArabic = true,
                firstTab = accountTab.value,
                returnLabel = if (accountReturn.value == AstraService.LAUNCHER.key) "CallaNia" else "رجوع",
                onBack = { selected.value = accountReturn.value },
            )
            "safety" -> {
                // System back returns to the launcher here instead of triggering the exit dialog.
                // The same applies to the device settings branch.
                BackHandler(onBack = toLauncher)
                R11SafetyScreen(safetyClient, safetyAccountId, onBack = toLauncher)
            }
            "device_settings" -> {
                BackHandler(onBack = toLauncher)
                R11DeviceSettingsScreen(safetyClient, safetyAccountId, onBack = toLauncher)
            }
            "about" -> AstraAboutScreen(onBack = toLauncher)
            "directory" -> ServiceDirectory(onLeave = toLauncher)
            AstraService.MARKETPLACE.key -> R13MarketplaceRoot(onLeaveMarketplace = toLauncher)
            // Both services share one host. fromKey turns the stored string back into the
            // AstraService value.
            AstraService.GO.key, AstraService.DELIVERY.key -> AstraMobilityHost(
                service = AstraService.fromKey(selected.value),
                accountModel = accountModel,
                onBack = toLauncher,
                onAccount = accountCallback(selected, accountReturn, accountTab),
            )
            else -> {
                // These two handlers have opposite enabled flags, so only one is active at a time.
                // With the drawer closed, back asks to exit. With it open, back only closes the
                // drawer.
                BackHandler(enabled = drawerState.isClosed) { exitAsked.value = true }
                BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }
                // onOpen stores a service key, and onScreen stores a screen key such as "safety"
                // or "about". The when above then renders the matching screen on the next
                // recomposition.
                AstraServiceLauncher(
                    drawerState = drawerState,
                    accountName = auth.identity?.name,
                    onMenu = { scope.launch { openDrawer(drawerState) } },
                    onOpen = { service -> selected.value = service.key },
                    onScreen = { key -> selected.value = key },
                    onAccount = accountCallback(selected, accountReturn, accountTab),
                    onDeviceSettings = { selected.value = "device_settings" },
                )
            }
        }
    }

    // The context is cast to an Activity. If it is not one, Exit only hides the dialog and nothing
    // is finished.
    if (exitAsked.value) {
        val activity = LocalContext.current as? Activity
        AlertDialog(
            onDismissRequest = { exitAsked.value = false },
            title = exitQuestion,
            text = closeAppQuestion,
            confirmButton = { TextButton(onClick = { exitAsked.value = false; activity?.finish() }, content = exitButtonText) },
            dismissButton = { TextButton(onClick = { exitAsked.value = false }, content = cancelButtonText) },
        )
    }
    // The null check is repeated so the non-null id can be passed to setTelemetryConsent. The
    // empty onDismissRequest means tapping outside or pressing back does not close the dialog, so
    // the user must pick one of the two buttons.
    if (consentAsked.value && safetyAccountId != null) {
        AlertDialog(
            onDismissRequest = {},
            title = supportAndPrivacyTitle,
            text = permissionNote,
            confirmButton = {
                TextButton(onClick = {
                    consentAsked.value = false
                    safetyClient.setTelemetryConsent(safetyAccountId, true)
                    scope.launch { registerDeviceSettings(safetyClient, safetyAccountId) }
                }, content = allowButtonText)
            },
            dismissButton = {
                TextButton(onClick = {
                    consentAsked.value = false
                    safetyClient.setTelemetryConsent(safetyAccountId, false)
                }, content = notNowButtonText)
            },
        )
    }
}
