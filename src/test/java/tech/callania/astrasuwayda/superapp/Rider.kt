package tech.callania.astrasuwayda.superapp

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.maplibre.android.maps.MapView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Accounts
import standin.MobilityState
import standin.StandInServer
import tech.callania.astrasuwayda.AstraSuwaydaApp
import tech.callania.astrasuwayda.Ui
import tech.callania.astrasuwayda.superapp.safety.r11AccountId

/** AstraGo and AstraDelivery as the seeded rider uses them: through MainActivity, against the stand-in. */
internal object Rider {
    val container get() = (RuntimeEnvironment.getApplication() as AstraSuwaydaApp).container

    /** As-Suwayda's centre (where the map opens) and Qanawat, a place of the gazetteer. */
    val centre = GeoPoint(32.7089, 36.5695)
    val qanawat = GeoPoint(32.7572, 36.6186)

    /**
     * Ends what an earlier test left running for the seeded rider, signs the rider in through the app's
     * repository, starts the app and opens the launcher's [row] ("AstraGo", "AstraDelivery").
     */
    fun open(row: String, before: suspend () -> Unit = {}): Ui {
        StandInServer.start()
        synchronized(MobilityState) {
            val rider = Accounts.find("rider@astra.example")!!
            MobilityState.jobs.values.filter { it.riderId == rider.id && it.status !in MobilityState.terminal }.forEach { job ->
                job.status = "CANCELLED"
                MobilityState.offers.values.filter { it.jobId == job.id && it.status == "PENDING" }.forEach { it.status = "RETRACTED" }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            // The rider has answered the shell's telemetry question before.
            container.r11SafetyClient.setTelemetryConsent(r11AccountId(container.r9Repository.login("rider@astra.example", "rider-pass-1")), false)
            before()
        }
        return Ui.start().waitFor("AstraGo", 60).click(row)
    }

    /** A taxi request for the seeded car 21 (its driver quotes on his own), made as the app makes it. */
    suspend fun requestTrip(): Long = (container.mobilityOperations.createTaxiAndDispatch(
        centre, qanawat, UUID.randomUUID().toString(), selectedVehicleId = 21L,
    ) as R79Result.Ok).value.jobId

    /** Taps the middle of the map on screen, where the camera looks. */
    fun tapMap(ui: Ui) {
        fun find(view: View): MapView? = view as? MapView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val map = checkNotNull(find(ui.activity.window.decorView)) { "no map on screen" }
        val at = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            MotionEvent.obtain(at, at, action, map.width / 2f, map.height / 2f, 0).also { map.dispatchTouchEvent(it) }.recycle()
        }
        ui.settle()
    }

    /**
     * Pickup by a map tap, destination by an Arabic search of the places (the result, not the field: 1); the search
     * field comes after the [fieldsOnScreen] text fields of the screen below it.
     */
    fun planPoints(ui: Ui, pickupRow: String, fieldsOnScreen: Int = 0) {
        ui.click(pickupRow).waitFor("اضغط على المكان ثم أكّد الاختيار")
        tapMap(ui)
        ui.waitFor("32.70890, 36.56950").click("تأكيد الانطلاق")
        ui.click("البحث عن الوجهة").type("قنوات", fieldsOnScreen).waitFor("النتائج").click("قنوات", 1)
    }
}
