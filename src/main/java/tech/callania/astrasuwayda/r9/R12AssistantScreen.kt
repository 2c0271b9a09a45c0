/*
 * Renders a chat-style assistant screen with a header, a scrolling conversation and an input bar.
 * The screen itself keeps only the draft text and the scroll position. Messages, the loading flag
 * and the results all arrive in R12AssistantState, and every user action goes back up through a
 * callback. The caller is expected to append messages and flip loading after onSubmit; nothing
 * here changes the conversation. ConversationMessage draws each reply with its result, offer,
 * pharmacy and suggestion sections. PharmacyAssistantCard is the one place that launches other
 * activities, for dialing and navigation.
 */
package tech.callania.astrasuwayda.r9

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.callania.astrasuwayda.ui.theme.AstraBlue
import tech.callania.astrasuwayda.ui.theme.AstraInk
import tech.callania.astrasuwayda.ui.theme.AstraMuted
import tech.callania.astrasuwayda.ui.theme.AstraNavy

/**
 * Private colours used only in this file: the screen background and the text colour of suggestion
 * chips.
 */
private val AstraSurfaceAssistant = Color(0xFFF4F7FC)
private val AstraPurpleAssistant = Color(0xFF635BCE)

@Composable
fun R12AssistantScreen(
    state: R12AssistantState,
    onSubmit: (String) -> Unit,
    onEntity: (MarketplaceEntityDto) -> Unit,
    onOffer: (MarketplaceOfferDto) -> Unit,
    onClear: () -> Unit,
    onBrowse: (String) -> Unit,
) {
    // rememberSaveable keeps the draft across configuration changes, and onValueChange below caps
    // it at 500 characters.
    var inputState by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val pulse = rememberInfiniteTransition(label = "astra-live-indicator")
    val halo by pulse.animateFloat(
        initialValue = 0.08f,
        targetValue = 0.22f,
        animationSpec = infiniteRepeatable(tween(1_400), RepeatMode.Reverse),
        label = "astra-halo",
    )

    // Keyed on the message count and the loading flag, so it re-runs when a message is added or
    // the typing row appears or disappears, but not when a message's content changes in place.
    LaunchedEffect(state.messages.size, state.loading) {
        // Adds one for the typing row while loading. With 3 messages and loading true this gives 3
        // + 1 - 1 = 3. With no messages and not loading it gives -1, and the scroll is skipped.
        val last = state.messages.size + (if (state.loading) 1 else 0) - 1
        if (last >= 0) listState.animateScrollToItem(last)
    }

    // Shared by the keyboard Send action and the send button. The query needs at least two
    // characters after trimming, and no request may be in flight, so taps during loading do
    // nothing. For example, "  a " trims to "a" (length 1) and is not sent. The draft is cleared
    // only after the query has been handed to onSubmit.
    val submitInput = {
        val query = inputState.trim()
        if (query.length >= 2 && !state.loading) {
            onSubmit(query)
            inputState = ""
        }
    }

    // The header and input bar keep their natural height, while the list takes all remaining space
    // through weight(1f).
    Column(Modifier.fillMaxSize().background(AstraSurfaceAssistant)) {
        Surface(color = AstraNavy, shadowElevation = 3.dp) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    modifier = Modifier.size(46.dp),
                    shape = RoundedCornerShape(17.dp),
                    color = Color.White.copy(alpha = 0.13f),
                ) {
                    Icon(Icons.Rounded.AutoAwesome, null, tint = Color.White, modifier = Modifier.padding(0.dp))
                }
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Text("اسأل Astra", color = Color.White, fontWeight = FontWeight.Black, fontSize = 20.sp)
                    Text("دليلك للخدمات المنشورة في السويداء", color = Color(0xFFD5E9FF), fontSize = 11.sp)
                }
                // A static dot; it does not reflect state.loading or any connection status.
                Text("●", color = Color(0xFF16A36A), fontSize = 14.sp)
                // Passes straight through to the caller; the draft text in inputState is left as
                // it is.
                IconButton(onClick = onClear) { Icon(Icons.Default.Refresh, "مسح المحادثة", tint = Color.White) }
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The starter card shows only while the list holds exactly one message. It is hidden
            // both when the list is empty and once a second message arrives.
            if (state.messages.size == 1) {
                item(key = "astra-quick-questions") {
                    Surface(shape = RoundedCornerShape(22.dp), color = Color.White, tonalElevation = 2.dp) {
                        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("أهلاً! شو حابب تلاقي؟", color = AstraInk, fontWeight = FontWeight.Black, fontSize = 18.sp)
                            Text(
                                "ابحث عن طبيب، مطعم، صيدلية أو أي خدمة.\nالنتائج والبطاقات من السجلات المنشورة فقط.",
                                color = AstraMuted,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                                // The helper is given onSubmit, not submitInput, so the length and
                                // loading checks of submitInput are not applied on this path.
                                r12AssistantScreenExampleItemsContent(
                                    listOf("بدي دكتور أطفال", "بدي دكتور أسنان", "بدي مطعم", "بدي صيدلية مناوبة"),
                                    onSubmit,
                                )
                            }
                        }
                    }
                }
            }

            // Receives the whole state as well as the message list, so per-message rendering can
            // read more than the messages themselves.
            r12AssistantScreenMessageItemsContent(state.messages, state, onSubmit, onEntity, onOffer, onBrowse)
            // The typing row has a stable key and comes after every message. It is the extra row
            // counted by the +1 in the scroll effect.
            if (state.loading) item(key = "astra-typing") { TypingDots() }
        }

        Surface(color = Color.White, shadowElevation = 8.dp) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Grows from one to four visible lines. Pasted text longer than 500 characters
                // keeps only its first 500 because of take(500).
                OutlinedTextField(
                    value = inputState,
                    onValueChange = { inputState = it.take(500) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("مثال: بدي دكتور أطفال في المزرعة") },
                    shape = RoundedCornerShape(20.dp),
                    singleLine = false,
                    maxLines = 4,
                    minLines = 1,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { submitInput() }),
                )
                FilledIconButton(
                    onClick = submitInput,
                    modifier = Modifier.size(52.dp),
                    enabled = inputState.trim().length >= 2 && !state.loading,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = AstraBlue),
                ) {
                    Icon(Icons.Default.Send, "إرسال")
                }
            }
        }
    }
}

