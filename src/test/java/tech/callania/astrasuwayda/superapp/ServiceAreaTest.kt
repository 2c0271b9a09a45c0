package tech.callania.astrasuwayda.superapp

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

/** The shipped service area, the bundled gazetteer and the online geocoder (the stand-in's Photon). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServiceAreaTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val area = R89ServiceArea.fromAssets(app)!!

    @Test
    fun polygonCoversTheGovernorateOnly() {
        assertTrue(R89ServiceArea.covers(area, 36.5695, 32.7090)) // As-Suwayda
        assertTrue(R89ServiceArea.pickupAndDropAllowed(area, 36.6297, 32.8547, 36.7117, 32.4936)) // Shahba → Salkhad
        assertFalse(R89ServiceArea.covers(area, 36.4819, 32.5186)) // Bosra, Daraa governorate
        assertFalse(R89ServiceArea.covers(area, 36.2765, 33.5138)) // Damascus
        // The file is checked against its hash: other bytes, or another expected hash, give no area.
        val bytes = app.assets.open("r89/as_suwayda.geojson").readBytes()
        assertNull(R89ServiceArea.load(bytes + ' '.code.toByte(), R89ServiceArea.EXPECTED_SHA256))
        assertNull(R89ServiceArea.load(bytes, "0".repeat(64)))
    }

    @Test
    fun arabicSearchInTheGazetteerAndTheGeocoder() = runBlocking {
        // Spelling variants and diacritics match: hamza-less alef, missing final hamza, tashkeel.
        assertEquals("أم الرمان", R90LocalPlaces.search(app, area, "ام الرمان").first().title)
        assertEquals("السويداء", R90LocalPlaces.search(app, area, "السويدا").first().title)
        val shahba = R90LocalPlaces.search(app, area, "شَهبا").first()
        assertEquals("مدينة، محافظة السويداء", shahba.subtitle)
        assertTrue(R90LocalPlaces.search(app, area, "دمشق").isEmpty())

        StandInServer.start()
        assertEquals(listOf(shahba.point), R88PilotGeocoder.search("شهبا", area).map { it.point })
    }
}
