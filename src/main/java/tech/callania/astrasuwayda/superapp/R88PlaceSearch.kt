/*
 * Shows a full-screen dialog for finding a place inside a service area and handing the chosen one
 * back to the caller. Each edit to the query starts a short debounced lookup with
 * searchLocalPlaces. An explicit search, from the keyboard's search action or the button, runs the
 * local lookup again and also calls R88PilotGeocoder. It then merges the two lists, removes
 * duplicates, keeps only covered points and stops at 30. The composable shares two counters across
 * these paths: requestSerial, a generation number that makes outdated coroutines drop their
 * results, and onlineCalls, which caps geocoder calls for this instance of the dialog. A tapped
 * result goes to onPlaceSelected when that is set, and to onSelected otherwise.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both helpers pass only the application context, never the caller's Context.
 */
private suspend fun searchLocalPlaces(context: Context, area: R89ServiceArea.Area, query: String): List<R88SearchPlace> = R90LocalPlaces.search(context.applicationContext, area, query)

private suspend fun localPlacesForRunSearch(context: Context, area: R89ServiceArea.Area, query: String): List<R88SearchPlace> = R90LocalPlaces.search(context.applicationContext, area, query)

/**
 * onPlaceSelected gets the whole place and takes precedence over onSelected, which gets only its
 * point. When onMapSelection is null, both map buttons call onDismiss instead. The dialog cannot
 * be dismissed while an explicit search is loading.
 */
