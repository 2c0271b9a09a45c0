/*
 * Books rides and deliveries through the UI as the seeded rider. Rider opens the launcher row and
 * plans pickup and destination, and the tests then check what reached MobilityState. Each test
 * starts from Rider.open, which first cancels the rider's unfinished jobs, so the tests do not
 * depend on each other's leftovers.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.MobilityState
import tech.callania.astrasuwayda.Ui

/** Issue 10: booking a ride and a delivery from the launcher, as the seeded rider, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class RiderBookingTest {
    /** From the planned points to the request: a car from the fleet, the review, the request. */
    private fun chooseCarAndRequest(ui: Ui) {
        // The distance estimate must show before a car can be chosen; the chosen car is checked
        // below as vehicle 21.
        ui.waitFor("المسافة التقريبية").click("اختر السيارة").click("نادر العيسمي")
        ui.click("مراجعة طلب الرحلة").click("تأكيد وإرسال الطلب")
    }

    @Test
    fun aRideIsPlannedOnTheMapAndBySearchThenRequestedAndFoundUnderMyRequests() {
        val ui = Rider.open("AstraGo")
        Rider.planPoints(ui, "نقطة الانطلاق")
        chooseCarAndRequest(ui)
        // Tracking opens right after the request is sent; back from it is "my requests".
        ui.waitFor("رحلتي • AstraGo").back().waitFor("تم حفظ الطلب #")
        // last() takes the newest job, which holds only if MobilityState.jobs keeps insertion
        // order.
        val job = MobilityState.jobs.values.last()
        assertEquals(listOf(21L, Rider.qanawat.latitude), listOf(job.selectedVehicleId, job.destination.lat))
        ui.waitFor("طلب #${job.id}")
    }

    @Test
    fun aPhoneFixOutsideTheAreaIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val ui = Rider.open("AstraGo").click("نقطة الانطلاق").click("موقعي الحالي")
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // A fix far north of the governorate: the screen must refuse it and still show that no
            // pickup has been chosen.
            latitude = 33.5138; longitude = 36.2765; accuracy = 8f // Damascus
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        ui.waitFor("الخدمة متاحة ضمن محافظة السويداء فقط").waitFor("لم تحدد موقعاً بعد")
    }

    @Test
    fun aSecondRequestWhileOneIsActiveGoesToMyRequests() {
        // Set inside the before hook, which runs after sign-in and before the UI starts, so first
        // holds the job id by the time waitFor reads it.
        var first = 0L
        // Entering with a trip running shows it at once.
        val ui = Rider.open("AstraGo") { first = Rider.requestTrip() }.waitFor("رحلة #$first").back()
        ui.click("احجز رحلة")
        Rider.planPoints(ui, "نقطة الانطلاق")
        chooseCarAndRequest(ui)
        ui.waitFor("رحلة #$first").back().waitFor("لديك طلب جارٍ بالفعل")
        // This rider still has only one unfinished job, so the second request created nothing.
        assertEquals(1, MobilityState.jobs.values.count { it.riderId == MobilityState.jobs.getValue(first).riderId && it.status !in MobilityState.terminal })
    }

    @Test
    fun aDeliveryWithoutTheRecipientsPhoneIsRefusedThenSent() {
        val ui = Rider.open("AstraDelivery")
        Rider.planPoints(ui, "مكان الاستلام", fieldsOnScreen = 7)
        // Shop name, shop phone, order, reference, recipient's name, recipient's phone.
        listOf("فرن الجبل", "016 223 344", "ربطتا خبز", "", "ليلى", "").forEachIndexed { field, text -> if (text.isNotEmpty()) ui.type(text, field) }
        ui.click("مراجعة طلب التوصيل").waitFor("أدخل رقم هاتف صحيح للمستلم.")
        // Index 5 is the recipient's phone, the sixth of the fields filled above.
        ui.type("0944 556 677", 5).click("مراجعة طلب التوصيل").click("تأكيد وإرسال الطلب")
        ui.waitFor("طلبي • AstraDelivery").back().waitFor("تم حفظ طلب التوصيل #")
        val job = MobilityState.jobs.values.last()
        assertEquals("DELIVERY", job.kind)
        assertTrue(job.delivery!!.get("recipient_phone").asString == "0944 556 677")
    }
}
