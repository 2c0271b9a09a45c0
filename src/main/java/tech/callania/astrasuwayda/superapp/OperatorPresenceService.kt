/*
 * Runs a foreground location service that keeps a verified taxi or delivery operator marked
 * available on the server while it shares position fixes. A start intent, or a sticky restart that
 * reads saved prefs, is checked against location permission, the session token and the loaded
 * operator accounts. After that check, GPS and network updates, a four-second offer poll and a
 * one-second freshness timer start. Each accepted fix passes through handleLocation, which
 * throttles sends and serializes uploads on uploadMutex. A stop action sends one offline update
 * under the same mutex before stopAndClear tears everything down, and all status is published
 * through OperatorPresenceStateHolder.
 */
package tech.callania.astrasuwayda.superapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import tech.callania.astrasuwayda.AstraSuwaydaApp

class OperatorPresenceService : Service() {
    /**
     * SupervisorJob keeps a failure in one child (poll, timer or upload) from cancelling the
     * others. The scope itself is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Held by every online upload and by the stop path, so the offline send in finishOnlineRequest
     * starts only after an in-flight online send has finished.
     */
    private val uploadMutex = Mutex()
    private lateinit var locationManager: LocationManager
    private var listener: LocationListener? = null
    private var pollingJob: Job? = null
    private var timerJob: Job? = null
    /**
     * True from a successful startForeground until stopAndClear or onDestroy. The loops and
     * uploads re-check it to end themselves.
     */
    private var tracking = false
    /**
     * Set by the first stop action and cleared in stopAndClear. While it is set, handleLocation
     * drops every fix.
     */
    private var finishing = false
    /**
     * -1 means no operator; onStartCommand accepts only ids greater than zero.
     */
    private var currentOperator = -1L
    private var capability = ""
    /**
     * Last fix that passed the GPS policy, used for the offline update on stop. If it is still
     * null, finishOnlineRequest sends nothing to the server.
     */
    private var lastLocation: GeoPoint? = null
    /**
     * Milliseconds of elapsedRealtime at the last upload launch. Zero means none yet, so the first
     * accepted fix is always sent.
     */
    private var lastSendAttemptElapsed = 0L
    /**
     * Loaded on first use in beginLocation. A null area makes beginLocation fail, so tracking
     * never starts without it.
     */
    private val area by lazy { R89ServiceArea.fromAssets(applicationContext) }
    private val app by lazy { applicationContext as AstraSuwaydaApp }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Notification channels exist only from API 26. Low importance keeps the ongoing notice
        // silent.
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "CallaNia · حالة السائق", NotificationManager.IMPORTANCE_LOW).apply {
                description = "مشاركة موقع السائق أثناء طلب التوفر، كل خمس ثوانٍ عند توفر GPS والشبكة"
            })
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Repeated stop taps launch only one offline request until stopAndClear resets the
            // flag. It waits for an upload in flight, and no online send starts after it.
            if (!finishing) {
                finishing = true
                OperatorPresenceStateHolder.status.value = OperatorPresenceStateHolder.status.value.copy(starting = true, notice = "جارٍ إيقاف التوفر على الخادم…")
                scope.launch { uploadMutex.withLock { finishOnlineRequest() } }
            }
            return START_NOT_STICKY
        }
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A null intent means the system restarted the sticky service. Operator and capability
        // then come from prefs, but only when KEY_REQUESTED was saved after a successful account
        // check.
        val requested = intent == null && prefs.getBoolean(KEY_REQUESTED, false)
        val operatorId = when { requested -> prefs.getLong(KEY_OPERATOR, -1); intent != null -> intent.getLongExtra(KEY_OPERATOR, -1); else -> -1 }
        val capabilityValue = when { requested -> prefs.getString(KEY_CAPABILITY, null); else -> intent?.getStringExtra(KEY_CAPABILITY) }
        // Authorization is only a local check. The server-side account check follows in the
        // coroutine below.
        val authorized = operatorId > 0 && capabilityValue in setOf("TAXI", "DELIVERY") && hasLocationAccess(this) && app.container.sessionStore.accessToken != null
        // Reads as (not a start action and not a restore) or not authorized. For example, a null
        // intent with no saved request stops the service, as does any start that lacks
        // fine-location permission.
        if (intent?.action != ACTION_START && !requested || !authorized) {
            stopAndClear("تعذر بدء تتبع الموقع: تحقق من تسجيل الدخول وإذن الموقع الدقيق.")
            return START_NOT_STICKY
        }
        // A repeated start for the same operator and capability does nothing. A different pair
        // stops the service entirely instead of switching, so the caller must start again.
        if (tracking && operatorId == currentOperator && capabilityValue == capability) return START_STICKY
        if (tracking) { stopAndClear("تم تغيير جلسة التشغيل."); return START_NOT_STICKY }
        currentOperator = operatorId
        // Cannot be null here, because authorized already required the value to be TAXI or
        // DELIVERY.
        capability = capabilityValue!!
        // Foreground status must be claimed promptly after startForegroundService. A failure ends
        // the service before any tracking state is set.
        try {
            startForeground(NOTIFICATION_ID, notification("جارٍ التحقق من حالة السائق…"))
        } catch (error: SecurityException) {
            stopAndClear("إذن خدمة الموقع غير متاح.")
            return START_NOT_STICKY
        } catch (error: RuntimeException) {
            stopAndClear("تعذر بدء خدمة الموقع المستمرة.")
            return START_NOT_STICKY
        }
        tracking = true
        OperatorPresenceStateHolder.status.value = OperatorPresenceState(currentOperator, capability, running = true, starting = true, notice = "جارٍ التحقق من الحساب وبدء GPS…")
        // Prefs are written only after the account is accepted, so a sticky restart never resumes
        // a session that failed this check.
        scope.launch {
            val accounts = app.container.operatorAccountRepository.load()
            // Needs a matching VERIFIED, non-qa record for this exact operator and capability. The
            // token is checked again because it may have been cleared while the accounts loaded.
            val accepted = accounts is OperatorAccountLookup.Loaded && accounts.records.any { it.operatorId == operatorId && it.capability == capabilityValue && it.fleetState == "VERIFIED" && !it.qa } && app.container.sessionStore.accessToken != null
            if (!accepted) {
                stopAndClear("الحساب غير معتمد أو انتهت الجلسة؛ لا يمكن تشغيل التتبع.")
                return@launch
            }
            prefs.edit().putBoolean(KEY_REQUESTED, true).putLong(KEY_OPERATOR, operatorId).putString(KEY_CAPABILITY, capabilityValue).commit()
            if (!beginLocation()) { stopAndClear("GPS غير متاح. فعّل الموقع الدقيق والمحافظة على تشغيل الخدمة."); return@launch }
            pollingJob = scope.launch { pollRealOffers() }
            // Each second, a confirmed-online state is dropped once the last server
            // acknowledgement is older than ACK_FRESH_MS. This covers fixes and uploads that stop
            // arriving, which nothing else would notice.
            timerJob = scope.launch {
                while (isActive && tracking) {
                    delay(1_000)
                    val status = OperatorPresenceStateHolder.status.value
                    if (status.confirmedOnline && SystemClock.elapsedRealtime() - status.lastAckElapsedMs > OperatorGpsPolicy.ACK_FRESH_MS) {
                        OperatorPresenceStateHolder.status.value = status.copy(confirmedOnline = false, notice = "إشارة GPS أو الخادم غير محدثة؛ نحاول إعادة الاتصال.")
                        updateNotification("بانتظار GPS أو الشبكة…")
                    }
                }
            }
        }
        return START_STICKY
    }

    /**
     * Registers one listener on whichever of the two providers is enabled. It returns true if at
     * least one registration succeeds, and per-provider exceptions are swallowed so one failure
     * does not block the other. A minimum distance of 0 makes updates depend only on time.
     */
    private fun beginLocation(): Boolean {
        if (!hasLocationAccess(this) || area == null) return false
        listener = object : LocationListener { override fun onLocationChanged(location: Location) = handleLocation(location); override fun onProviderDisabled(provider: String) { OperatorPresenceStateHolder.status.value = OperatorPresenceStateHolder.status.value.copy(confirmedOnline = false, notice = "GPS غير متاح؛ تحقق من خدمات الموقع.") } }
        var any = false
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider -> try { if (locationManager.isProviderEnabled(provider)) { locationManager.requestLocationUpdates(provider, OperatorGpsPolicy.TARGET_INTERVAL_MS, 0f, listener!!, Looper.getMainLooper()); any = true } } catch (e: SecurityException) {} catch (e: IllegalArgumentException) {} }
        return any
    }

    @Suppress("DEPRECATION")
    private fun handleLocation(location: Location) {
        if (!tracking || finishing || !hasLocationAccess(this)) return
        // Both timestamps are on the elapsed-realtime clock, so wall-clock changes do not affect
        // the age. Dividing by 1 000 000 converts nanoseconds to milliseconds.
        val ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        val point = GeoPoint(location.latitude, location.longitude)
        val inside = point.valid && R89ServiceArea.covers(area, point.longitude, point.latitude)
        // Fixes without an accuracy value are rejected outright. Otherwise OperatorGpsPolicy
        // judges age, accuracy and whether the fix is inside the area.
        if (!location.hasAccuracy() || !OperatorGpsPolicy.acceptable(ageMs, if (location.hasAccuracy()) location.accuracy else Float.POSITIVE_INFINITY, inside)) {
            val current = OperatorPresenceStateHolder.status.value
            // A rejected fix uploads nothing. It keeps confirmedOnline only while the last
            // acknowledgement is still fresh, and its notice tells an out-of-area fix apart from
            // one that is too old or too inaccurate.
            OperatorPresenceStateHolder.status.value = current.copy(confirmedOnline = current.confirmedOnline && SystemClock.elapsedRealtime() - current.lastAckElapsedMs <= OperatorGpsPolicy.ACK_FRESH_MS, notice = if (!inside) "خارج نطاق الخدمة؛ لن يُرسل موقع غير صالح." else "بانتظار موقع GPS دقيق ومحدث…")
            return
        }
        // Updated even when the send below is throttled, so a stop uses the newest accepted fix.
        lastLocation = point
        val now = SystemClock.elapsedRealtime()
        // Throttle: if a send launched at time t, accepted fixes before t + TARGET_INTERVAL_MS
        // only refresh lastLocation.
        if (lastSendAttemptElapsed > 0 && now - lastSendAttemptElapsed < OperatorGpsPolicy.TARGET_INTERVAL_MS) return
        // Stamped at launch, not on success, so a failed or timed-out send still waits a full
        // interval before the next try.
        lastSendAttemptElapsed = now
        scope.launch(Dispatchers.IO) {
            // Serializes uploads so a slow send (up to 12 s) delays later ones instead of
            // overlapping them. Tracking is checked again because a stop may have begun or run
            // while this waited.
            uploadMutex.withLock {
                if (!tracking || finishing || !hasLocationAccess(this@OperatorPresenceService)) return@withLock
                try {
                    // Null means the send did not finish within 12 s.
                    val result = withTimeoutOrNull(12_000) { app.container.mobilityOperations.sendLocation(capability, true, point) }
                    val current = OperatorPresenceStateHolder.status.value
                    when (result) {
                        is R79Result.Ok -> {
                            // Ok(false) means the server answered but did not confirm
                            // availability. The acknowledgement time is still updated, and the
                            // notification changes only on confirmation.
                            OperatorPresenceStateHolder.status.value = current.copy(starting = false, confirmedOnline = result.value, lastPoint = point, lastAckElapsedMs = SystemClock.elapsedRealtime(), notice = if (result.value) "متصل · يستمر تحديث موقعك أثناء العمل" else "لم يؤكد الخادم التوفر.")
                            if (result.value) updateNotification("متصل · متابعة GPS مستمرة")
                        }
                        is R79Result.Error -> {
                            OperatorPresenceStateHolder.status.value = current.copy(starting = false, confirmedOnline = false, notice = when (result.httpStatus) { 401 -> "انتهت جلسة السائق. سجّل الدخول مجدداً."; 403 -> "تم رفض التوفر؛ راجع صلاحية التشغيل."; 422 -> "الموقع مرفوض من الخادم؛ تحقق من نطاق الخدمة."; else -> "تعذر تحديث الموقع؛ نحاول مجدداً." })
                            // On 401 or 403, tracking ends on the main thread, where the other
                            // service state changes happen.
                            if (result.httpStatus == 401 || result.httpStatus == 403) withContext(Dispatchers.Main) { stopAndClear("توقف التتبع: انتهت الصلاحية.") }
                        }
                        null -> OperatorPresenceStateHolder.status.value = current.copy(starting = false, confirmedOnline = false, notice = "مهلة تحديث الموقع؛ نحاول مجدداً.")
                    }
                } catch (error: CancellationException) { throw error } catch (e: Exception) {
                    val current = OperatorPresenceStateHolder.status.value
                    OperatorPresenceStateHolder.status.value = current.copy(starting = false, confirmedOnline = false, notice = "تعذر اتصال GPS بالخادم؛ نحاول مجدداً.")
                }
            }
        }
    }

    /**
     * Every four seconds it checks the token and posts a notification for each offer and active
     * job whose kind matches this capability. A 401 or 403 from the offers call stops tracking,
     * while other errors are ignored until the next round.
     */
    private suspend fun pollRealOffers() {
        val target = if (capability == "TAXI") AstraService.GO else AstraService.DELIVERY
        while (scope.isActive && tracking) {
            if (app.container.sessionStore.accessToken == null) { stopAndClear("انتهت الجلسة، توقف التتبع."); return }
            try {
                val offers = app.container.mobilityOperations.getOffers()
                if (offers is R79Result.Ok) offers.value.filter { it.kind == capability }.forEach { MobilityTripNotifications.newOffer(applicationContext, target, it.offerId) }
                else if (offers is R79Result.Error && (offers.httpStatus == 401 || offers.httpStatus == 403)) { stopAndClear("تعذر تأكيد صلاحية السائق، توقف التتبع."); return }
                val active = app.container.mobilityOperations.getActiveJobDetails()
                // A failure in the active-job step is caught on its own, so it cannot skip the
                // delay or end the loop.
                try { if (active is R79Result.Ok) active.value.filter { it.kind == capability }.forEach { MobilityTripNotifications.driverState(applicationContext, target, it.jobId, it.status) } } catch (error: CancellationException) { throw error } catch (e: Exception) {}
            } catch (error: CancellationException) { throw error } catch (e: Exception) {}
            delay(4_000)
        }
    }

    /**
     * Sends the unavailable flag with the last accepted fix within 7 s. Only Ok(false) counts as a
     * confirmed stop; no fix, no token, a timeout or an error all give the local-only stop
     * message.
     */
    private suspend fun finishOnlineRequest() {
        val location = lastLocation
        val result = if (location != null && app.container.sessionStore.accessToken != null) withTimeoutOrNull(7_000) { app.container.mobilityOperations.sendLocation(capability, false, location) } else null
        stopAndClear(if (result is R79Result.Ok && !result.value) "أكد الخادم إيقاف التوفر." else "توقف التتبع المحلي؛ لم يتأكد إيقاف التوفر من الخادم.")
    }

    private fun notification(message: String): Notification {
        // Null when the package has no launch intent. Request codes 0 and 1 keep the open and stop
        // intents from replacing each other.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        val stop = PendingIntent.getService(this, 1, Intent(this, OperatorPresenceService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(if (capability == "TAXI") "AstraGo · تشغيل السائق" else "AstraDelivery · تشغيل المندوب")
            .setContentText(message).setOngoing(true).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(open).addAction(android.R.drawable.ic_menu_close_clear_cancel, "إيقاف التوفر", stop).build()
    }

    /**
     * Re-posting under NOTIFICATION_ID replaces the foreground notification in place. A
     * SecurityException is ignored and leaves the old text showing.
     */
    private fun updateNotification(message: String) { try { (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(message)) } catch (e: SecurityException) {} }
    /**
     * Clears prefs so a sticky restart will not resume, and resets finishing so a later stop works
     * again. It cancels the poll and timer jobs, while uploads already launched re-check tracking
     * under the mutex.
     */
    private fun stopAndClear(message: String) {
        tracking = false; finishing = false
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        listener?.let { locationManager.removeUpdates(it) }; listener = null
        pollingJob?.cancel(); timerJob?.cancel()
        OperatorPresenceStateHolder.reset(message)
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    /**
     * Cancelling the scope also ends any in-flight upload and any pending offline stop request.
     */
    override fun onDestroy() { tracking = false; listener?.let(locationManager::removeUpdates); listener = null; scope.cancel(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Holds the saved operator id, capability and requested flag that let a sticky restart
         * resume tracking.
         */
        private const val PREFS = "astra_operator_tracking_v1"
        private const val KEY_OPERATOR = "operator_id"
        private const val KEY_CAPABILITY = "capability"
        private const val KEY_REQUESTED = "requested"
        private const val CHANNEL = "astra_operator_live_v1"
        private const val NOTIFICATION_ID = 91201
        private const val ACTION_START = "tech.callania.mobility.TRACK_START"
        private const val ACTION_STOP = "tech.callania.mobility.TRACK_STOP"

        fun hasLocationAccess(context: Context): Boolean = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        /**
         * Repeats the service's local checks before starting, and returns false when the platform
         * refuses the start. The service still re-checks the token and the account.
         */
        fun requestStart(context: Context, operatorId: Long, capability: String): Boolean {
            if (!hasLocationAccess(context) || operatorId <= 0 || capability !in setOf("TAXI", "DELIVERY")) return false
            return try {
                ContextCompat.startForegroundService(context, Intent(context, OperatorPresenceService::class.java).apply { action = ACTION_START; putExtra(KEY_OPERATOR, operatorId); putExtra(KEY_CAPABILITY, capability) })
                true
            } catch (e: SecurityException) { false } catch (e: IllegalStateException) { false }
        }
        /**
         * If the stop intent cannot be delivered, the service is stopped directly and no offline
         * update is sent, so the notice reports an unconfirmed stop.
         */
        fun requestStop(context: Context) {
            try {
                context.startService(Intent(context, OperatorPresenceService::class.java).apply { action = ACTION_STOP })
            } catch (e: Exception) {
                context.stopService(Intent(context, OperatorPresenceService::class.java))
                OperatorPresenceStateHolder.reset("توقف التتبع المحلي؛ تعذر تأكيد إيقاف التوفر على الخادم.")
            }
        }
        /**
         * Skips the offline update entirely. Prefs are cleared first so a restart cannot resume
         * the previous operator.
         */
        fun stopForSessionChange(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
            context.stopService(Intent(context, OperatorPresenceService::class.java))
            OperatorPresenceStateHolder.reset("انتهت جلسة السائق، توقف التتبع.")
        }
    }
}
