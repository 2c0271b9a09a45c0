package tech.callania.astrasuwayda.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.DateFormat
import java.util.Date
import tech.callania.astrasuwayda.AssistantUiState
import tech.callania.astrasuwayda.MainViewModel
import tech.callania.astrasuwayda.data.local.CategoryEntity
import tech.callania.astrasuwayda.data.local.ServiceEntity
import tech.callania.astrasuwayda.data.remote.AssistantRankedResultDto
import tech.callania.astrasuwayda.data.repository.HomeSnapshot
import tech.callania.astrasuwayda.r9.R9ViewModel
import tech.callania.astrasuwayda.superapp.SharedAccountScreen

/**
 * Selects a category; a service shown before it is closed.
 */
fun openCategory(
    selectedServiceId: MutableState<String?>,
    selectedCategoryId: MutableState<String?>,
    category: CategoryEntity
) {
    selectedServiceId.value = null
    selectedCategoryId.value = category.id
}

fun openService(selectedServiceId: MutableState<String?>, service: ServiceEntity) {
    selectedServiceId.value = service.id
}

/**
 * One step back: from a service to its category, from a category to its parent, and from a root
 * category to the top (no selection).
 */
fun backFromContent(
    selectedServiceId: MutableState<String?>,
    home: State<HomeSnapshot>,
    selectedCategoryId: MutableState<String?>
) {
    val serviceId = selectedServiceId.value
    if (serviceId != null) {
        selectedServiceId.value = null
        selectedCategoryId.value = home.value.services.firstOrNull { it.id == serviceId }?.categoryId ?: selectedCategoryId.value
    } else {
        selectedCategoryId.value = home.value.categories.firstOrNull { it.id == selectedCategoryId.value }?.parentId
    }
}

