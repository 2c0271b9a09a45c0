package tech.callania.astrasuwayda.r9

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import tech.callania.astrasuwayda.ui.theme.AstraBlue
import tech.callania.astrasuwayda.ui.theme.AstraInk
import tech.callania.astrasuwayda.ui.theme.AstraMuted
import tech.callania.astrasuwayda.ui.theme.AstraSuccess

private val listPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)

/** The radius chips of the nearby list, in km. */
private val nearbyRadii = listOf(2.0, 5.0, 10.0, 25.0, 50.0)

private fun LazyListScope.sectionTitle(title: String) {
    item { Text(title, color = AstraInk, fontWeight = FontWeight.Black, fontSize = 17.sp, modifier = Modifier.padding(top = 6.dp)) }
}

private fun LazyListScope.notice(text: String?, color: Color = AstraMuted) {
    if (!text.isNullOrBlank()) item { Text(text, color = color, fontSize = 13.sp) }
}

/** HOME: counts, categories (a tap searches the category), recommended and open-now entities; pull to refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeContent(
    state: R9HomeState,
    viewModel: R9ViewModel,
    onEntity: (MarketplaceEntityDto) -> Unit,
    onCategory: (String) -> Unit,
) {
    val data = state.data
    PullToRefreshBox(isRefreshing = state.refreshing, onRefresh = { refreshAll(viewModel) }, modifier = Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (state.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            notice(state.error, Color(0xFFB42318))
            item {
                Text(
                    "${data.counts.entities} جهة منشورة · ${data.counts.openNow} مفتوحة الآن · ${data.counts.ratedEntities} مقيّمة",
                    color = AstraMuted,
                    fontSize = 12.sp,
                )
            }
            if (data.categories.isNotEmpty()) item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(data.categories) { category -> AssistChip(onClick = { onCategory(category.nameAr) }, label = { Text(category.nameAr) }) }
                }
            }
            sectionTitle("مقترحة لك")
            items(data.recommended) { EntityCard(it, onEntity, Modifier.fillMaxWidth()) }
            if (data.openNow.isNotEmpty()) {
                sectionTitle("مفتوح الآن")
                items(data.openNow) { EntityCard(it, onEntity, Modifier.fillMaxWidth()) }
            }
        }
    }
}

/** HIGHEST_RATED and RECENT: one home list as cards. */
@Composable
internal fun EntityList(entities: List<MarketplaceEntityDto>, emptyText: String, onEntity: (MarketplaceEntityDto) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (entities.isEmpty()) notice(emptyText)
        items(entities) { EntityCard(it, onEntity, Modifier.fillMaxWidth()) }
    }
}

/**
 * The result rows, through EntityItem; with displayingGps each row also shows its straight-line
 * distance from ranked.
 */
@Composable
private fun EntityResults(
    items: List<MarketplaceEntityDto>,
    onEntity: (MarketplaceEntityDto) -> Unit,
    displayingGps: Boolean,
    ranked: List<R14NearbyRanking.Match>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val row = remember(items, onEntity, displayingGps, ranked, context) { EntityItem(items, onEntity, displayingGps, ranked, context) }
    val key = remember(items) { SearchItemKey({ e: MarketplaceEntityDto -> "${e.entityType}:${e.entityId}:${e.matchedTargetId.orEmpty()}" }, items) }
    val contentType = remember(items) { SearchItemContentType(NullContentType::invoke, items) }
    LazyColumn(modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(items.size, key = key::invoke, contentType = contentType::invoke) { index -> row(this, index) }
    }
}

/** SEARCH: a query (at least two characters, checked by the view model) and its ranked results. */
@Composable
internal fun SearchContent(state: R9SearchState, viewModel: R9ViewModel, onEntity: (MarketplaceEntityDto) -> Unit) {
    var query by rememberSaveable { mutableStateOf(state.query) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("ابحث عن جهة أو خدمة") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search(viewModel, query) }),
            )
            TextButton(onClick = { search(viewModel, query) }) { Text("بحث") }
        }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = Color(0xFFB42318), modifier = Modifier.padding(horizontal = 14.dp)) }
        if (!state.loading && state.error == null && state.query.isNotEmpty() && state.results.isEmpty()) {
            Text("لا نتائج لـ «${state.query}»", color = AstraMuted, modifier = Modifier.padding(horizontal = 14.dp))
        }
        EntityResults(state.results.distinctBy { "${it.entityType}:${it.entityId}:${it.matchedTargetId.orEmpty()}" }, onEntity, false, emptyList())
    }
}