/**
 * User messages are aligned to the end in a filled bubble. Assistant messages are aligned to the
 * start and carry a labelled header. Every extra section is gated on !isUser, so results, offers,
 * pharmacies or suggestions attached to a user message are never drawn. browseQuery matters only
 * for an assistant message with no results.
 */
@Composable
internal fun ConversationMessage(
    message: R12ChatMessage,
    onSubmit: (String) -> Unit,
    onEntity: (MarketplaceEntityDto) -> Unit,
    onOffer: (MarketplaceOfferDto) -> Unit,
    browseQuery: String?,
    onBrowse: (String) -> Unit,
) {
    val isUser = message.role == R12ChatRole.USER
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        Surface(
            modifier = Modifier.widthIn(max = 340.dp),
            shape = if (isUser) RoundedCornerShape(18.dp, 18.dp, 5.dp, 18.dp) else RoundedCornerShape(18.dp, 18.dp, 18.dp, 5.dp),
            color = if (isUser) AstraBlue else Color.White,
            tonalElevation = if (isUser) 0.dp else 1.dp,
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                if (!isUser) Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.AutoAwesome, null, modifier = Modifier.size(16.dp), tint = AstraBlue)
                    Spacer(Modifier.width(5.dp))
                    Text("Astra", color = AstraBlue, fontSize = 11.sp, fontWeight = FontWeight.Black)
                }
                Text(message.text, color = if (isUser) Color.White else AstraInk, fontSize = 14.sp, lineHeight = 21.sp)
            }
        }

        if (!isUser && message.results.isNotEmpty()) {
            Text("نتائج حقيقية من الدليل", color = AstraMuted, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp))
            // At most five entity cards are drawn and the rest are summarised by count. With 8
            // results, five cards show and the note reads "+ 3".
            message.results.take(5).forEach { EntityCard(it, onEntity, Modifier.fillMaxWidth()) }
            if (message.results.size > 5) {
                Text(
                    "+ ${message.results.size - 5} نتائج إضافية — اطلب مني تضييق الخيارات.",
                    color = AstraMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
        }

        // The fallback appears only when an assistant reply has no results and browseQuery is
        // non-blank. The isNullOrBlank contract smart-casts browseQuery to non-null, which lets it
        // be passed to onBrowse.
        if (!isUser && message.results.isEmpty() && !browseQuery.isNullOrBlank()) {
            Surface(shape = RoundedCornerShape(18.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFDCE7F5))) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("ما ظهر تطابق من المساعد", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = AstraInk)
                        Text("جرّب نفس الطلب في البحث المباشر عن الخدمات المنشورة", color = AstraMuted, fontSize = 11.sp)
                    }
                    TextButton(onClick = { onBrowse(browseQuery) }) { Text("فتح البحث") }
                }
            }
        }

        if (!isUser && message.offers.isNotEmpty()) {
            Text("عروض منشورة من المنصة", color = AstraMuted, fontSize = 11.sp)
            // Up to eight offers are shown, and each whole card is clickable. A null title falls
            // back to a fixed label, while a missing display name or description simply drops that
            // line.
            message.offers.take(8).forEach { offer ->
                Surface(
                    onClick = { onOffer(offer) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFFFF7E8),
                ) {
                    Column(Modifier.padding(13.dp)) {
                        Text(offer.titleAr ?: "عرض منشور", fontWeight = FontWeight.Bold, color = AstraInk)
                        offer.displayNameAr?.let { Text(it, color = AstraBlue, fontSize = 11.sp) }
                        offer.descriptionAr?.let { Text(it, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                        Text("التفاصيل ←", color = AstraBlue, fontSize = 11.sp)
                    }
                }
            }
        }

        if (!isUser && message.pharmacies.isNotEmpty()) {
            Text("مناوبات صيدليات منشورة", color = AstraMuted, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp))
            // Pharmacy duties are listed without a cap, unlike results (5), offers (8) and
            // suggestions (4).
            message.pharmacies.forEach { PharmacyAssistantCard(it) }
        }

        if (!isUser && message.suggestions.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                contentPadding = PaddingValues(end = 2.dp),
            ) {
                // Only the first four suggestions are handed to the row helper, together with
                // onSubmit.
                conversationMessageItemsContent(message.suggestions.take(4), onSubmit)
            }
        }
    }
}

