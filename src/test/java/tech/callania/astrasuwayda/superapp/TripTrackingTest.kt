/*
 * Drives the app's UI through Ui and the Rider helper to request an AstraGo trip, then checks what
 * each tracking action leaves on screen and in MobilityState's jobs, offers and reports. Every
 * test but the first enters through trackFromMyRequests, which returns the Ui together with the
 * job id so that assertions can look the job up in MobilityState. The notification test reads what
 * the app posted through Robolectric's shadow NotificationManager.
 */
package tech.callania.astrasuwayda.superapp

import android.app.Notification
import android.app.NotificationManager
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

/**
 * Issue 11: a trip tracked from "my requests" as the seeded rider. Its car's driver is a seeded operator no account
 * drives: he quotes a fare and, once the rider approves it, takes the trip and moves it on at each tracking read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class TripTrackingTest {
    /** A requested trip opened from my requests (entering AstraGo shows a running trip at once; back leads there). */
    private fun trackFromMyRequests(): Pair<Ui, Long> {
        var job = 0L
        // requestTrip runs inside open's block and sets job there, so the id is known only once
        // open returns, and waitFor builds its text from the filled-in id; back leaves the running
        // trip screen for my requests.
        val ui = Rider.open("AstraGo") { job = Rider.requestTrip() }.waitFor("رحلة #$job").back()
        ui.waitFor("طلب #$job").click("متابعة الطلب").waitFor("رحلة #$job")
        return ui to job
    }

    @Test
    fun aRequestWhoseOfferExpiredIsSearchedAgain() {
        // The setting is read before it is changed so that the finally block can put the same
        // value back even if opening fails. This keeps later tests in the same JVM on the original
        // offer lifetime.
        val ttl = MobilityState.setting("offer_ttl_seconds")
        var job = 0L
        val ui = try {
            // With a lifetime of zero, the first offer has already expired by the time the request
            // is shown, so the request falls back to searching.
            MobilityState.settings.addProperty("offer_ttl_seconds", 0)
            Rider.open("AstraGo") { job = Rider.requestTrip() }
        } finally {
            MobilityState.settings.add("offer_ttl_seconds", ttl)
        }
        ui.waitFor("رحلة #$job").back().waitFor("طلب #$job").waitFor(mobilityStatusAr("SEARCHING"))
        ui.click("البحث مجدداً عن سائق").waitFor("تمت مراجعة البحث عن سائق من الخادم؛ تابع حالة الطلب.")
        ui.waitFor(mobilityStatusAr("OFFERED"))
        // Expects one expired offer from the first search and one pending offer from the renewed
        // search, in the order the offers map yields its values.
        assertEquals(listOf("EXPIRED", "PENDING"), MobilityState.offers.values.filter { it.jobId == job }.map { it.status })
    }

    @Test
    fun aTripIsTrackedThroughItsStatesWithANotificationEach() {
        val (ui, _) = trackFromMyRequests()
        ui.click("الموافقة").waitFor("تمت الموافقة؛ ننتظر قبول السائق.")
        // The longer wait covers the driver taking the trip and moving it through each state on
        // the tracking reads.
        ui.waitFor("تم تسجيل الحالة النهائية للطلب.", 60)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val titles = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        val states = listOf("ACCEPTED", "DRIVER_EN_ROUTE", "DRIVER_ARRIVED", "PASSENGER_ONBOARD", "COMPLETED")
        // The comparison is between sets, so neither the order of the notifications nor a repeated
        // title matters, but a missing or extra state title still fails.
        assertEquals(states.map { "AstraGo — ${mobilityStatusAr(it)}" }.toSet(), titles.toSet())
        assertTrue(ui.has("مكتمل"))
    }

    @Test
    fun theRideDetailsShowTheVehicle() {
        val (ui, _) = trackFromMyRequests()
        ui.click("الموافقة").waitFor("رقم اللوحة: السويداء 204511", 60)
        assertTrue(ui.has("Kia • Rio • أبيض") && ui.has("نادر العيسمي"))
    }

    @Test
    fun aRejectedFareCancelsTheRequest() {
        val (ui, job) = trackFromMyRequests()
        ui.click("رفض").waitFor("رُفض العرض الأخير وأُلغي الطلب.")
        ui.waitFor(mobilityStatusAr("CANCELLED"))
        // getValue throws if the job is absent, so this also proves the job is still kept after
        // cancelling.
        assertEquals("CANCELLED", MobilityState.jobs.getValue(job).status)
    }

    @Test
    fun cancelFromTrackingAsksFirst() {
        val (ui, job) = trackFromMyRequests()
        ui.click("إلغاء الطلب").waitFor("تأكيد إلغاء هذا الطلب؟").click("رجوع")
        // Backing out of the dialog must leave the job as it was, still holding its offer.
        assertEquals("OFFERED", MobilityState.jobs.getValue(job).status)
        // The dialog's confirm repeats the text of the button that opened it.
        ui.click("إلغاء الطلب").waitFor("تأكيد إلغاء هذا الطلب؟").click("إلغاء الطلب", 1)
        ui.waitFor(mobilityStatusAr("CANCELLED"))
        assertEquals("CANCELLED", MobilityState.jobs.getValue(job).status)
    }

    @Test
    fun aTripSafetyReportIsSentAndItsReceiptShown() {
        val (ui, job) = trackFromMyRequests()
        ui.click("بلاغ سلامة الرحلة").click("قيادة غير آمنة").click("إرسال البلاغ").waitFor("تم تسجيل البلاغ #")
        // last() takes the newest report only if the reports map keeps insertion order; the
        // assertions then tie that report to this job and to the picked category.
        val report = MobilityState.reports.values.last()
        assertEquals(listOf(job, "UNSAFE_DRIVING"), listOf(report.jobId, report.category))
        assertTrue(ui.has("تم تسجيل البلاغ #${report.id}."))
    }
}
