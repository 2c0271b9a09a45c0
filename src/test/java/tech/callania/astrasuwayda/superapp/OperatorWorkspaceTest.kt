package tech.callania.astrasuwayda.superapp

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import standin.Accounts
import standin.MobilityState
import standin.StandInServer
import tech.callania.astrasuwayda.AstraSuwaydaApp
import tech.callania.astrasuwayda.Ui
import tech.callania.astrasuwayda.superapp.safety.r11AccountId

/**
 * The driver's workspace through MainActivity against the stand-in: the launcher's AstraGo, where the mobility
 * host shows an operator the workspace. The test plays the system's part for the presence service (it starts
 * the service for the intents the app sends) and the phone's GPS (fixes through Robolectric's LocationManager).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AstraSuwaydaApp::class, qualifiers = "w411dp-h891dp")
class OperatorWorkspaceTest {
    private val app get() = RuntimeEnvironment.getApplication() as AstraSuwaydaApp
    private val container get() = app.container
    private val suwayda = GeoPoint(32.7090, 36.5695)
    private val qanawat = GeoPoint(32.7572, 36.6186)
    private val driverAt = GeoPoint(32.7080, 36.5710)
    private var presence: ServiceController<OperatorPresenceService>? = null
    private var startId = 0

    init {
        StandInServer.start()
    }

    /** Signs in [email], who has answered the shell's telemetry question before, and declines what other tests left. */
    private fun signIn(email: String, password: String) = runBlocking {
        container.r11SafetyClient.setTelemetryConsent(r11AccountId(container.r9Repository.login(email, password)), false)
        val operations = container.mobilityOperations
        (operations.getOffers() as R79Result.Ok).value.forEach { operations.declineOffer(it.offerId) }
    }

    /** Starts the app and opens AstraGo from the launcher, where the mobility host shows an operator the workspace. */
    private fun workspace(): Ui {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        OperatorPresenceStateHolder.reset()
        return Ui.start().waitFor("AstraGo", 60).click("AstraGo").waitFor("السائق")
    }

    /** The service's coroutines must not write into the next test's presence state. */
    @After
    fun close() {
        presence?.destroy()
    }

    /** Starts the presence service for the intents the app sent it, as the system would. */
    private fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = presence ?: Robolectric.buildService(OperatorPresenceService::class.java, intent).create()
            presence = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** A fresh, precise GPS fix at [point]. */
    private fun fix(point: GeoPoint) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = point.latitude
            longitude = point.longitude
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun operator(id: Long) = synchronized(MobilityState) { MobilityState.operators.getValue(id) }

    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getString(NotificationCompat.EXTRA_TITLE)} ${it.extras.getString(NotificationCompat.EXTRA_TEXT)}" }

    /** Presses start, lets the service run, and feeds it fixes at [at] until the workspace shows [until]. */
    private fun goOnline(ui: Ui, at: GeoPoint, until: String = "أنت متصل") {
        ui.waitFor("أنت غير متصل").click("بدء العمل")
        deliverServiceIntents()
        repeat(100) {
            if (ui.has(until)) return
            fix(at)
            ui.settle(200)
        }
        throw AssertionError("never $until: ${OperatorPresenceStateHolder.status.value}; the screen shows ${ui.texts()}")
    }

    @Test
    fun goingOnlineSendsTheLocationAndGoingOfflineStopsTheService() {
        signIn("driver@astra.example", "driver-pass-1")
        val ui = workspace()
        val at = GeoPoint(32.7101, 36.5722)
        goOnline(ui, at)
        assertTrue(operator(12).online)
        assertEquals(listOf(at.latitude, at.longitude), operator(12).position.let { listOf(it.lat, it.lon) })
        assertTrue(notificationTexts().toString(), notificationTexts().any { "متصل · متابعة GPS مستمرة" in it })

        // A fix that comes while the offline request is out sends nothing after it.
        ui.settle(5_000)
        ui.click("إنهاء")
        fix(at)
        deliverServiceIntents()
        ui.waitFor("أنت غير متصل").settle(1_000)
        assertFalse(operator(12).online)
        assertTrue(shadowOf(presence!!.get()).isStoppedBySelf)
        assertEquals("أكد الخادم إيقاف التوفر.", OperatorPresenceStateHolder.status.value.notice)
    }

    @Test
    fun loggingOutStopsTheService() {
        signIn("driver@astra.example", "driver-pass-1")
        val ui = workspace()
        goOnline(ui, driverAt)
        runBlocking { container.r9Repository.logout() }
        ui.waitFor("أنت غير متصل")
        assertEquals(OperatorPresenceService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertEquals("انتهت جلسة السائق، توقف التتبع.", OperatorPresenceStateHolder.status.value.notice)
    }

    @Test
    fun anUnverifiedDriverIsNotLetOnline() {
        signIn("pending.driver@astra.example", "pending-pass-1")
        val ui = workspace()
        ui.waitFor("أنت غير متصل").click("بدء العمل")
        deliverServiceIntents()
        ui.settle(2_000)
        ui.waitFor("أنت غير متصل")
        assertEquals("الحساب غير معتمد أو انتهت الجلسة؛ لا يمكن تشغيل التتبع.", OperatorPresenceStateHolder.status.value.notice)
        assertTrue(shadowOf(presence!!.get()).isStoppedBySelf)
        assertFalse(operator(15).online)
        assertTrue(ui.has("يجب استكمال مراجعة السائق أو المندوب قبل التشغيل"))
    }

    @Test
    fun aFixOutsideTheServiceAreaIsShownOnTheIdleHome() {
        signIn("driver@astra.example", "driver-pass-1")
        val ui = workspace()
        // Damascus, north of the service area.
        goOnline(ui, GeoPoint(33.5138, 36.2765), until = "خارج نطاق الخدمة؛ لن يُرسل موقع غير صالح.")
        assertTrue(ui.has("بانتظار تأكيد موقعك"))
    }

    /** A rider of the stand-in with a bearer token, who books and answers fares through the app's own API. */
    private class Rider {
        val api: R79MobilityApi = Retrofit.Builder().baseUrl("https://catalog.example/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(R79MobilityApi::class.java)
        val bearer = Accounts.register("rider-${UUID.randomUUID()}@example.org", "ريم", "password-1")!!
            .also { it.emailVerified = true }.let { "Bearer " + Accounts.issueTokens(it).first }

        fun request(pickup: GeoPoint, destination: GeoPoint): Long = runBlocking {
            val job = api.createRequest(bearer, JsonObject().apply {
                addProperty("idempotency_key", UUID.randomUUID().toString())
                addProperty("pickup_latitude", pickup.latitude)
                addProperty("pickup_longitude", pickup.longitude)
                addProperty("destination_latitude", destination.latitude)
                addProperty("destination_longitude", destination.longitude)
            }).body()!!.get("job_id").asLong
            api.dispatch(bearer, job, JsonObject().apply { addProperty("radius_m", 8000) })
            job
        }

        fun approveFare(job: Long, amount: String) = runBlocking {
            val quote = api.r111RiderQuotes(bearer, job).body()!!.getAsJsonArray("quotes").map { it.asJsonObject }
                .single { it.get("amount_syp").asString == amount }
            api.r111Decide(bearer, job, quote.get("quote_id").asLong, JsonObject().apply {
                addProperty("decision_key", UUID.randomUUID().toString())
                addProperty("decision", "APPROVE")
            })
        }
    }

    @Test
    fun aRidersRequestIsOfferedPricedAcceptedAndDrivenToCompletion() {
        signIn("driver@astra.example", "driver-pass-1")
        runBlocking { container.mobilityOperations.sendLocation("TAXI", true, driverAt) }
        val rider = Rider()
        val job = rider.request(suwayda, qanawat)
        val ui = workspace()

        ui.click("عرض طلب الرحلة الجديد").waitFor("رحلة #$job")
        ui.type("2500").click("إرسال السعر").waitFor("بانتظار رد الراكب")
        rider.approveFare(job, "2500")
        ui.click("قبول الرحلة بالسعر المتفق عليه").waitFor("أكد الخادم قبول العرض")
        for (step in listOf("انطلق إلى موقع العميل", "وصلت إلى موقع الانطلاق", "ابدأ الرحلة بعد صعود الراكب", "إنهاء الرحلة")) {
            ui.click(step).click("تأكيد")
        }
        ui.settle(1_000)
        assertEquals("COMPLETED", synchronized(MobilityState) { MobilityState.jobs.getValue(job).status })
        assertTrue(notificationTexts().toString(), notificationTexts().any { "طلب رحلة جديد" in it })

        ui.click("الأرباح").waitFor("رحلة #$job · 2500 ل.س")
        ui.click("السجل").waitFor("رحلة رقم $job")
        // Back closes the tab first and leaves the workspace, for the launcher, only from its home.
        ui.back().waitFor("بدء العمل")
        ui.back().waitFor("AstraDelivery")
    }
}