private fun locationPermitted(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * NEARBY: one location fix (asked for again by the button), radius chips, and the candidates within
 * the radius, nearest first, each with its distance and "show on map".
 */
@Composable
internal fun NearbyContent(candidates: List<MarketplaceEntityDto>, onEntity: (MarketplaceEntityDto) -> Unit) {
    val context = LocalContext.current
    val radiusKm = remember { mutableDoubleStateOf(10.0) }
    val attempt = remember { mutableIntStateOf(0) }
    var fix by remember { mutableStateOf<R14ForegroundLocation.Fix?>(null) }
    var locating by remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) attempt.intValue++
    }
    LaunchedEffect(attempt.intValue) {
        if (locationPermitted(context)) {
            locating = true
            fix = R14ForegroundLocation.oneFix(context)
            locating = false
        }
    }
    val ranked = remember(fix, candidates, radiusKm.doubleValue) {
        fix?.let { R14NearbyRanking.rank(it.coordinate, candidates, radiusKm.doubleValue) }.orEmpty()
    }
    val chip = remember(radiusKm) { FilterChipItem(nearbyRadii, radiusKm) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    locating -> "جارٍ تحديد موقعك…"
                    fix != null -> "${ranked.size} جهة ضمن ${radiusKm.doubleValue.toInt()} كم منك"
                    locationPermitted(context) -> "تعذّر تحديد موقعك. فعّل خدمة الموقع ثم أعد المحاولة."
                    else -> "اسمح بالوصول إلى موقعك لعرض الجهات القريبة."
                },
                modifier = Modifier.weight(1f),
                color = AstraMuted,
                fontSize = 13.sp,
            )
            TextButton(
                enabled = !locating,
                onClick = {
                    if (locationPermitted(context)) attempt.intValue++
                    else permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                },
            ) { Text("تحديد موقعي") }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(nearbyRadii.size) { index -> chip(this, index) }
        }
        EntityResults(ranked.map { it.entity }, onEntity, fix != null, ranked)
    }
}

@Composable
private fun OfferCard(offer: MarketplaceOfferDto, unread: Boolean, onOffer: (MarketplaceOfferDto) -> Unit) {
    Surface(onClick = { onOffer(offer) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF7E8)) {
        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(offer.titleAr ?: "عرض منشور", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = AstraInk)
                if (unread) Text("جديد", color = AstraBlue, fontSize = 11.sp, fontWeight = FontWeight.Black)
            }
            offer.displayNameAr?.let { Text(it, color = AstraBlue, fontSize = 12.sp) }
            offer.discountTextAr?.let { Text(it, color = AstraSuccess, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            offer.descriptionAr?.let { Text(it, fontSize = 12.sp) }
            offer.endsAt?.let { Text("حتى ${it.take(10)}", color = AstraMuted, fontSize = 11.sp) }
        }
    }
}

/** OFFERS: the published offers; a tap opens the entity that offers it. */
@Composable
internal fun OffersContent(offers: List<MarketplaceOfferDto>, onOffer: (MarketplaceOfferDto) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (offers.isEmpty()) notice("لا توجد عروض منشورة حالياً")
        items(offers) { OfferCard(it, false, onOffer) }
    }
}

/** NOTIFICATIONS: the offer notices, unread ones marked; a tap marks one read, the button all. */
@Composable
internal fun NotificationsContent(notices: List<R14OfferNotice>, onNotice: (R14OfferNotice) -> Unit, onAllRead: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (notices.isEmpty()) notice("لا توجد إشعارات")
        if (notices.any { !it.read }) item { TextButton(onClick = onAllRead) { Text("تعليم الكل كمقروء") } }
        items(notices, key = { it.id }) { notice -> OfferCard(notice.offer, !notice.read) { onNotice(notice) } }
    }
}

/** DUTY: the pharmacies on duty, each with call and navigate. */
@Composable
internal fun DutyContent(state: R9DutyState, onRefresh: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (state.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        notice(state.error, Color(0xFFB42318))
        if (!state.loading && state.error == null && state.items.isEmpty()) notice("لا توجد مناوبات منشورة الآن")
        items(state.items) { PharmacyAssistantCard(it) }
        item { TextButton(onClick = onRefresh) { Text("تحديث") } }
    }
}

/** Dials a phone-like contact, writes to an e-mail one, and opens anything else as a link. */
private fun openContact(context: Context, contact: MarketplaceContactDto) {
    val value = contact.value ?: return
    val kind = contact.kind.orEmpty().lowercase()
    val intent = when {
        "mail" in kind -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$value"))
        "phone" in kind || "mobile" in kind || "whatsapp" in kind -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:$value"))
        else -> Intent(Intent.ACTION_VIEW, Uri.parse(value))
    }
    runCatching { context.startActivity(intent) }
}