@Composable
fun R88PlaceSearchDialog(
    title: String,
    onDismiss: () -> Unit,
    onSelected: (GeoPoint) -> Unit,
    onPlaceSelected: ((R88SearchPlace) -> Unit)? = null,
    onMapSelection: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Remembered per context. When fromAssets yields null, every search path returns early and the
    // status line shows a fixed message.
    val serviceArea = remember(context) { R89ServiceArea.fromAssets(context) }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<R88SearchPlace>>(emptyList()) }
    var info by remember { mutableStateOf("اكتب اسم مدينة أو قرية أو شارع أو معلم.") }
    var loading by remember { mutableStateOf(false) }
    // Generation counter. Each keystroke and each explicit search increments it. A coroutine
    // captures the value when it starts and writes results only if the value is still the same
    // when it finishes. A MutableIntState is used so the closures in runSearch and the effect
    // always read the current number.
    val requestSerial = remember { mutableIntStateOf(0) }
    // Counts geocoder calls for the life of this composition and is only ever incremented. After
    // ten online searches, runSearch returns at once and the search button stays disabled.
    val onlineCalls = remember { mutableIntStateOf(0) }

    // Keyed on query, so every edit cancels the previous run. The 160 ms delay therefore works as
    // a debounce: typing "abc" quickly lets only the run for "abc" reach the lookup.
    LaunchedEffect(query, serviceArea) {
        val text = query.trim()
        // The text is trimmed first, so " a " counts as one character and clears the results.
        if (text.length < 2 || serviceArea == null) {
            results = emptyList()
            info = if (serviceArea == null) "تعذر التحقق من نطاق الخدمة حالياً" else "اكتب حرفين على الأقل للبحث."
            return@LaunchedEffect
        }
        delay(160L)
        // The generation is captured after the delay. If an explicit search starts while this
        // lookup runs, it bumps the serial and sets loading, and this result is discarded instead
        // of overwriting the fuller merged list.
        val requestId = requestSerial.intValue
        // The lookup runs on the IO dispatcher so the composition thread is not blocked. Unlike
        // the explicit search, these results are not filtered by R89ServiceArea.covers here.
        val matches = withContext(Dispatchers.IO) { searchLocalPlaces(context, serviceArea, text) }
        if (requestId == requestSerial.intValue && !loading) {
            results = matches
            info = if (matches.isEmpty()) {
                "لا توجد نتائج محلية لهذا الاسم. اضغط بحث لتوسيع النتائج."
            } else {
                "${matches.size} نتيجة من دليل المواقع داخل المحافظة"
            }
        }
    }

    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on Unit, so it runs once when the dialog enters composition. It waits 180 ms, focuses
    // the text field and opens the keyboard. If there is no keyboard controller, the show call is
    // skipped.
    LaunchedEffect(Unit) {
        delay(180L)
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    // The guards here match the enabled condition of the search button below, so change both
    // together. Because a search that is still loading makes this return at once, two explicit
    // searches never overlap.
    fun runSearch() {
        val text = query.trim()
        if (loading || serviceArea == null || text.length < 2 || onlineCalls.intValue >= 10) return
        // Taking a new generation makes the debounced effect drop any pending local result and
        // claims ownership of loading for this coroutine.
        val requestId = requestSerial.intValue + 1
        requestSerial.intValue = requestId
        // Setting loading also blocks dismissal and stops the debounced effect from writing, until
        // this search finishes or a keystroke supersedes it.
        loading = true
        info = "جارٍ البحث عن المواقع ضمن محافظة السويداء..."
        scope.launch {
            try {
                val localMatches = withContext(Dispatchers.IO) { searchLocalPlaces(context, serviceArea, text) }
                var onlineFailed = false
                // Only queries of three or more characters go online. A two-character query gets
                // local results only and uses none of the ten-call budget. The counter goes up
                // before the call, so failed calls count as well.
                val onlineMatches = if (text.length >= 3) {
                    onlineCalls.intValue += 1
                    try {
                        R88PilotGeocoder.search(text, serviceArea)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Remembers the failure only to choose the status message. The local
                        // matches are still shown.
                        onlineFailed = true
                        emptyList()
                    }
                } else {
                    emptyList()
                }
                // A newer query or search has started; drop these results.
                if (requestId == requestSerial.intValue) {
                    // Local matches come first, so distinctBy keeps the local entry when both
                    // sources give the same coordinates. The key uses the exact double values, so
                    // 36.5 and 36.5000001 count as different places. The coverage filter runs
                    // after deduplication. For example, 25 local and 10 online matches with 3
                    // shared points give 32 unique entries, and at most 30 of those that pass the
                    // filter are kept.
                    results = (localMatches + onlineMatches)
                        .distinctBy { "${it.point.latitude}:${it.point.longitude}" }
                        .filter { R89ServiceArea.covers(serviceArea, it.point.longitude, it.point.latitude) }
                        .take(30)
                    // Priority: a non-empty list shows its count; otherwise the online-failure
                    // message wins over the plain "not found" message.
                    info = when {
                        results.isNotEmpty() -> "${results.size} موقع ضمن محافظة السويداء"
                        onlineFailed -> "الدليل المباشر غير متاح حالياً؛ جرّب اسماً آخر أو اختر من الخريطة."
                        else -> "لم نجد موقعاً مطابقاً في الدليل الحالي؛ اختر موقعه مباشرة من الخريطة."
                    }
                }
            } catch (error: Exception) {
                // Catches failures outside the inner try, such as in the local lookup, while still
                // letting cancellation through.
                if (error is CancellationException) throw error
                if (requestId == requestSerial.intValue) {
                    results = emptyList()
                    info = "تعذّر إكمال البحث؛ اختر الموقع من الخريطة."
                }
            } finally {
                // Only the current generation clears loading. A keystroke that supersedes this
                // search has already set loading to false itself, and no newer explicit search can
                // have started while this one was loading.
                if (requestId == requestSerial.intValue) loading = false
            }
        }
    }

    // The platform default width is turned off so the Surface below can fill the whole screen.
    Dialog(
        onDismissRequest = { if (!loading) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFFFAFBFD)
        ) {
            // The system-bar and IME paddings keep the footer buttons above the navigation bar and
            // the keyboard.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 13.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Disabled while loading, which matches the dismiss rule of the Dialog.
                        IconButton(onClick = onDismiss, enabled = !loading) {
                            Icon(Icons.Rounded.ArrowForward, contentDescription = null)
                        }
                        Column(modifier = Modifier.weight(1f).padding(horizontal = 5.dp)) {
                            Text(title, fontWeight = FontWeight.Bold, fontSize = 21.sp, color = JourneyInk)
                            Text("داخل محافظة السويداء", fontSize = 12.sp, color = JourneyMuted)
                        }

                        // Runs onMapSelection when it is set and falls back to closing the dialog.
                        Surface(
                            onClick = { onMapSelection?.invoke() ?: onDismiss() },
                            shape = RoundedCornerShape(13.dp),
                            color = Color(0xFFE8F1FC)
                        ) {
                            Row(
                                modifier = Modifier.padding(10.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Rounded.Place, contentDescription = null, modifier = Modifier.size(17.dp), tint = JourneyBlue)
                                Spacer(Modifier.width(5.dp))
                                Text("اختر الموقع من الخريطة", color = JourneyBlue, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                            }
                        }
                    }

                    OutlinedTextField(
                        value = query,
                        onValueChange = {
                            query = it.take(100)
                            requestSerial.intValue += 1
                            loading = false
                        },
                        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                        singleLine = true,
                        shape = RoundedCornerShape(17.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            keyboardController?.hide()
                            runSearch()
                        }),
                        placeholder = { Text("ابحث عن مدينة أو قرية أو شارع") },
                        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                        trailingIcon = {
                            if (query.isNotBlank()) {
                                // Sets the query and results directly instead of going through
                                // onValueChange. The query change still restarts the debounced
                                // effect, which clears results for a blank query anyway.
                                TextButton(onClick = { query = ""; results = emptyList() }) { Text("×") }
                            }
                        }
                    )

                    // Suggestion chips appear only for a blank query. Tapping one sets the query,
                    // which starts the debounced local lookup but not an online search.
                    if (query.isBlank()) {
                        Text("مواقع شائعة للبحث", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = JourneyInk)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            listOf("السويداء", "شهبا", "صلخد", "قنوات").forEach { label ->
                                Surface(
                                    onClick = { query = label },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(12.dp),
                                    color = Color.White,
                                    border = BorderStroke(1.dp, Color(0xFFE1E7EF))
                                ) {
                                    Text(label, modifier = Modifier.padding(horizontal = 2.dp, vertical = 10.dp), color = JourneyInk, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, maxLines = 1)
                                }
                            }
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A missing service area always overrides info here, whatever message
                            // is stored there.
                            Text(
                                text = if (serviceArea == null) "تعذر التحقق من نطاق الخدمة حالياً" else info,
                                modifier = Modifier.weight(1f),
                                color = JourneyMuted,
                                fontSize = 12.sp,
                                maxLines = 2
                            )
                            // Mirrors the early-return guards in runSearch, so the button is
                            // greyed out exactly when a tap would do nothing.
                            TextButton(
                                onClick = {
                                    keyboardController?.hide()
                                    runSearch()
                                },
                                enabled = serviceArea != null &&
                                    !loading &&
                                    query.trim().length >= 2 &&
                                    onlineCalls.intValue < 10
                            ) {
                                Text("بحث")
                            }
                        }
                    }

                    // Shown only during an explicit search, not during the debounced local lookup.
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = JourneyBlue)
                }

                HorizontalDivider(color = Color(0xFFE7ECF1))

                // weight(1f) gives the result list the space left between the header and the
                // footer, and verticalScroll lets up to 30 cards scroll inside it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    if (results.isNotEmpty()) {
                        Text("النتائج (${results.size})", modifier = Modifier.padding(bottom = 4.dp), fontWeight = FontWeight.Bold, color = JourneyInk, fontSize = 14.sp)
                    }
                    // Coverage is checked again at tap time because the debounced local results
                    // never pass through the coverage filter. A place outside the area clears the
                    // whole list and shows the out-of-area message instead of being selected.
                    results.forEach { place ->
                        Surface(
                            onClick = {
                                if (R89ServiceArea.covers(serviceArea, place.point.longitude, place.point.latitude)) {
                                    keyboardController?.hide()
                                    // The dialog does not close itself here; closing is left to
                                    // the callback.
                                    if (onPlaceSelected != null) {
                                        onPlaceSelected(place)
                                    } else {
                                        onSelected(place.point)
                                    }
                                } else {
                                    results = emptyList()
                                    info = "الخدمة متاحة ضمن محافظة السويداء فقط"
                                }
                            },
                            shape = RoundedCornerShape(15.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, Color(0xFFE9EDF2))
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    modifier = Modifier.size(38.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    color = Color(0xFFEAF3FF)
                                ) {
                                    Icon(Icons.Rounded.Search, contentDescription = null)
                                }
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(place.title, fontWeight = FontWeight.Bold, color = JourneyInk, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // A blank subtitle falls back to the area name so every card
                                    // has two lines.
                                    Text(
                                        text = place.subtitle.ifBlank { "محافظة السويداء" },
                                        color = JourneyMuted,
                                        fontSize = 11.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                                Icon(Icons.Rounded.ArrowForward, contentDescription = null, modifier = Modifier.size(17.dp), tint = JourneyMuted)
                            }
                        }
                    }
                    // Empty-state hint while nothing is loading. A query of one character after
                    // trimming asks for more input; a longer one suggests widening the search.
                    if (results.isEmpty() && !loading && query.isNotBlank()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = JourneyMuted)
                            Text(
                                text = if (query.trim().length < 2) {
                                    "اكتب حرفين على الأقل"
                                } else {
                                    "اختر نتيجة أو وسّع البحث للعثور على الموقع"
                                },
                                color = JourneyMuted,
                                fontSize = 12.sp
                            )
                        }
                    }
                    // Shown only before anything is typed; it points to the suggestion chips
                    // above.
                    if (results.isEmpty() && query.isBlank()) {
                        Text("اكتب اسم المكان أو اختر أحد المواقع الشائعة أعلاه.", modifier = Modifier.padding(top = 8.dp), color = JourneyMuted, fontSize = 12.sp)
                    }
                }

                Surface(color = Color.White, shadowElevation = 3.dp) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Hides the keyboard, then follows the same onMapSelection-or-dismiss rule
                        // as the header chip. It is not disabled while loading.
                        OutlinedButton(
                            onClick = {
                                keyboardController?.hide()
                                if (onMapSelection != null) onMapSelection() else onDismiss()
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 49.dp),
                            shape = RoundedCornerShape(14.dp)
                        ) { Text("اختر من الخريطة") }
                        // Data-source attribution, kept in the footer so it is visible whatever
                        // the results show.
                        Text(
                            text = "© OpenStreetMap / GeoNames",
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            color = JourneyMuted,
                            fontSize = 9.sp
                        )
                    }
                }
            }
        }
    }
}