/**
 * The offline service directory over MainViewModel: a bottom bar of AppSection tabs, the category
 * browser, the service detail, "اسأل Astra", the saved services and the account. Back at the top
 * leaves through onLeave.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ServiceDirectory(onLeave: () -> Unit, viewModel: MainViewModel = viewModel()) {
    val home = viewModel.home.collectAsStateWithLifecycle()
    val section = rememberSaveable { mutableStateOf(AppSection.HOME) }
    val selectedCategoryId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedServiceId = rememberSaveable { mutableStateOf<String?>(null) }
    val inContent = selectedServiceId.value != null || selectedCategoryId.value != null
    val back = remember { SystemBackFromContent(selectedServiceId, home, selectedCategoryId) }
    BackHandler { if (selectedServiceId.value != null || selectedCategoryId.value != null) back() else onLeave() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(section.value.title) },
                navigationIcon = {
                    IconButton(onClick = if (inContent) TopBarBackFromContent(selectedServiceId, home, selectedCategoryId) else onLeave) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع")
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                AppSection.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = section.value == entry,
                        onClick = { section.value = entry; selectedServiceId.value = null; selectedCategoryId.value = null },
                        icon = { Icon(entry.icon, null) },
                        label = { Text(entry.title) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            val snapshot = home.value
            val service = snapshot.services.firstOrNull { it.id == selectedServiceId.value }
            val category = snapshot.categories.firstOrNull { it.id == selectedCategoryId.value }
            when {
                service != null -> ServiceDetail(service, snapshot, ToggleFavorite(viewModel))
                category != null -> CategoryContent(
                    category, snapshot,
                    OpenSubcategory(selectedServiceId, selectedCategoryId),
                    OpenServiceFromCategory(selectedServiceId),
                )
                section.value == AppSection.HOME -> HomeContent(viewModel, snapshot, OpenCategoryFromHome(selectedServiceId, selectedCategoryId))
                section.value == AppSection.CATEGORIES -> CategoryList(snapshot.getRootCategories(), OpenCategoryFromCategories(selectedServiceId, selectedCategoryId))
                section.value == AppSection.SEARCH -> AssistantContent(viewModel, snapshot, OpenServiceFromAssistant(selectedServiceId))
                section.value == AppSection.SAVED -> ServiceList(
                    snapshot.favoriteServiceIds.mapNotNull { id -> snapshot.services.firstOrNull { it.id == id } },
                    "لا توجد خدمات محفوظة بعد",
                    OpenServiceFromSaved(selectedServiceId),
                )
                else -> {
                    val accountModel: R9ViewModel = viewModel()
                    SharedAccountScreen(accountModel, isArabic = true, firstTab = "login", returnLabel = AppSection.HOME.title) {
                        section.value = AppSection.HOME
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeContent(viewModel: MainViewModel, snapshot: HomeSnapshot, onCategory: (CategoryEntity) -> Unit) {
    val refreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    val refresh = remember { Refresh(viewModel) }
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                snapshot.lastUpdatedEpochMs?.let { "آخر تحديث: " + DateFormat.getDateTimeInstance().format(Date(it)) } ?: "دليل خدمات السويداء",
                modifier = Modifier.weight(1f),
            )
            if (refreshing) CircularProgressIndicator() else IconButton(onClick = refresh) { Icon(Icons.Rounded.Refresh, "تحديث") }
        }
        CategoryList(snapshot.getRootCategories(), onCategory)
    }
}

@Composable
private fun CategoryList(categories: List<CategoryEntity>, onCategory: (CategoryEntity) -> Unit) {
    LazyColumn(contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(categories, key = { it.id }) { category ->
            Card(Modifier.fillMaxWidth().clickable { onCategory(category) }) {
                Column(Modifier.padding(14.dp)) {
                    Text(category.nameAr, fontWeight = FontWeight.Bold)
                    Text("${category.childCount} تصنيفات فرعية · ${category.serviceCount} خدمات")
                }
            }
        }
    }
}

@Composable
private fun CategoryContent(
    category: CategoryEntity,
    snapshot: HomeSnapshot,
    onCategory: (CategoryEntity) -> Unit,
    onService: (ServiceEntity) -> Unit,
) {
    val children = snapshot.categories.filter { it.parentId == category.id }
    val services = snapshot.services.filter { it.categoryId == category.id }
    Column {
        Text(category.breadcrumbAr, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontWeight = FontWeight.Bold)
        if (children.isNotEmpty()) CategoryList(children, onCategory)
        ServiceList(services, if (children.isEmpty()) "لا توجد خدمات في هذا التصنيف" else null, onService)
    }
}

@Composable
private fun ServiceList(services: List<ServiceEntity>, emptyText: String?, onService: (ServiceEntity) -> Unit) {
    if (services.isEmpty()) {
        emptyText?.let { Text(it, Modifier.padding(16.dp)) }
        return
    }
    LazyColumn(contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(services, key = { it.id }) { service ->
            Card(Modifier.fillMaxWidth().clickable { onService(service) }) {
                Column(Modifier.padding(14.dp)) {
                    Text(service.nameAr, fontWeight = FontWeight.Bold)
                    service.descriptionAr?.let { Text(it) }
                }
            }
        }
    }
}

@Composable
private fun ServiceDetail(service: ServiceEntity, snapshot: HomeSnapshot, onToggleFavorite: (String) -> Unit) {
    val saved = service.id in snapshot.favoriteServiceIds
    val links = snapshot.providerServices.filter { it.serviceId == service.id }
    val branchLinks = snapshot.branchServices.filter { it.serviceId == service.id }
    LazyColumn(contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(service.nameAr, fontWeight = FontWeight.Bold)
                    service.descriptionAr?.let { Text(it) }
                    if (service.priceMin != null || service.priceMax != null) {
                        Text("السعر: ${listOfNotNull(service.priceMin, service.priceMax).distinct().joinToString(" - ") { it.toLong().toString() }} ${service.currency.orEmpty()}")
                    }
                }
                TextButton(onClick = { onToggleFavorite(service.id) }) {
                    Icon(if (saved) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder, null)
                    Text(if (saved) "إزالة من المحفوظات" else "حفظ الخدمة")
                }
            }
        }
        items(links, key = { "p:" + it.providerId }) { link ->
            val provider = snapshot.providers.firstOrNull { it.id == link.providerId } ?: return@items
            ContactCard(
                title = provider.displayNameAr,
                lines = listOfNotNull(provider.headlineAr, provider.localityAr, provider.addressAr, link.priceTextAr, link.availabilityTextAr, link.descriptionAr),
                phone = provider.phonePublic, whatsapp = provider.whatsapp, email = provider.email,
                web = listOfNotNull(provider.websiteUrl, provider.facebookUrl, provider.instagramUrl, provider.linkedinUrl, provider.tiktokUrl),
            )
        }
        items(branchLinks, key = { "b:" + it.branchId }) { link ->
            val branch = snapshot.branches.firstOrNull { it.id == link.branchId } ?: return@items
            val organization = snapshot.organizations.firstOrNull { it.id == branch.organizationId }
            ContactCard(
                title = listOfNotNull(organization?.nameAr, branch.nameAr).joinToString(" · "),
                lines = listOfNotNull(branch.localityAr, branch.addressAr, link.priceTextAr, link.descriptionAr),
                phone = branch.phonePublic ?: organization?.phonePublic, whatsapp = branch.whatsapp ?: organization?.whatsapp,
                email = branch.email ?: organization?.email,
                web = listOfNotNull(branch.websiteUrl ?: organization?.websiteUrl, branch.facebookUrl ?: organization?.facebookUrl,
                    branch.instagramUrl ?: organization?.instagramUrl, branch.linkedinUrl ?: organization?.linkedinUrl, branch.tiktokUrl ?: organization?.tiktokUrl),
            )
        }
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun ContactCard(title: String, lines: List<String>, phone: String?, whatsapp: String?, email: String?, web: List<String>) {
    val context = LocalContext.current
    val open = { uri: String, action: String -> context.startActivity(Intent(action, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            lines.forEach { Text(it) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                phone?.let { AssistChip(onClick = { open("tel:$it", Intent.ACTION_DIAL) }, label = { Text("اتصال") }) }
                whatsapp?.let { AssistChip(onClick = { open("https://wa.me/" + it.filter(Char::isDigit), Intent.ACTION_VIEW) }, label = { Text("واتساب") }) }
                email?.let { AssistChip(onClick = { open("mailto:$it", Intent.ACTION_SENDTO) }, label = { Text("بريد") }) }
                web.forEach { url -> AssistChip(onClick = { open(url, Intent.ACTION_VIEW) }, label = { Text(Uri.parse(url).host ?: url) }) }
            }
        }
    }
}

@Composable
private fun AssistantContent(viewModel: MainViewModel, snapshot: HomeSnapshot, onService: (ServiceEntity) -> Unit) {
    val draft by viewModel.assistantDraft.collectAsStateWithLifecycle()
    val state by viewModel.assistantState.collectAsStateWithLifecycle()
    LazyColumn(contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            OutlinedTextField(
                value = draft, onValueChange = viewModel::setAssistantDraft, modifier = Modifier.fillMaxWidth(),
                label = { Text("ماذا تحتاج؟") },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.runAssistantSearch() }) { Text("ابحث") }
                if (state != AssistantUiState.Idle) TextButton(onClick = viewModel::clearAssistantResult) { Text("مسح") }
            }
        }
        when (val current = state) {
            AssistantUiState.Idle -> item { Text("اكتب ما تحتاجه وسيقترح Astra الخدمات ومقدميها.") }
            is AssistantUiState.Loading -> item {
                Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(); Text("جاري البحث عن: ${current.query}") }
            }
            is AssistantUiState.Error -> item {
                Text(current.messageAr)
                Button(onClick = { viewModel.runAssistantSearch(current.query) }) { Text("إعادة المحاولة") }
            }
            is AssistantUiState.Success -> {
                item { Text(current.response.understanding.summaryAr, fontWeight = FontWeight.Bold) }
                items(current.response.matchedServices, key = { "s:" + it.id }) { matched ->
                    val service = snapshot.services.firstOrNull { it.id == matched.id }
                    Card(Modifier.fillMaxWidth().clickable(enabled = service != null) { service?.let(onService) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(matched.nameAr, fontWeight = FontWeight.Bold)
                            matched.categoryBreadcrumbAr?.let { Text(it) }
                        }
                    }
                }
                items(current.response.results, key = { "r:" + it.kind + it.targetId + it.serviceId }) { result ->
                    RankedResult(result) { snapshot.services.firstOrNull { it.id == result.serviceId }?.let(onService) }
                }
            }
        }
    }
}

@Composable
private fun RankedResult(result: AssistantRankedResultDto, onOpen: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(Modifier.padding(12.dp)) {
            Text("${result.rank}. ${result.displayNameAr}", fontWeight = FontWeight.Bold)
            Text(listOfNotNull(result.serviceNameAr, result.localityAr, result.priceTextAr).joinToString(" · "))
            result.rating?.let { Text("التقييم: $it (${result.reviewCount})") }
            result.rankingReasonsAr.forEach { Text("• $it") }
        }
    }
}
