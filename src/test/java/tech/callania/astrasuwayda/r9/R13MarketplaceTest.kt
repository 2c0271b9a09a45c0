/*
 * Drives the app's UI through the Ui helper. Each test enters the marketplace from the launcher
 * row, waits on visible Arabic texts against the StandInServer, and checks navigation, search and
 * detail, signed-in rating, the nearby list, the assistant and duty pharmacies. Steps are found by
 * their labels, so changed wording breaks these tests. The nearby tests set a GPS fix through
 * Robolectric shadows before opening the screen. Call buttons are checked through the intent the
 * app starts.
 */
package tech.callania.astrasuwayda.r9

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.callania.astrasuwayda.Ui

/** The AstraSuwayda marketplace, opened from the app's launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class R13MarketplaceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    init {
        standin.StandInServer.start()
    }

    private companion object { const val MARKETPLACE_ROW = "دليل وخدمات السويداء" }

    /** The app from its start, then the launcher's AstraSuwayda row. */
    private fun open(): Ui = Ui.start().click(MARKETPLACE_ROW).waitFor("مقترحة لك")

    /**
     * Opens the navigation drawer by its "فتح القائمة" label and then taps the entry.
     */
    private fun Ui.drawer(entry: String): Ui = click("فتح القائمة").click(entry)

    /**
     * Captures the average and the count. For "★ 4.5 من 5 · 12 تقييم" the groups are "4.5" and
     * "12".
     */
    private val publicRating = Regex("""★ ([0-9.]+) من 5 · (\d+) تقييم""")

    /**
     * Uses the first text on screen that matches. firstNotNullOf throws if none does.
     */
    private fun Ui.publicRating(): MatchResult = texts().firstNotNullOf { publicRating.find(it) }

    @Test
    fun homeListsEntitiesAndBackOrTheDrawerLeavesForTheLauncher() {
        val ui = open().waitFor("د. سامر أبو عاصي")
        // Back from search returns to the marketplace home, and a second back leaves for the
        // launcher row.
        ui.click("البحث").back().waitFor("مقترحة لك").back().waitFor(MARKETPLACE_ROW)
        // The drawer's return entry must also leave the marketplace: its home text is then gone.
        ui.click(MARKETPLACE_ROW).waitFor("مقترحة لك").drawer("العودة إلى CallaNia").waitFor(MARKETPLACE_ROW)
        assertFalse(ui.has("مقترحة لك"))
    }

    @Test
    fun searchByArabicNameOpensTheDetailAndASignedInRatingMovesThePublicOne() {
        val email = "market-${UUID.randomUUID()}@example.org"
        // Registers and verifies the account directly on the server, so the UI only has to sign
        // in.
        val account = standin.Accounts.register(email, "ليلى", "password-1")!!
        standin.Accounts.verify(email, account.pendingCode!!)

        val ui = open()
        ui.click("البحث").type("الكرمة").click("بحث").click("مشاوي ودجاج")
        ui.waitFor("التواصل").waitFor("الخدمات").scrollTo("التقييم العام").waitFor("من 5")
        val before = ui.publicRating()
        // Signed out, the detail offers signing in; back from the account screen the detail is still open.
        ui.scrollTo("سجّل الدخول لتقييم هذه الجهة").click("تسجيل الدخول")
        // type's second argument picks the input field by position: 0 for the e-mail, 1 for the
        // password.
        ui.type(email, 0).type("password-1", 1).click("تسجيل الدخول").waitFor("ليلى")
        // Back from the account screen must land on the still-open detail, where the rating form
        // now appears.
        ui.back().scrollTo("حفظ التقييم")

        ui.click("1 من 5").click("حفظ التقييم").waitFor("تم حفظ تقييمك")
        val after = ui.publicRating()
        // A one-star rating adds one to the count and must move the average. For example, 4.0 over
        // 3 ratings becomes (12 + 1) / 4 = 3.25.
        assertEquals(before.groupValues[2].toInt() + 1, after.groupValues[2].toInt())
        assertNotEquals(before.groupValues[1], after.groupValues[1])

        ui.click("حذف تقييمي").waitFor("تم حذف تقييمك")
        // After the delete, the whole rating text must match what it was before the rating.
        assertEquals(before.value, ui.publicRating().value)
    }

    /** The phone's GPS at [lat], [lon], the location permitted. */
    private fun phoneAt(lat: Double, lon: Double) {
        // Grants fine location, enables the GPS provider and reports one fix, stamped with the
        // current wall clock and elapsed-realtime clock.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 15f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun nearbyListsEntitiesByDistanceWithinTheChosenRadius() {
        // The centre of As-Suwayda city; Shahba is about 17 km to the north.
        phoneAt(32.7089, 36.5695)

        val ui = open().drawer("قريب مني").waitFor("كم بخط مستقيم")
        // Parses each "N كم بخط مستقيم" text into a number. It is a lambda so that every call
        // reads the screen as it is at that moment.
        val distances = { ui.texts().mapNotNull { Regex("""^([0-9.]+) كم بخط مستقيم""").find(it)?.groupValues?.get(1)?.toDouble() } }
        // The phone stands at an entity, so the first entry is within 0.05 km of zero.
        assertEquals(0.0, distances().first(), 0.05)
        assertEquals(distances().sorted(), distances())
        // Shahba lies outside the default radius, so it appears only after the 25 km choice, with
        // a distance between 15 and 25 km.
        assertFalse(ui.has("شهبا"))

        ui.click("25 كم").scrollTo("شهبا")
        assertTrue(distances().any { it in 15.0..25.0 })
        assertEquals(distances().sorted(), distances())
    }

    @Test
    fun nearbyRanksTheCatalogsEntitiesThatNoHomeListHolds() {
        // At Al-Noor pharmacy in Shahba, which the marketplace home does not list.
        phoneAt(32.8556, 36.6292)
        val texts = open().drawer("قريب مني").waitFor("كم بخط مستقيم").scrollTo("صيدلية النور").texts()
        // Takes the first distance text after the pharmacy's name, which is the one in its row. It
        // reads "0.0 كم" because the phone is placed at the pharmacy.
        val distance = texts.drop(texts.indexOf("صيدلية النور")).first { "كم بخط مستقيم" in it }
        assertTrue(distance, distance.startsWith("0.0 كم"))
    }

    @Test
    fun assistantGreetsWithSuggestionsAndAnswersWithEntityCards() {
        val ui = open().click("Astra")
        ui.type("مرحبا").click("إرسال").waitFor("أهلاً وسهلاً").waitFor("صيدلية مناوبة الآن")
        // Tapping a suggestion sends it as a query, and the answer must include catalog entity
        // cards.
        ui.click("طبيب أطفال").waitFor("نتائج حقيقية من الدليل").waitFor("د. سامر أبو عاصي")
    }

    @Test
    fun dutyPharmaciesListAndEmergencyNumbersDial() {
        val ui = open().drawer("الصيدليات المناوبة").waitFor("صيدلية الشفاء").waitFor("مناوبة الآن")
        ui.click("اتصال")
        // The call button starts a dial intent rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)

        ui.drawer("خدمات الطوارئ").click("الإسعاف")
        // The ambulance entry dials the number 110 given in this test.
        assertEquals("tel:110", shadowOf(app).nextStartedActivity.dataString)
    }
}
