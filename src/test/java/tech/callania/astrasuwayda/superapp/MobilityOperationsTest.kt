package tech.callania.astrasuwayda.superapp

import android.app.Application
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import standin.Accounts
import standin.MobilityState
import standin.StandInServer
import tech.callania.astrasuwayda.r9.R9Api
import tech.callania.astrasuwayda.r9.R9Repository
import tech.callania.astrasuwayda.r9.R9SessionStore

/** Rider and driver sides of the mobility data layer against the stand-in, built the way AppContainer builds them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MobilityOperationsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val retrofit = Retrofit.Builder()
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
    private val sessionStore = R9SessionStore(app)
    private val r9Repository = R9Repository(retrofit.create(R9Api::class.java), sessionStore)
    private val requests = MobilityReadOnlyRepository(
        api = retrofit.create(MobilityReadOnlyApi::class.java),
        r9Repository = r9Repository,
        sessionStore = sessionStore
    )
    private val operatorAccounts = OperatorAccountRepository(
        api = retrofit.create(OperatorAccountStatusApi::class.java),
        r9Repository = r9Repository,
        sessionStore = sessionStore
    )
    private val operations = R79MobilityOperations(
        api = retrofit.create(R79MobilityApi::class.java),
        r9Repository = r9Repository,
        sessionStore = sessionStore
    )

    private val suwayda = GeoPoint(32.7090, 36.5695)
    private val qanawat = GeoPoint(32.7572, 36.6186)

    init {
        StandInServer.start()
    }

    /** A new rider, registered by e-mail with the code from the stand-in's log, and signed in. */
    private suspend fun signInNewRider(): String {
        val email = "rider-${UUID.randomUUID()}@example.org"
        r9Repository.registerEmail("ريم", email, "password-1")
        val code = File(System.getProperty("standin.log")!!).readLines().last { it.startsWith("e-mail code for $email: ") }.substringAfterLast(' ')
        r9Repository.verifyRegisteredEmail(email, code)
        r9Repository.login(email, "password-1")
        return email
    }

    /** The seeded, verified taxi driver (operator 12). */
    private suspend fun signInDriver() = r9Repository.login("driver@astra.example", "driver-pass-1")

    private suspend fun myStatus(service: AstraService, jobId: Long) =
        requests.loadMyRequests(service).items.singleOrNull { it.id == jobId.toString() }?.status

    private fun <T> ok(result: R79Result<T>): T = (result as R79Result.Ok).value

    @Test
    fun taxiRequestIsOfferedAcceptedAndMovedThroughItsStates() = runBlocking<Unit> {
        signInDriver()
        val record = (operatorAccounts.load() as OperatorAccountLookup.Loaded).records.single()
        assertEquals(listOf("TAXI", "VERIFIED"), listOf(record.capability, record.fleetState))
        assertEquals(true, ok(operations.sendLocation("TAXI", true, GeoPoint(32.7080, 36.5710))))

        signInNewRider()
        assertTrue(MobilityCapabilitiesClient.bookingEnabled())
        val receipt = ok(operations.createTaxiAndDispatch(suwayda, qanawat, UUID.randomUUID().toString(), notes = " عند الدوار "))
        // Without a chosen car the app asks for radius dispatch, which offers the request to the online drivers near it.
        assertEquals("OFFERED", receipt.dispatchStatus)
        assertTrue((receipt.offers ?: 0) >= 1)
        assertEquals("OFFERED", myStatus(AstraService.GO, receipt.jobId))
        assertEquals(null, myStatus(AstraService.DELIVERY, receipt.jobId))

        signInDriver()
        val offer = ok(operations.getOffers()).single { it.jobId == receipt.jobId }
        assertEquals(listOf("TAXI", "عند الدوار"), listOf(offer.kind, offer.notes))
        assertEquals(suwayda, offer.pickup)
        assertEquals("ACCEPTED", ok(operations.acceptOffer(offer.offerId, UUID.randomUUID())))
        // A transition out of order is refused with the server's code.
        assertEquals(R79Result.Error(409, "INVALID_TRANSITION"), operations.transitionJob(receipt.jobId, "PASSENGER_ONBOARD"))
        for (next in listOf("DRIVER_EN_ROUTE", "DRIVER_ARRIVED", "PASSENGER_ONBOARD")) {
            assertEquals(next, ok(operations.transitionJob(receipt.jobId, next)))
        }
        assertEquals("PASSENGER_ONBOARD", ok(operations.getActiveJobDetails()).single().status)

        signInNewRider() // another rider does not see it
        assertEquals(null, myStatus(AstraService.GO, receipt.jobId))

        signInDriver()
        assertEquals("COMPLETED", ok(operations.transitionJob(receipt.jobId, "COMPLETED")))
        assertEquals(0, ok(operations.getActiveJobs()))
        assertEquals("COMPLETED", ok(operations.loadDriverHistory()).getAsJsonArray("items").first { it.asJsonObject["job_id"].asLong == receipt.jobId }.asJsonObject["outcome"].asString)
        operations.sendLocation("TAXI", false, GeoPoint(32.7080, 36.5710))
    }

    @Test
    fun cancelAndTheErrorCodesOfCall() = runBlocking {
        val email = signInNewRider()
        val first = ok(operations.createTaxiAndDispatch(suwayda, qanawat, UUID.randomUUID().toString()))
        // The server's detail code is kept.
        assertEquals(R79Result.Error(409, "CUSTOMER_ACTIVE_REQUEST_EXISTS"), operations.createTaxiAndDispatch(suwayda, qanawat, UUID.randomUUID().toString()))
        assertEquals(MobilityOperationResult.Success("CANCELLED"), operations.cancel(MobilityCancelRequest(first.jobId)))
        assertEquals("CANCELLED", myStatus(AstraService.GO, first.jobId))
        assertEquals(MobilityOperationResult.Failed(409, "NOT_CANCELLABLE"), operations.cancel(MobilityCancelRequest(first.jobId)))

        // An expired access token is renewed once through the refresh token, and the call goes through.
        val before = sessionStore.accessToken
        Accounts.expireAccess(Accounts.find(email)!!)
        val second = ok(operations.createTaxiAndDispatch(suwayda, qanawat, UUID.randomUUID().toString()))
        assertNotEquals(before, sessionStore.accessToken)
        assertEquals("CANCELLED", ok(operations.cancelExisting(second.jobId)))

        // A 5xx without a code maps to its status; a cancel then cannot be made "now".
        MobilityState.settings.addProperty("service_available", false)
        try {
            assertEquals(R79Result.Error(503, "SERVER_TEMPORARILY_UNAVAILABLE"), operations.deliveryWriteAvailable())
            assertEquals(MobilityOperationResult.Unavailable, operations.cancel(MobilityCancelRequest(second.jobId)))
        } finally {
            MobilityState.settings.addProperty("service_available", true)
        }
        sessionStore.clear()
        assertEquals(R79Result.Error(401, "SIGN_IN_REQUIRED"), operations.getOffers())
    }

    private fun delivery(recipientPhone: String) = AstraDeliveryDraft(
        kind = DeliveryOrderKind.SHOP_PICKUP, pickup = suwayda, destination = qanawat,
        merchantName = "فرن الجبل", merchantPhone = "016 223 344", senderName = "", senderPhone = "",
        recipientName = "ليلى", recipientPhone = recipientPhone, orderDescription = "ربطتا خبز وكعك",
        orderReference = "A-17", pickupReadyAtEpochMillis = null, instructions = "",
    )

    @Test
    fun deliveryRequestRefusedByThePolicyThenSentAndDispatched() = runBlocking<Unit> {
        signInNewRider()
        val refused = operations.createDeliveryAndDispatch(delivery(recipientPhone = "12"), UUID.randomUUID().toString())
        assertEquals(R79Result.Error(422, "RECIPIENT_PHONE_REQUIRED"), refused)
        assertEquals("أدخل رقم هاتف صحيح للمستلم.", AstraDeliveryOrderPolicy.message((refused as R79Result.Error).code))
        assertTrue(requests.loadMyRequests(AstraService.DELIVERY).items.isEmpty())

        val receipt = ok(operations.createDeliveryAndDispatch(delivery(recipientPhone = "0944 556 677"), UUID.randomUUID().toString()))
        // The server dispatches deliveries itself, to the online courier nearby.
        assertEquals("OFFERED", receipt.dispatchStatus)
        assertEquals(1, receipt.offers)
        assertEquals("OFFERED", myStatus(AstraService.DELIVERY, receipt.jobId))
        operations.cancelExisting(receipt.jobId)
    }
}
