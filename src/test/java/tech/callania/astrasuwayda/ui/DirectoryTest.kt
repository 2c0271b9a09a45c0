/*
 * Walks the offline service directory from the launcher in three test classes, each reached
 * through directory(). That helper starts StandInServer, then waits for the launcher and for the
 * directory's first category. One class checks moving down a category path and back up, one checks
 * saving and unsaving a service, and one checks the assistant search, counting its requests
 * through the server's log.
 */
package tech.callania.astrasuwayda.ui

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import tech.callania.astrasuwayda.Ui

/*
 * The offline service directory, from the launcher's directory row, against the stand-in. One job per
 * class (so one JVM each): after a test that opened the directory, the next test's first sync in the same
 * JVM did not finish.
 */

private fun directory(): Ui {
    StandInServer.start()
    // The 60 gives the first launcher load a longer wait than the other steps.
    return Ui.start().waitFor("AstraGo", 60).click("دليل الخدمات").waitFor("الصحة")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class DirectoryWalkTest {
    @Test
    fun aServiceOpensThroughItsCategoriesWithItsProvidersAndBackWalksUp() {
        val ui = directory().click("الصحة").click("العيادات").click("طب الأسنان").click("طبيب أسنان")
        ui.waitFor("د. سامر أبو فخر").waitFor("المعاينة 50,000 ل.س")
        // Each back goes up one breadcrumb level, and the service's provider list is no longer
        // shown.
        ui.back().waitFor("الصحة › العيادات › طب الأسنان")
        assertFalse(ui.has("د. سامر أبو فخر"))
        ui.back().waitFor("الصحة › العيادات")
        // The two backs pass through the top category to the directory's root list.
        ui.back().back().waitFor("خدمات المنزل")
        ui.back().waitFor("AstraGo")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class DirectorySavedTest {
    @Test
    fun aSavedServiceIsListedUnderSavedUntilUnsaved() {
        val ui = directory().click("الصحة").click("الصيدليات").click("صيدلية مناوبة").click("حفظ الخدمة")
        ui.waitFor("إزالة من المحفوظات")
        ui.click("المحفوظات").click("صيدلية مناوبة").click("إزالة من المحفوظات").waitFor("حفظ الخدمة")
        ui.click("المحفوظات").waitFor("لا توجد خدمات محفوظة بعد")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class DirectoryAssistantTest {
    /**
     * Counts the assistant POSTs in the log file named by the standin.log system property; a
     * missing property fails with a null pointer.
     */
    private fun assistantCalls() = File(System.getProperty("standin.log")!!).readLines().count { "POST catalog.example/api/v1/mobile/search/assistant" in it }

    @Test
    fun askingAstraShowsRankedResultsAndAOneLetterQuestionOnlyTheHint() {
        val ui = directory().click("اسأل Astra")
        val before = assistantCalls()
        // A one-letter question shows only the hint, and the unchanged count below proves that no
        // request was sent.
        ui.type("ط").click("ابحث").waitFor("اكتب ما تحتاجه بجملة قصيرة")
        assertEquals(before, assistantCalls())
        ui.type("بدي طبيب أسنان").click("ابحث").waitFor("د. سامر أبو فخر")
        // Ranked results appear as texts beginning with a bullet.
        assertTrue(ui.texts().any { it.startsWith("• ") })
        ui.click("طبيب أسنان").waitFor("حفظ الخدمة")
    }
}
