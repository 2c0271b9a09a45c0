/*
 * Tests R11SafetyClient against StandInServer over real Retrofit and OkHttp, with session tokens
 * kept in R9SessionStore and keys served by the in-memory AndroidKeyStoreForTests provider. build
 * wires a fresh client before each test, and each test signs in a new account, so no two tests
 * share safety devices or incidents. Results are checked through the client's return values and
 * registration state, and directly in the account's server-side profile JSON, whose safety_devices
 * and safety_incidents objects hold what the server recorded.
 */
package tech.callania.astrasuwayda.superapp.safety

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import standin.Account
import standin.Accounts
import standin.StandInServer
import tech.callania.astrasuwayda.r9.R9Api
import tech.callania.astrasuwayda.r9.R9Repository
import tech.callania.astrasuwayda.r9.R9SessionStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class R11SafetyClientTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var sessionStore: R9SessionStore
    private lateinit var client: R11SafetyClient

    /** Built the way AppContainer builds it: one Retrofit on catalog.example, the safety one with shorter timeouts. */
    @Before
    fun build() {
        // install registers the provider only the first time, so calling it before every test adds
        // no copies.
        StandInServer.start()
        AndroidKeyStoreForTests.install()
        val httpClient = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(85, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).callTimeout(90, TimeUnit.SECONDS).build()
        val retrofit = Retrofit.Builder().baseUrl("https://catalog.example/").client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
            .build()
        sessionStore = R9SessionStore(app)
        val r9Repository = R9Repository(retrofit.create(R9Api::class.java), sessionStore)
        // newBuilder keeps the base URL and the converter. The derived OkHttpClient keeps the
        // first one's settings except for the shorter connect, read and call timeouts; its write
        // timeout stays at 30 seconds.
        val safetyRetrofit = retrofit.newBuilder().client(
            httpClient.newBuilder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build()
        ).build()
        client = R11SafetyClient(
            context = app,
            api = safetyRetrofit.create(R11SafetyApi::class.java),
            r9Repository = r9Repository,
            sessionStore = sessionStore,
        )
    }

    /** A new account on the stand-in, signed in the way the app keeps a session. */
    private fun signIn(): Account {
        // A random address keeps register from meeting an existing account, and the !! fails the
        // test at once if registration returns null.
        val account = Accounts.register("safety-${UUID.randomUUID()}@example.org", "سلمى الحلبي", "pass-word-1")!!
        val (access, refresh) = Accounts.issueTokens(account)
        // Tokens are issued and saved directly, skipping the sign-in screen while leaving the
        // client to find them as it would after signing in.
        sessionStore.saveTokens(access, refresh)
        return account
    }

    /**
     * Counts the entries in the server-side safety_devices object; a profile without that object
     * counts as zero.
     */
    private fun devices(account: Account) = account.profile.getAsJsonObject("safety_devices")?.size() ?: 0

    @Test
    fun capabilitiesConsentRegistersAndRevokeRemoves() = runBlocking {
        val account = signIn()
        val cap = client.capabilities()
        // The capability is compared whole, including the consent version that later calls pass
        // back.
        assertEquals(R11Capability(true, true, false, "sos-consent-2025-06"), cap)

        client.setTelemetryConsent(account.id, true)
        registerDeviceSettings(client, account.id)
        assertEquals(R11Registration(account.id, "REGISTERED"), client.registrationState.value)
        assertEquals(1, devices(account))
        // A later registration of the same app instance is the same record.
        client.registerIfPermitted(cap, account.id)
        assertEquals(1, devices(account))

        // Revoking must both clear local consent and remove the server's device record.
        client.revokeTelemetry(account.id)
        assertFalse(client.telemetryConsented(account.id))
        assertEquals(0, devices(account))
        // With consent off, registration stops locally: the state becomes CONSENT_OFF and no
        // device reaches the server.
        client.registerIfPermitted(cap, account.id)
        assertEquals(R11Registration(account.id, "CONSENT_OFF"), client.registrationState.value)
        assertEquals(0, devices(account))
    }

    @Test
    fun sosReceiptDuplicateAndStatus() = runBlocking {
        val account = signIn()
        val cap = client.capabilities()
        // A report sent under another consent version than the server's is not sent.
        assertEquals(R11FinalFailure.ConsentRequired, runCatching { client.activateAndSubmit(account.id, "MEDICAL", "", false, null) }.exceptionOrNull())
        // Passing the server's consent version lets the send go through, and hasUnconfirmed being
        // false shows that its receipt arrived.
        val incidentId = client.activateAndSubmit(account.id, "MEDICAL", " نزيف في الطريق إلى شهبا ", false, cap.consentVersion)
        assertFalse(client.hasUnconfirmed(account.id))

        // A pending report (its receipt lost) goes out again with the same event id and is answered as a duplicate.
        val report = JsonObject().apply {
            addProperty("client_event_id", UUID.randomUUID().toString()); addProperty("category", "ACCIDENT"); addProperty("description", "حادث")
        }
        // With a report saved as pending, submit sends that report in place of its own arguments,
        // as the ignored description marks.
        val pending = R11EncryptedPending(app)
        pending.save(account.id, report)
        val first = client.submit(account.id, "OTHER", "ignored", false, cap)
        pending.save(account.id, report)
        // The second save reuses the same client_event_id, so the server answers with the first
        // incident's id and duplicate set to true.
        assertEquals(R11Receipt(first.incidentId, true), client.submit(account.id, "OTHER", "ignored", false, cap))
        assertFalse(first.duplicate)
        assertFalse(client.hasUnconfirmed(account.id))

        // Each read moves the incident on; an expired access token is renewed on the way.
        assertEquals("OPEN", client.ownStatus(incidentId))
        Accounts.expireAccess(account)
        // RESOLVED is final: the fourth read returns it unchanged.
        assertEquals(listOf("ACKNOWLEDGED", "RESPONDING", "RESOLVED", "RESOLVED"), List(4) { client.ownStatus(incidentId) })
    }

    @Test
    fun aSendLeftWhileAwaitingTheFixKeepsNoReportWithoutItsLocation() = runBlocking {
        val account = signIn()
        val cap = client.capabilities()
        // Fine permission plus an enabled GPS provider make the location client pick GPS, which
        // has no fix yet, so the send waits on it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The screen is left (its scope cancelled) while the phone still waits for a first fix.
        assertNull(withTimeoutOrNull(2_000) { client.activateAndSubmit(account.id, "ACCIDENT", "", true, cap.consentVersion) })
        assertFalse(client.hasUnconfirmed(account.id))

        // The fix carries wall-clock and elapsed-realtime timestamps taken now, and the next send
        // is expected to record it.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 32.7090; longitude = 36.5695; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val incidentId = client.activateAndSubmit(account.id, "ACCIDENT", "", true, cap.consentVersion)
        // A delta of 0.0 requires exactly the latitude the fix carried, as the server stored it on
        // the incident.
        assertEquals(32.7090, account.profile.getAsJsonObject("safety_incidents").getAsJsonObject(incidentId)["latitude"].asDouble, 0.0)
    }

    @Test
    fun signedOutNeedsSignInAndSendsNothing() = runBlocking {
        val account = signIn()
        // Clearing the session leaves no tokens, so the send must fail with SignInRequired and
        // queue nothing.
        sessionStore.clear()
        val failure = runCatching { client.activateAndSubmit(account.id, "THREAT", "", false, "sos-consent-2025-06") }.exceptionOrNull()
        assertTrue(failure is R11FinalFailure.SignInRequired)
        assertFalse(client.hasUnconfirmed(account.id))

        client.setTelemetryConsent(account.id, true)
        // Even with consent on, registering without a session ends in SIGN_IN_REQUIRED and records
        // no device.
        client.registerIfPermitted(R11Capability(true, true), account.id)
        assertEquals("SIGN_IN_REQUIRED", client.registrationState.value.status)
        assertEquals(0, devices(account))
    }
}