/**
 * Tapping sends the label unchanged through onSubmit, with no trimming, length or loading check.
 * The 100 dp radius makes a pill shape, and long labels are cut to one line with an ellipsis.
 */
@Composable
internal fun SuggestionChip(label: String, onSubmit: (String) -> Unit) {
    Surface(
        onClick = { onSubmit(label) },
        shape = RoundedCornerShape(100.dp),
        color = Color(0xFFECEBFF),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            color = AstraPurpleAssistant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A three-dot indicator whose alpha swings between 0.35 and 1 over 650 ms each way. The transition
 * belongs to this composable, so it stops once the typing row leaves the list.
 */
@Composable
private fun TypingDots() {
    val pulse = rememberInfiniteTransition(label = "astra-typing")
    val alpha by pulse.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "typing-alpha",
    )
    Text("•••", color = AstraBlue.copy(alpha = alpha), fontSize = 18.sp, fontWeight = FontWeight.Black)
}

/**
 * Shows one pharmacy duty with its name, an on-duty tag, the address and the hours. It adds a dial
 * button only for a non-blank phone and a navigation button only when both coordinates are
 * present.
 */
@Composable
internal fun PharmacyAssistantCard(pharmacy: PharmacyDutyDto) {
    val context = LocalContext.current
    Surface(shape = RoundedCornerShape(18.dp), color = Color.White, tonalElevation = 1.dp) {
        Row(Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(Modifier.size(42.dp), shape = CircleShape, color = Color(0xFFE7F7F0)) {}
            Spacer(Modifier.width(9.dp))
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(pharmacy.pharmacyNameAr, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (pharmacy.isOnDutyNow) Text("مناوبة الآن", color = Color(0xFF13875D), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
                pharmacy.addressAr?.let { Text(it, color = AstraMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                // Joins whichever of start and end are present. "20:00" and null give "20:00", and
                // both null give an empty string, which hides the line below.
                val hours = listOfNotNull(pharmacy.startsAt, pharmacy.endsAt).joinToString(" – ")
                if (hours.isNotBlank()) Text(hours, color = AstraMuted, fontSize = 10.sp)
            }
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            // runCatching swallows a launch failure, such as having no dialer app, so the tap then
            // does nothing.
            if (!pharmacy.phone.isNullOrBlank()) {
                IconButton(onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${pharmacy.phone}"))) }
                }) { Icon(Icons.Default.Call, contentDescription = "اتصال") }
            }
            if (pharmacy.latitude != null && pharmacy.longitude != null) {
                IconButton(onClick = {
                    val navigation = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${pharmacy.latitude},${pharmacy.longitude}&mode=d")).apply {
                        setPackage("com.google.android.apps.maps")
                    }
                    val web = Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://www.google.com/maps/dir/?api=1&destination=${pharmacy.latitude},${pharmacy.longitude}&travelmode=driving",
                    ))
                    runCatching {
                        // Falls back to the web directions URL, opened by any browser, when the
                        // maps app cannot take the intent. A failure of either launch is swallowed
                        // by runCatching.
                        if (navigation.resolveActivity(context.packageManager) != null) context.startActivity(navigation) else context.startActivity(web)
                    }
                }) { Icon(Icons.Default.Place, contentDescription = "التنقل") }
            }
        }
    }
}
