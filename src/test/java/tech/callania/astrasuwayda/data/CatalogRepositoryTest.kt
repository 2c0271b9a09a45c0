/*
 * Runs CatalogRepository against the StandInServer, which is started before each test. The
 * database and Retrofit client are built with the same file name, migrations, naming policy and
 * timeouts the app uses. The tests check sync progress, cache state, the home snapshot read from
 * homeFlow, assistant search, and which exceptions reach the caller. Every repository made within
 * one test shares the single Room database. The @After hook closes that database and resets
 * CatalogRoutes.staleCounts, so a test that switches on stale counts cannot cause refusals in the
 * next test.
 */
package tech.callania.astrasuwayda.data

import android.app.Application
import androidx.room.Room
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import standin.CatalogRoutes
import standin.StandInServer
import tech.callania.astrasuwayda.data.local.CatalogDatabase
import tech.callania.astrasuwayda.data.remote.CatalogApi
import tech.callania.astrasuwayda.data.repository.CatalogRepository
import tech.callania.astrasuwayda.data.repository.SyncResult

/** The catalog's calls through the stand-in server, with the repository built the way AppContainer builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogRepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Opens the database by the app's file name with both migrations. Every repository() call in a
     * test reads and writes this same database, so what one repository stores, another can see.
     */
    private val database = Room.databaseBuilder(app, CatalogDatabase::class.java, "astrasuwayda_public_catalog.db")
        .addMigrations(CatalogDatabase.MIGRATION_1_2, CatalogDatabase.MIGRATION_2_3)
        .build()

    /**
     * Builds a new client on each call. baseUrl lets the failure test aim at an unreachable host
     * or at a path prefix that has no API, while all repositories keep the shared database.
     */
    private fun repository(baseUrl: String = "https://catalog.example/"): CatalogRepository {
        // Snake-case naming maps JSON fields such as dataset_version onto the camelCase properties
        // of the DTOs.
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        // The call timeout of 90 s bounds the whole exchange, so the 85 s read timeout can run out
        // only inside it.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(85, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return CatalogRepository(database, retrofit.create(CatalogApi::class.java))
    }

    @Before
    fun startStandIn() = StandInServer.start()

    @After
    fun close() {
        // Tests that set staleCounts would otherwise leave the routes serving inconsistent counts
        // to later tests.
        CatalogRoutes.staleCounts = false
        database.close()
    }

    @Test
    fun firstSyncFillsTheCacheAndTheNextFindsItUpToDate() = runBlocking {
        val repository = repository()
        // A new database holds no catalog, so no cache is usable before the first sync.
        assertFalse(repository.hasUsableCache())
        val steps = mutableListOf<Float>()
        val first = repository.sync { progress, _ -> steps += progress }
        assertTrue(first is SyncResult.Updated)
        // The progress values are pinned exactly, so adding, removing or reordering a sync step
        // means changing this list.
        assertEquals(listOf(0.08f, 0.25f, 0.62f, 0.82f, 1f), steps)
        assertTrue(repository.hasUsableCache())
        val home = repository.homeFlow.first()
        assertEquals(first.datasetVersion, home.datasetVersion)
        assertTrue(home.getRootCategories().isNotEmpty())
        // A depth-2 category needs a breadcrumb with two '›' separators, such as "a › b › c". This
        // shows the breadcrumb carries one segment per level.
        assertTrue(home.categories.any { it.depth == 2 && it.breadcrumbAr.count { c -> c == '\u203a' } == 2 })
        // Every provider-service link must name a service that was stored in the same sync.
        assertTrue(home.providerServices.all { link -> home.services.any { it.id == link.serviceId } })

        // A second sync that finds the same dataset returns UpToDate with the version it already
        // holds.
        assertEquals(SyncResult.UpToDate(first.datasetVersion), repository.sync { _, _ -> })
    }

    @Test
    fun aRefusedBootstrapLeavesTheStoredCatalogAlone() = runBlocking {
        val repository = repository()
        val stored = repository.sync { _, _ -> }.datasetVersion
        val before = repository.homeFlow.first()
        // With staleCounts on, the served bootstrap's counts disagree with its rows, so validation
        // throws IllegalArgumentException before anything is written.
        CatalogRoutes.staleCounts = true
        val refused = runCatching { repository.sync { _, _ -> } }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
        val after = repository.homeFlow.first()
        assertEquals(stored, after.datasetVersion)
        // The categories are unchanged after the refusal, which shows the refused payload was not
        // partly stored.
        assertEquals(before.categories, after.categories)
        assertTrue(repository.hasUsableCache())
    }

    @Test
    fun assistantSearchReturnsRankedOffersOfTheMatchedService() = runBlocking {
        // The query is padded with spaces; response.query comes back trimmed.
        val response = repository().assistantSearch("  بدي كهربائي بشهبا اليوم  ")
        assertEquals("بدي كهربائي بشهبا اليوم", response.query)
        assertEquals("شهبا", response.understanding.locationText)
        assertEquals("svc-electrician", response.matchedServices.first().id)
        // resultCount must equal the number of results returned, and the best result must carry
        // rank 1.
        assertEquals(response.results.size, response.resultCount)
        val best = response.results.first()
        assertEquals(1, best.rank)
        assertEquals("svc-electrician", best.serviceId)
        assertEquals("شهبا", best.localityAr)
        assertTrue(best.rankingReasonsAr.isNotEmpty() && response.understanding.summaryAr.isNotBlank())
    }

    /** What MainViewModel turns into its messages: IOException, HttpException by code, and nothing stored on failure. */
    @Test
    fun failuresReachTheCallerAsNetworkAndHttpErrors() = runBlocking {
        // Three failures: the unreachable host gives IOException, the /v0/ prefix gives
        // HttpException 404, and the one-letter query gives 422. The final check shows that none
        // of the failed syncs stored a catalog in the shared database.
        val offline = runCatching { repository("https://offline.example/").sync { _, _ -> } }.exceptionOrNull()
        assertTrue(offline is IOException)
        val missingApi = runCatching { repository("https://catalog.example/v0/").sync { _, _ -> } }.exceptionOrNull()
        assertEquals(404, (missingApi as HttpException).code())
        val tooShort = runCatching { repository().assistantSearch(" x ") }.exceptionOrNull()
        assertEquals(422, (tooShort as HttpException).code())
        assertFalse(repository().hasUsableCache())
    }
}
