package tech.callania.astrasuwayda.r9

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import tech.callania.astrasuwayda.superapp.AstraAboutScreen
import tech.callania.astrasuwayda.superapp.SharedAccountScreen
import tech.callania.astrasuwayda.ui.theme.AstraNavy

/**
 * The AstraSuwayda marketplace over R9ViewModel: a bottom bar of the four bottom destinations, a
 * drawer with the others and the way back to the launcher (onLeaveMarketplace), and the entity
 * detail over whichever destination opened it. Back steps out of the detail, then to HOME, then
 * leaves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun R13MarketplaceRoot(onLeaveMarketplace: () -> Unit, viewModel: R9ViewModel = viewModel()) {
    val home by viewModel.home.collectAsStateWithLifecycle()
    val search by viewModel.search.collectAsStateWithLifecycle()
    val assistant by viewModel.assistant.collectAsStateWithLifecycle()
    val duty by viewModel.duty.collectAsStateWithLifecycle()
    val detail by viewModel.detail.collectAsStateWithLifecycle()
    val auth by viewModel.auth.collectAsStateWithLifecycle()
    val notices by viewModel.offerNotices.collectAsStateWithLifecycle()
    val destination = rememberSaveable { mutableStateOf(R13Destination.HOME) }
    // Where the account screen returns to; signing in from an entity's detail comes back to it.
    val accountReturn = rememberSaveable { mutableStateOf(R13Destination.HOME) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val select = { target: R13Destination ->
        viewModel.closeEntity()
        destination.value = target
    }
    val signIn = {
        accountReturn.value = destination.value
        destination.value = R13Destination.ACCOUNT
    }
    val onOffer = { offer: MarketplaceOfferDto -> offerEntity(offer)?.let(viewModel::openEntity); Unit }

    BackHandler {
        when {
            detail.entity != null -> viewModel.closeEntity()
            destination.value != R13Destination.HOME -> destination.value = R13Destination.HOME
            else -> onLeaveMarketplace()
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            // This sheet closes itself on back.
            ModalDrawerSheet(drawerState) {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
                    Column(Modifier.fillMaxWidth().background(AstraNavy).statusBarsPadding().padding(18.dp)) {
                        Text("AstraSuwayda", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(auth.identity?.name ?: "زائر", color = Color(0xFFD5E9FF), fontSize = 13.sp)
                    }
                    DrawerEntry(R13Destination.NEARBY, destination.value) { scope.launch { closeDrawerBeforeNearby(drawerState); select(R13Destination.NEARBY) } }
                    DrawerEntry(R13Destination.DUTY, destination.value) { scope.launch { closeDrawerBeforeDuty(drawerState); select(R13Destination.DUTY) } }
                    DrawerEntry(R13Destination.EMERGENCY, destination.value) { scope.launch { closeDrawerBeforeEmergency(drawerState); select(R13Destination.EMERGENCY) } }
                    DrawerEntry(R13Destination.HIGHEST_RATED, destination.value) { scope.launch { closeDrawerBeforeHighestRated(drawerState); select(R13Destination.HIGHEST_RATED) } }
                    DrawerEntry(R13Destination.RECENT, destination.value) { scope.launch { closeDrawerBeforeRecent(drawerState); select(R13Destination.RECENT) } }
                    DrawerEntry(R13Destination.OFFERS, destination.value) { scope.launch { closeDrawerBeforeOffers(drawerState); select(R13Destination.OFFERS) } }
                    DrawerEntry(R13Destination.NOTIFICATIONS, destination.value) { scope.launch { closeDrawerBeforeNotificationsOrAbout(drawerState); select(R13Destination.NOTIFICATIONS) } }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    DrawerEntry(R13Destination.ABOUT, destination.value) { scope.launch { closeDrawerBeforeNotificationsOrAbout(drawerState); select(R13Destination.ABOUT) } }
                    NavigationDrawerItem(
                        label = { Text("العودة إلى CallaNia") },
                        icon = { Icon(Icons.AutoMirrored.Rounded.ExitToApp, null) },
                        selected = false,
                        onClick = { scope.launch { closeDrawerAndLeave(drawerState, onLeaveMarketplace) } },
                    )
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                // The account and about screens bring their own top bar with a back button.
                if (destination.value != R13Destination.ACCOUNT && destination.value != R13Destination.ABOUT) {
                    val open = detail.entity
                    TopAppBar(
                        title = { Text(open?.displayNameAr ?: destination.value.label, maxLines = 1) },
                        navigationIcon = {
                            if (open != null) {
                                IconButton(onClick = viewModel::closeEntity) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع") }
                            } else {
                                IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) { Icon(Icons.Rounded.Menu, "فتح القائمة") }
                            }
                        },
                    )
                }
            },
            bottomBar = {
                NavigationBar {
                    R13Destination.entries.filter { it.bottom }.forEach { entry ->
                        NavigationBarItem(
                            selected = destination.value == entry,
                            onClick = { select(entry) },
                            icon = { Icon(entry.icon, null) },
                            label = { Text(entry.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                when {
                    destination.value == R13Destination.ACCOUNT -> SharedAccountScreen(
                        viewModel = viewModel,
                        isArabic = true,
                        firstTab = "login",
                        returnLabel = "رجوع",
                        onBack = { destination.value = accountReturn.value },
                    )
                    destination.value == R13Destination.ABOUT -> AstraAboutScreen(onBack = { destination.value = R13Destination.HOME })
                    detail.entity != null -> EntityDetail(detail, auth.identity != null, viewModel, signIn)
                    else -> when (destination.value) {
                        R13Destination.HOME -> HomeContent(home, viewModel, viewModel::openEntity) { category ->
                            destination.value = R13Destination.SEARCH
                            search(viewModel, category)
                        }
                        R13Destination.SEARCH -> SearchContent(search, viewModel, viewModel::openEntity)
                        R13Destination.NEARBY -> {
                            val catalog by produceState(emptyList<MarketplaceEntityDto>()) { value = viewModel.repository.catalogCandidates(this) }
                            NearbyContent(
                                (search.results + home.data.recommended + home.data.openNow + home.data.highestRated + home.data.recentlyAdded + catalog)
                                    .distinctBy { "${it.entityType}:${it.entityId}" },
                                viewModel::openEntity,
                            )
                        }
                        R13Destination.ASSISTANT -> R12AssistantScreen(
                            state = assistant,
                            onSubmit = viewModel::assistant,
                            onEntity = viewModel::openEntity,
                            onOffer = onOffer,
                            onClear = viewModel::clearAssistantConversation,
                            onBrowse = { query ->
                                destination.value = R13Destination.SEARCH
                                search(viewModel, query)
                            },
                        )
                        R13Destination.DUTY -> DutyContent(duty, viewModel::refreshDuty)
                        R13Destination.EMERGENCY -> EmergencyContent()
                        R13Destination.HIGHEST_RATED -> EntityList(home.data.highestRated, "لا توجد جهات مقيّمة بعد", viewModel::openEntity)
                        R13Destination.RECENT -> EntityList(home.data.recentlyAdded, "لا توجد جهات مضافة حديثاً", viewModel::openEntity)
                        R13Destination.OFFERS -> OffersContent(home.data.offers, onOffer)
                        R13Destination.NOTIFICATIONS -> NotificationsContent(
                            notices,
                            onNotice = { notice ->
                                viewModel.markOfferNoticeRead(notice.id)
                                onOffer(notice.offer)
                            },
                            onAllRead = viewModel::markAllOfferNoticesRead,
                        )
                        else -> Unit
                    }
                }
            }
        }
    }
}

@Composable
private fun DrawerEntry(entry: R13Destination, current: R13Destination, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(entry.label) },
        icon = { Icon(entry.icon, null) },
        selected = entry == current,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}

/**
 * The entity an offer belongs to, as a summary the detail can load; null when the offer names none.
 */
internal fun offerEntity(offer: MarketplaceOfferDto): MarketplaceEntityDto? {
    val type = offer.entityType ?: return null
    val id = offer.entityId ?: return null
    return MarketplaceEntityDto(type, id, offer.displayNameAr ?: offer.titleAr ?: "جهة منشورة")
}
