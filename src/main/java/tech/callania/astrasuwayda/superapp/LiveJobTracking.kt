/*
 * Shows the live tracking screen for one mobility job. A lifecycle-bound effect polls
 * LiveJobTrackingClient and writes each result into readState. Every recomposition derives the
 * tracked job, operator, status and route endpoints from that state. A second effect, keyed on
 * those endpoints, fetches a road route for the map and the distance line. The cancel dialog calls
 * mobilityOperations and, on success, flips refreshToggle so the polling effect restarts and reads
 * the new status at once. Fare, ride details and safety panels appear only for GO jobs whose id
 * parses as a Long.
 */
package tech.callania.astrasuwayda.superapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.callania.astrasuwayda.AstraSuwaydaApp
import java.util.Locale

@Composable
private fun AstraPremiumTripProgress(status: String?) {
    // Maps the status to a stage from 0 to 3; a null or unlisted status returns before anything is
    // drawn, so the progress bar is hidden. For example, "DRIVER_ARRIVED" maps to 1.
    val step = when (status) {
        "SEARCHING", "REQUESTED", "SEARCHING_COURIER", "OFFERED" -> 0
        "ACCEPTED", "DRIVER_EN_ROUTE", "COURIER_EN_ROUTE_TO_PICKUP", "DRIVER_ARRIVED", "AT_PICKUP" -> 1
        "PASSENGER_ONBOARD", "PICKED_UP", "IN_TRANSIT", "AT_DROPOFF" -> 2
        "COMPLETED", "DELIVERED" -> 3
        else -> -1
    }.takeIf { it >= 0 } ?: return
    // The label order must match the step indices from the when above: index 0 is searching and
    // index 3 is arrival.
    val labels = listOf("البحث", "السائق", "الرحلة", "الوصول")
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(17.dp), Color(0xFFF2F6FC)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Bars up to and including step are coloured, and only the current label is bold. With
            // step 2, three bars are blue and the third label is bold.
            labels.forEachIndexed { index, label ->
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(
                        Modifier.fillMaxWidth().height(5.dp),
                        RoundedCornerShape(3.dp),
                        color = if (index <= step) Color(0xFF1769E8) else Color(0xFFE1E8F1)
                    ) {}
                    Text(
                        label,
                        color = if (index <= step) Color(0xFF1359AF) else Color(0xFF627489),
                        fontSize = 11.sp,
                        fontWeight = if (index == step) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * jobId arrives as a string; numeric parsing gates polling, cancelling and every GO-only panel,
 * while a non-numeric id still renders the screen with Unavailable data.
 */
@Composable
fun LiveJobTrackingScreen(
    jobId: String,
    service: AstraService,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each piece of state is remembered with jobId as key, so opening a different job discards the
    // previous read, status, dialog and error.
    val readState = remember(jobId) { mutableStateOf<TrackingReadResult?>(null) }
    val refreshToggle = remember(jobId) { mutableStateOf(false) }
    // Holds the last status seen so a notification fires once per change; it starts null, so the
    // first successful read also notifies.
    val lastStatus = remember(jobId) { mutableStateOf<String?>(null) }
    val showCancelConfirm = remember(jobId) { mutableStateOf(false) }
    val cancelInFlight = remember(jobId) { mutableStateOf(false) }
    val operationError = remember(jobId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The cast requires the application object to be AstraSuwaydaApp, otherwise it throws
    // ClassCastException.
    val mobilityOperations = (context.applicationContext as AstraSuwaydaApp).container.mobilityOperations

    BackHandler(onBack = onBack)

    // refreshToggle.value is a key, so every toggle (the overflow button or a successful cancel)
    // restarts polling with an immediate read and a fresh 5 s delay.
    LaunchedEffect(jobId, refreshToggle.value, lifecycleOwner) {
        // The block is cancelled when the lifecycle drops below STARTED and runs again from the
        // top on the next start, so a backgrounded screen makes no requests. delayMillis resets on
        // each run, while lastStatus survives it.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Polls the backend for the real status and position until a terminal state.
            if (service != AstraService.GO || jobId.toLongOrNull() == null) {
                // Delivery jobs and non-numeric ids never reach the network. Returning ends only
                // this run; the next start sets Unavailable again.
                readState.value = TrackingReadResult.Unavailable
                return@repeatOnLifecycle
            }
            // A failed read doubles the wait, capped at 30 s: 10, 20, 30, 30 s. Only a status
            // change resets it to 5 s, so a successful read with an unchanged status keeps the
            // current wait.
            var delayMillis = 5_000L
            while (true) {
                // The fetch runs on the IO dispatcher so the network read does not block the main
                // thread.
                val result = withContext(Dispatchers.IO) { LiveJobTrackingClient.fetch(context, jobId) }
                readState.value = result
                if (result is TrackingReadResult.Data) {
                    val status = result.job.status
                    if (status != lastStatus.value) {
                        lastStatus.value = status
                        delayMillis = 5_000L
                        MobilityNotifier.notifyStatus(context, jobId.toLongOrNull() ?: 0L, status)
                    }
                    // A terminal status stops the loop, and the screen keeps showing that last
                    // read. A new lifecycle start or a refresh toggle reads once more and stops
                    // again.
                    if (status in terminalMobilityStates) return@repeatOnLifecycle
                } else delayMillis = delayMillis.times(2).coerceAtMost(30_000L)
                delay(delayMillis)
            }
        }
    }

    // These values are recomputed on every recomposition from the latest read; any non-Data result
    // makes them all null.
    val tracked = (readState.value as? TrackingReadResult.Data)?.job
    val operator = tracked?.operator
    val liveStatus = tracked?.status
    val tripOnboard = liveStatus in setOf("PASSENGER_ONBOARD", "PICKED_UP", "IN_TRANSIT", "AT_DROPOFF")
    val terminal = liveStatus in terminalMobilityStates
    val fromPoint = operator?.point ?: tracked?.pickup
    // Before onboarding, with a known operator, the route runs from the vehicle to the pickup.
    // Once onboard, or with no operator, it runs to the destination. So DRIVER_EN_ROUTE routes
    // vehicle to pickup, IN_TRANSIT routes vehicle to destination, and SEARCHING routes pickup to
    // destination.
    val toPoint = if (operator != null && !tripOnboard && !terminal) tracked?.pickup else tracked?.destination
    // Keyed like the effect below, so a change of either endpoint clears the old route before the
    // new fetch finishes.
    val routeState = remember(jobId, fromPoint, toPoint, terminal) { mutableStateOf<RoadRoute?>(null) }
    LaunchedEffect(jobId, fromPoint, toPoint, terminal) {
        routeState.value = null
        // Missing or identical endpoints, or a terminal job, leave the route null, which also
        // hides the distance and ETA line.
        if (fromPoint == null || toPoint == null || fromPoint == toPoint || terminal) return@LaunchedEffect
        // Any result other than Available leaves the route null rather than showing an error.
        routeState.value = (RoadRouteClient.fetch(context, fromPoint, toPoint) as? RoadRouteResult.Available)?.route
    }

    if (showCancelConfirm.value) {
        AlertDialog(
            onDismissRequest = { showCancelConfirm.value = false },
            title = { Text("إلغاء الطلب") },
            text = { Text("تأكيد إلغاء هذا الطلب؟") },
            confirmButton = {
                Button(onClick = {
                    showCancelConfirm.value = false
                    val numericJobId = jobId.toLongOrNull() ?: return@Button
                    cancelInFlight.value = true
                    scope.launch {
                        // Clears the message from an earlier attempt before the new cancel
                        // request.
                        operationError.value = null
                        // Success triggers a re-read; Unavailable gets the try-later message; any
                        // other result gets the generic failure text.
                        when (mobilityOperations.cancel(MobilityCancelRequest(numericJobId))) {
                            is MobilityOperationResult.Success -> {
                                // Flipping refreshToggle restarts the polling effect, so the
                                // cancelled status is read from the server at once instead of
                                // after the next delay.
                                refreshToggle.value = !refreshToggle.value
                            }
                            MobilityOperationResult.Unavailable ->
                                operationError.value = "تعذّر إلغاء الطلب الآن. يرجى المحاولة لاحقاً."
                            else ->
                                operationError.value = "تعذّر إلغاء الطلب."
                        }
                        // Reset after every outcome, so the cancel button becomes enabled again
                        // even after a failure.
                        cancelInFlight.value = false
                    }
                }) { Text("إلغاء الطلب") }
            },
            dismissButton = { TextButton(onClick = { showCancelConfirm.value = false }) { Text("رجوع") } }
        )
    }

    // Stacks the header, the map (which takes the remaining height), the scrollable bottom sheet
    // and, for GO jobs, the safety panel.
    Column(Modifier.fillMaxSize().background(AstraPage).statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 10.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowForward, null, tint = AstraNavy) }
            Text(
                if (service == AstraService.GO) "رحلتي • AstraGo" else "طلبي • AstraDelivery",
                Modifier.weight(1f),
                color = AstraNavy,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // Flipping the toggle re-keys the polling effect, so this button acts as a manual
            // refresh.
            IconButton(onClick = { refreshToggle.value = !refreshToggle.value }) {
                Icon(Icons.Default.MoreVert, null, tint = AstraNavy)
            }
        }

        Box(Modifier.weight(1f)) {
            // The camera focus prefers pickup, then destination, then the operator; the operator
            // marker is passed separately from its live point.
            NativeMobilityMap(
                pickup = tracked?.pickup,
                destination = tracked?.destination,
                onFormRequired = {},
                focusPoint = tracked?.pickup ?: tracked?.destination ?: operator?.point,
                roadRoute = routeState.value,
                0f,
                operatorPosition = operator?.point,
                modifier = Modifier.fillMaxSize()
            )
            Surface(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp),
                RoundedCornerShape(18.dp),
                Color.White,
                shadowElevation = 4.dp
            ) {
                Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        when {
                            // The banner ranks a known operator position first, then an assigned
                            // job still waiting for a position, then the search state.
                            operator != null -> "●  موقع المركبة من الخادم"
                            tracked?.assigned == true -> "●  ننتظر تحديث موقع السائق"
                            else -> "●  نبحث عن سائق لرحلتك"
                        },
                        Modifier.weight(1f),
                        color = if (operator != null) Color(0xFF137749) else AstraMuted,
                        fontSize = 12.sp
                    )
                    // Shows the raw jobId string, even when it is not numeric.
                    Text("رحلة #$jobId", color = AstraNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        Surface(
            Modifier.fillMaxWidth(),
            RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
            Color.White,
            shadowElevation = 8.dp
        ) {
            // The 340 dp cap plus scrolling keeps the sheet from pushing the map off screen when
            // all panels are present.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 340.dp).verticalScroll(rememberScrollState()).padding(horizontal = 17.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            )
            {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            tracked?.status?.let { mobilityStatusAr(it) } ?: "جارٍ التحقق من حالة الطلب",
                            color = JourneyInk,
                            fontSize = 23.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(if (service == AstraService.GO) "متابعة رحلتك" else "متابعة التوصيل", color = JourneyMuted, fontSize = 12.sp)
                    }
                    // The illustration is drawn only for GO jobs; delivery jobs show text alone.
                    if (service == AstraService.GO) JourneyArt(Modifier.size(width = 86.dp, height = 52.dp))
                }
                if (routeState.value != null) {
                    val route = routeState.value
                    // Distance uses Locale.US so the decimal separator is always a dot: 2350 m
                    // gives "2.4". ETA rounds up, so 61 s shows as 2 minutes.
                    val distance = route?.distanceMeters?.let { String.format(Locale.US, "%.1f", it / 1000.0) }
                    val eta = route?.durationSeconds?.let { Math.ceil(it / 60.0).toInt() }
                    Text(
                        listOfNotNull(
                            when {
                                // The label follows the same split as toPoint: onboard trips head
                                // to the destination, earlier phases head to pickup, and with no
                                // operator the route is the planned trip.
                                operator != null && tripOnboard -> "إلى الوجهة"
                                operator != null -> "إلى الانطلاق"
                                else -> "المسار المخطط"
                            },
                            distance?.let { "$it كم" },
                            eta?.let { "نحو $it دقيقة" }
                        ).joinToString(" • "),
                        color = AstraBlue,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Receives the raw status, so statuses outside the mapping simply hide the bar.
                AstraPremiumTripProgress(tracked?.status)
                // The fare panel appears only before and during pickup; once the trip is onboard
                // or finished, it is removed.
                if (service == AstraService.GO && jobId.toLongOrNull() != null &&
                    tracked?.status in setOf("REQUESTED", "SEARCHING", "OFFERED", "ACCEPTED", "DRIVER_EN_ROUTE", "DRIVER_ARRIVED")
                ) {
                    // jobId.toLong() is safe here because the condition already checked
                    // toLongOrNull.
                    R111RiderFarePanel(
                        operations = mobilityOperations,
                        jobId = jobId.toLong(),
                        status = tracked?.status
                    )
                }
                // Ride details need a successful read. Otherwise only the operator name, if any,
                // is shown as plain text.
                if (service == AstraService.GO && jobId.toLongOrNull() != null && readState.value is TrackingReadResult.Data) {
                    R100RideDetails(
                        operations = mobilityOperations,
                        jobId = jobId.toLong(),
                        state = tracked?.status.orEmpty(),
                        assigned = tracked?.assigned == true,
                        knownDriverName = tracked?.operatorName
                    )
                } else tracked?.operatorName?.let { Text("السائق / المندوب: $it", color = AstraNavy, fontWeight = FontWeight.Medium) }

                // Read failures take priority. A Data read, or no read yet, falls through to a
                // message based on the job's state.
                Text(
                    when (readState.value) {
                        is TrackingReadResult.SignInRequired -> "يرجى تسجيل الدخول بالحساب المرتبط بالطلب."
                        is TrackingReadResult.AccessDenied -> "ليس لديك تصريح لمتابعة هذا الطلب."
                        is TrackingReadResult.NetworkError -> "تعذّر الاتصال بالخادم. سيُعاد التحقق أثناء فتح الشاشة."
                        is TrackingReadResult.Unavailable -> "لم تتوفر بيانات متابعة موثوقة لهذا الطلب."
                        else -> when {
                            terminal -> "تم تسجيل الحالة النهائية للطلب."
                            operator != null -> "موقع السيارة محدّث من الخادم."
                            tracked?.assigned == true -> "تم إسناد الطلب؛ بانتظار تحديث موقع المركبة من الخادم."
                            else -> "لم يتم تعيين سائق بعد. نعرض حالة البحث من الخادم تلقائياً."
                        }
                    },
                    color = AstraMuted,
                    fontSize = 13.sp
                )

                // The cancel error stays on screen until the next cancel attempt clears it.
                operationError.value?.let { Text(it, color = AstraMuted, fontSize = 13.sp) }
                // The button is shown only for statuses in cancellableMobilityStates. It is
                // disabled while a cancel is running so two requests cannot overlap.
                if (tracked?.status in cancellableMobilityStates && jobId.toLongOrNull() != null) {
                    TextButton(
                        onClick = { showCancelConfirm.value = true },
                        enabled = !cancelInFlight.value && readState.value is TrackingReadResult.Data
                    ) { Text("إلغاء الطلب") }
                }
            }
        }
        // The safety report sits outside the scrolling sheet, so it stays visible at the bottom
        // for GO jobs with a successful read.
        if (service == AstraService.GO && jobId.toLongOrNull() != null && readState.value is TrackingReadResult.Data) {
            Surface(Modifier.fillMaxWidth(), color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)) {
                    R100SafetyReport(mobilityOperations, jobId.toLong(), tracked?.status)
                }
            }
        }
    }
}