private fun price(service: MarketplaceServiceDto): String? {
    val currency = service.currency ?: "SYP"
    return when {
        service.priceAmount != null -> String.format(Locale.US, "%,.0f %s", service.priceAmount, currency)
        service.priceMin != null && service.priceMax != null ->
            String.format(Locale.US, "%,.0f – %,.0f %s", service.priceMin, service.priceMax, currency)
        else -> null
    }
}

@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White, tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = AstraInk, fontWeight = FontWeight.Black)
            content()
        }
    }
}

/**
 * The entity opened from any card: contacts, services, branches and the public rating; signed in,
 * the user's own stars and comment with save and delete, otherwise a way to sign in.
 */
@Composable
internal fun EntityDetail(state: R9DetailState, signedIn: Boolean, viewModel: R9ViewModel, onSignIn: () -> Unit) {
    val entity = state.entity ?: return
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().background(Color(0xFFF4F7FC)).verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (state.loadingDetail) LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(entity.displayNameAr, color = AstraInk, fontSize = 22.sp, fontWeight = FontWeight.Black)
        entity.descriptionAr?.let { Text(it, color = AstraMuted) }
        listOfNotNull(entity.addressAr, entity.localityAr).distinct().takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), fontSize = 13.sp) }
        entity.openNow?.let { Text(if (it) "مفتوح الآن" else "مغلق الآن", color = if (it) AstraSuccess else AstraMuted, fontWeight = FontWeight.Bold) }
        if (entity.contacts.isNotEmpty()) DetailSection("التواصل") {
            entity.contacts.forEach { contact ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(contact.labelAr ?: contact.kind.orEmpty(), modifier = Modifier.weight(1f), color = AstraMuted, fontSize = 13.sp)
                    TextButton(onClick = { openContact(context, contact) }) { Text(contact.value.orEmpty()) }
                }
            }
        }
        if (entity.services.isNotEmpty()) DetailSection("الخدمات") {
            entity.services.forEach { service ->
                Column {
                    Text(service.nameAr ?: "خدمة", fontWeight = FontWeight.Bold)
                    service.descriptionAr?.let { Text(it, color = AstraMuted, fontSize = 12.sp) }
                    price(service)?.let { Text(it, color = AstraBlue, fontSize = 12.sp) }
                }
            }
        }
        if (entity.branches.isNotEmpty()) DetailSection("الفروع") {
            entity.branches.forEach { branch ->
                Column {
                    Text(branch.nameAr ?: "فرع", fontWeight = FontWeight.Bold)
                    listOfNotNull(branch.addressAr, branch.localityAr).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), color = AstraMuted, fontSize = 12.sp) }
                    branch.phonePublic?.let { phone ->
                        TextButton(onClick = { openContact(context, MarketplaceContactDto("phone", null, phone)) }) { Text(phone) }
                    }
                }
            }
        }
        DetailSection("التقييم العام") {
            val rating = state.rating
            when {
                state.loadingRating -> LinearProgressIndicator(Modifier.fillMaxWidth())
                rating == null -> Text("تعذّر تحميل التقييم", color = AstraMuted)
                rating.ratingCount == 0 -> Text("لا توجد تقييمات بعد", color = AstraMuted)
                else -> {
                    Text(String.format(Locale.US, "★ %.1f من 5 · %d تقييم", rating.averageRating, rating.ratingCount), color = Color(0xFFB7791F), fontWeight = FontWeight.Black)
                    rating.reviews.filter { !it.comment.isNullOrBlank() }.take(5).forEach { review ->
                        Text("${"★".repeat(review.rating.coerceIn(0, 5))} ${review.comment}", fontSize = 12.sp)
                    }
                }
            }
        }
        DetailSection("تقييمي") {
            if (!signedIn) {
                Text("سجّل الدخول لتقييم هذه الجهة", color = AstraMuted)
                TextButton(onClick = onSignIn) { Text("تسجيل الدخول") }
            } else {
                Row {
                    (1..5).forEach { value ->
                        IconButton(onClick = { viewModel.setMyRating(value) }) {
                            Icon(
                                Icons.Rounded.Star,
                                "$value من 5",
                                tint = if ((state.myRating ?: 0) >= value) Color(0xFFF2A900) else Color(0xFFCBD5E1),
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = state.myComment,
                    onValueChange = viewModel::setMyComment,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("تعليقك (اختياري)") },
                    minLines = 2,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = viewModel::saveRating, enabled = state.myRating != null && !state.saving) { Text("حفظ التقييم") }
                    if (state.myRating != null) TextButton(onClick = viewModel::deleteRating, enabled = !state.saving) { Text("حذف تقييمي") }
                }
            }
            state.message?.let { Text(it, color = AstraBlue, fontSize = 13.sp) }
        }
    }
}
