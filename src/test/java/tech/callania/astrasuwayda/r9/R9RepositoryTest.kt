/*
 * Tests R9Repository with a real R9SessionStore and a Retrofit R9Api configured like the app's,
 * against the StandInServer started in init. Accounts use random e-mail addresses and are verified
 * with codes read from the log file named by the standin.log system property, so tests never share
 * a user. The tests cover home loading and enrichment, search, register, verify, login and logout
 * with token renewal, saving and deleting ratings, assistant turns that carry context from call to
 * call, duty pharmacies, and how failures surface as R9HttpException or R9ProtocolException.
 */
package tech.callania.astrasuwayda.r9

import android.app.Application
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The marketplace data layer against the stand-in server, built the way AppContainer builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class R9RepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Login saves its tokens and user name here. The account test later reads them back and
     * overwrites them.
     */
    private val session = R9SessionStore(app)
    private val api: R9Api = Retrofit.Builder()
        .baseUrl("https://catalog.example/")
        .client(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(85, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(90, TimeUnit.SECONDS)
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
        .build()
        .create(R9Api::class.java)
    private val repository = R9Repository(api, session)

    init {
        standin.StandInServer.start()
    }

    /**
     * Mirrors the ordering expected of highest-rated entities: five extra ratings of 4 are blended
     * in. So 5.0 over 1 rating scores (5 + 20) / 6 ≈ 4.17, while 4.5 over 10 ratings scores 65 /
     * 15 ≈ 4.33 and ranks higher.
     */
    private fun confidence(r: MarketplaceRatingDto) = (r.averageRating * r.ratingCount + 20.0) / (r.ratingCount + 5.0)

    /**
     * Reads the newest log line for this address and takes its last word as the code, so after a
     * resend the newer code is used.
     */
    private fun emailCode(email: String): String =
        File(System.getProperty("standin.log")!!).readLines().last { it.startsWith("e-mail code for $email: ") }.substringAfterLast(' ')

    /**
     * Returns null on success and the status of an R9HttpException. Any other exception
     * propagates.
     */
    private fun status(block: suspend () -> Unit): Int? = runBlocking {
        try { block(); null } catch (e: R9HttpException) { e.status }
    }

    /** A fresh verified account, signed in. */
    private suspend fun signIn(): R9Identity {
        val email = "r9-${UUID.randomUUID()}@example.org"
        // The padded name exercises trimming on registration.
        repository.registerEmail(" سلمى ", email, "password-1")
        repository.verifyRegisteredEmail(email, emailCode(email))
        return repository.login(email, "password-1")
    }

    @Test
    fun homeLoadsAndIsEnrichedWithRatingsAndPublishedOffers() = runBlocking {
        val raw = repository.loadHome()
        assertTrue(raw.recommended.isNotEmpty() && raw.openNow.isNotEmpty() && raw.categories.isNotEmpty())
        val home = repository.enrichHome(raw)
        // Highest rated is rebuilt from every section's rated rows, by confidence, not the server's plain average.
        assertTrue(home.highestRated.size > raw.highestRated.size)
        assertEquals(home.highestRated.sortedByDescending { confidence(it.rating) }.map { it.entityId }, home.highestRated.map { it.entityId })
        assertTrue(home.highestRated.all { it.rating.ratingCount > 0 })
        // Offers come from the published list: price text from the prices, drafts and ended offers left out.
        assertEquals("50000 ← 40000 SYP", home.offers.single { it.titleAr == "خصم على الوجبات العائلية" }.discountTextAr)
        assertFalse(home.offers.any { it.titleAr == "عرض قيد الإعداد" || it.titleAr == "عرض الشتاء" })
    }

    @Test
    fun searchReturnsTheRankedEntitiesOfTheIntent() = runBlocking {
        val found = repository.search("طبيب أطفال")
        // The order is pinned, and only pediatric doctors may appear.
        assertEquals(listOf("د. سامر أبو عاصي", "د. هالة نصر"), found.map { it.displayNameAr })
        assertTrue(found.all { it.matchedServiceId != null && it.matchedCategoryBreadcrumbAr!!.contains("طب الأطفال") && it.rating.ratingCount > 0 })
        assertEquals(listOf("صيدلية الشفاء"), repository.search("الشفاء").map { it.displayNameAr })
        // A one-letter query yields no results rather than an error.
        assertTrue(repository.search("x").isEmpty())
    }

    @Test
    fun registerVerifyLoginMeLogout() = runBlocking {
        val email = "r9-${UUID.randomUUID()}@example.org"
        // The address is registered padded and uppercased. The 409 for the plain form shows it was
        // stored trimmed and lowercased.
        repository.registerEmail("سلمى", " ${email.uppercase()} ", "password-1")
        assertEquals(409, status { repository.registerEmail("سلمى", email, "password-1") })
        // Picks a code that is surely wrong: "000000", unless that happens to be the real one, in
        // which case "111111".
        assertEquals(400, status { repository.verifyRegisteredEmail(email, "000000".takeIf { it != emailCode(email) } ?: "111111") })
        // Login before verification is refused with 403, not 401.
        assertEquals(403, status { repository.login(email, "password-1") })
        repository.resendRegisteredEmail(email)
        repository.verifyRegisteredEmail(email, emailCode(email))

        assertEquals(401, status { repository.login(email, "wrong-pass") })
        val identity = repository.login(email, "password-1")
        assertEquals("سلمى" to email, identity.name to identity.email)
        assertEquals(identity.name, session.userName)
        // An access token the server no longer knows is renewed once with the refresh token.
        session.saveTokens("at-expired", null)
        assertEquals(email, repository.me()?.email)
        assertEquals(email, repository.restoreSession()?.email)

        // Keeps the refresh token so the last line can show that logout also revoked it on the
        // server.
        val refresh = session.refreshToken!!
        repository.logout()
        assertNull(session.accessToken)
        assertNull(repository.restoreSession())
        assertEquals(401, api.refresh(RefreshBody(refresh)).code())
    }

    @Test
    fun savedAndDeletedRatingsChangeThePublicRating() = runBlocking {
        val entity = repository.loadHome().recommended.first { it.entityType == "organization" }
        // Saving without signing in fails with 401.
        assertEquals(401, status { repository.saveRating(entity.entityType, entity.entityId, 5, null) })
        signIn()
        val before = repository.publicRating(entity.entityType, entity.entityId)
        assertEquals(null to null, repository.myRating(entity.entityType, entity.entityId))

        // A score of 9 is stored as 5 and the comment is trimmed. Starting from 4.0 over 3
        // ratings, for example, the average becomes (12 + 5) / 4 = 4.25.
        repository.saveRating(entity.entityType, entity.entityId, 9, "  ممتاز  ")
        val saved = repository.publicRating(entity.entityType, entity.entityId)
        assertEquals(before.ratingCount + 1, saved.ratingCount)
        assertEquals((before.averageRating * before.ratingCount + 5) / saved.ratingCount, saved.averageRating, 0.01)
        assertEquals(5 to "ممتاز", repository.myRating(entity.entityType, entity.entityId))
        // enrichRatingMap keys its entries as "type:id".
        assertEquals(saved.ratingCount, repository.enrichRatingMap(listOf(entity))["organization:${entity.entityId}"]?.ratingCount)

        repository.deleteRating(entity.entityType, entity.entityId)
        assertEquals(before.ratingCount, repository.publicRating(entity.entityType, entity.entityId).ratingCount)
        assertEquals(null to null, repository.myRating(entity.entityType, entity.entityId))
    }

    @Test
    fun anAssistantTurnKeepsItsContext() = runBlocking {
        val first = repository.assistantTurn("بدي طبيب أطفال", null, emptyList(), R72AssistantContext())
        assertTrue(first.backendGrounded && !first.followupApplied)
        assertEquals(2, first.results.size)
        assertNotNull(first.contextServiceId)

        // A follow-up passes the previous effective query, results and context. The service stays
        // fixed, and the location narrows the results to one doctor.
        val next = repository.assistantTurn(
            "في شهبا", first.effectiveQuery, first.results,
            R72AssistantContext(first.contextServiceId, first.contextDomain, first.shownResultKeys),
        )
        assertTrue(next.followupApplied)
        assertEquals(first.contextServiceId, next.contextServiceId)
        assertEquals(listOf("د. هالة نصر"), next.results.map { it.displayNameAr })

        // An organisation answered at its branch in the place asked for.
        val branch = repository.assistantTurn("مطعم في شهبا", null, emptyList(), R72AssistantContext()).results.single()
        // For an organisation, the match is its branch in the town asked about.
        assertEquals("branch" to "فرع شهبا", branch.matchedTargetKind to branch.branches.first().nameAr)

        // Social turns and "nearest" without a location are answered without the server.
        val hello = repository.assistantTurn("مرحباً", "بدي طبيب أطفال", emptyList(), R72AssistantContext())
        // A greeting keeps the previous effective query and offers the starter suggestions.
        assertEquals("بدي طبيب أطفال" to R14ConversationPolicy.starterSuggestions, hello.effectiveQuery to hello.suggestions)
        // Without coordinates, "nearest" yields no results. With coordinates near Al-Noor, that
        // pharmacy comes first.
        assertTrue(repository.assistantTurn("الصيدلية الأقرب", null, emptyList(), R72AssistantContext()).results.isEmpty())
        val nearest = repository.assistantTurn("الصيدلية الأقرب", null, emptyList(), R72AssistantContext(latitude = 32.86, longitude = 36.63))
        assertEquals("صيدلية النور", nearest.results.first().displayNameAr)
    }

    @Test
    fun dutyPharmaciesLoad() = runBlocking {
        val duty = repository.pharmacyDuty()
        assertTrue(duty.any { it.isOnDutyNow && it.pharmacyNameAr == "صيدلية الشفاء" && it.phone != null && it.latitude != null })
        val turn = repository.assistantTurn("صيدلية مناوبة الآن", null, emptyList(), R72AssistantContext())
        // The assistant's pharmacies are exactly the on-duty ones, in the same order.
        assertEquals(duty.filter { it.isOnDutyNow }.map { it.id }, turn.pharmacies.map { it.id })
    }

    @Test
    fun failedResponsesThrowWithTheirStatus() {
        assertEquals(404, status { repository.publicRating("organization", UUID.randomUUID().toString()) })
        val missing = MarketplaceEntityDto("provider", UUID.randomUUID().toString(), "مجهول")
        // An unknown entity's detail comes back as the entity passed in; no exception is thrown.
        assertEquals(missing, runBlocking { repository.entityDetail(missing) })
        try {
            // A result row with no service fields must make parsing throw R9ProtocolException.
            // fail() catches the case where it returns normally.
            repository.parseLinkedDirectory(com.google.gson.JsonParser.parseString("""{"results": [{"display_name_ar": "بلا خدمة"}]}"""), R14SearchPolicy.plan("مطعم"))
            fail()
        } catch (_: R9ProtocolException) {
        }
    }
}
