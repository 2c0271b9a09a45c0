/*
 * Drives the app container's mobility operations and request repository through whole request
 * lifecycles against StandInServer. It switches the signed-in account between rider and driver
 * mid-test by logging in again through r9Repository, and relies on each call going out with the
 * session from the last login. So the order of sign-ins inside a test decides who each request is
 * made as. Results come back as R79Result or MobilityOperationResult, and ok unwraps the success
 * case.
 */
package tech.callania.astrasuwayda.superapp

import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.Accounts
import standin.MobilityState
import standin.StandInServer
import tech.callania.astrasuwayda.AstraSuwaydaApp

/** Rider and driver sides of the mobility data layer against the stand-in, through the app's own AppContainer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AstraSuwaydaApp::class)
class MobilityOperationsTest {
    /**
     * Getters, not stored values: each access resolves the application and its container afresh.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AstraSuwaydaApp
    private val sessionStore get() = app.container.sessionStore
    private val r9Repository get() = app.container.r9Repository
    private val requests get() = app.container.mobilityReadOnlyRepository
    private val operatorAccounts get() = app.container.operatorAccountRepository
    private val operations get() = app.container.mobilityOperations

    private val suwayda = GeoPoint(32.7090, 36.5695)
    private val qanawat = GeoPoint(32.7572, 36.6186)
    /**
     * Close to suwayda, so the online driver sent here is near enough for radius dispatch to offer
     * him the pickup; tracking later reports this same point as the driver's position.
     */
    private val driverAt = GeoPoint(32.7080, 36.5710)

    init {
        // Runs once per test instance, since JUnit builds one instance for each test method, so
        // start is called repeatedly within a run.
        StandInServer.start()
    }

    /** A new rider, registered by e-mail with the code from the stand-in's log, and signed in. */
    private suspend fun signInNewRider(): String {
        // A random address gives every call a fresh account, so a rider never inherits requests
        // from other tests on the same server.
        val email = "rider-${UUID.randomUUID()}@example.org"
        r9Repository.registerEmail("ريم", email, "password-1")
        // The code is read from the file named by the standin.log system property: the last line
        // for this address is taken, and the code is the text after its final space; without the
        // property the !! throws.
        val code = File(System.getProperty("standin.log")!!).readLines().last { it.startsWith("e-mail code for $email: ") }.substringAfterLast(' ')
        // Verification comes before login; the login then leaves this rider's session in place for
        // the calls that follow.
        r9Repository.verifyRegisteredEmail(email, code)
        r9Repository.login(email, "password-1")
        return email
    }

    /** The seeded, verified taxi driver (operator 12). */
    private suspend fun signInDriver() = r9Repository.login("driver@astra.example", "driver-pass-1")

    /**
     * Null means the job is absent from that service's list, which is how the tests check another
     * service's list and another rider's view.
     */
    private suspend fun myStatus(service: AstraService, jobId: Long) =
        requests.loadMyRequests(service).items.singleOrNull { it.id == jobId.toString() }?.status

    /**
     * Every result other than Data, access denied included, becomes null here, so callers that
     * must tell them apart call fetch directly.
     */
    private suspend fun tracked(jobId: Long) = (LiveJobTrackingClient.fetch(app, jobId.toString()) as? TrackingReadResult.Data)?.job

    /**
     * An Error result fails the cast with ClassCastException, which fails the test.
     */
    private fun <T> ok(result: R79Result<T>): T = (result as R79Result.Ok).value

    @Test
    fun taxiRequestIsOfferedAcceptedAndMovedThroughItsStates() = runBlocking<Unit> {
        signInDriver()
        // single() also asserts that the driver has exactly one operator record.
        val record = (operatorAccounts.load() as OperatorAccountLookup.Loaded).records.single()
        assertEquals(listOf("TAXI", "VERIFIED"), listOf(record.capability, record.fleetState))
        // The driver goes online first, so the rider's request has someone to be offered to.
        assertEquals(true, ok(operations.sendLocation("TAXI", true, driverAt)))

        val rider = signInNewRider()
        assertTrue(MobilityCapabilitiesClient.bookingEnabled())
        // The notes carry leading and trailing spaces; the driver's offer below shows them
        // trimmed.
        val receipt = ok(operations.createTaxiAndDispatch(suwayda, qanawat, UUID.randomUUID().toString(), notes = " عند الدوار "))
        // Without a chosen car the app asks for radius dispatch, which offers the request to the online drivers near it.
        assertEquals("OFFERED", receipt.dispatchStatus)
        // A null count is read as 0, so the check fails rather than throwing.
        assertTrue((receipt.offers ?: 0) >= 1)
        assertEquals("OFFERED", myStatus(AstraService.GO, receipt.jobId))
        assertEquals(null, myStatus(AstraService.DELIVERY, receipt.jobId))
        // No driver has accepted yet, hence the null operator field.
        assertEquals(TrackedJob("OFFERED", null, suwayda, qanawat), tracked(receipt.jobId))

        signInDriver()
        // The predicate picks this job's offer even if other offers are pending for the driver.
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

        // Logging in as the rider again switches the session back, with the password set at
        // registration.
        r9Repository.login(rider, "password-1")
        assertEquals("PASSENGER_ONBOARD", myStatus(AstraService.GO, receipt.jobId))
        // Tracking shows the assigned driver at the position the driver last sent.
        val trip = tracked(receipt.jobId)!!
        assertEquals(listOf("PASSENGER_ONBOARD", "سامر أبو فخر"), listOf(trip.status, trip.operatorName))
        assertEquals(driverAt, trip.operator?.point)
        // Route from the driver's last position to the destination; its ends equal the two points,
        // and it is over 7 km long.
        val route = (RoadRouteClient.fetch(app, driverAt, qanawat) as RoadRouteResult.Available).route
        assertEquals(listOf(driverAt, qanawat), listOf(route.points.first(), route.points.last()))
        assertTrue(route.distanceMeters!! > 7_000)

        signInNewRider() // another rider does not see it
        assertEquals(null, myStatus(AstraService.GO, receipt.jobId))
        // Unlike myStatus, which only finds nothing, tracking refuses this rider outright.
        assertEquals(TrackingReadResult.AccessDenied, LiveJobTrackingClient.fetch(app, receipt.jobId.toString()))

        signInDriver()
        assertEquals("COMPLETED", ok(operations.transitionJob(receipt.jobId, "COMPLETED")))
        // No active jobs remain once the trip is completed.
        assertEquals(0, ok(operations.getActiveJobs()))
        // The history entry for this job is found by job_id among the JSON items, and its outcome
        // is checked.
        assertEquals("COMPLETED", ok(operations.loadDriverHistory()).getAsJsonArray("items").first { it.asJsonObject["job_id"].asLong == receipt.jobId }.asJsonObject["outcome"].asString)
        // Takes the driver offline so later tests do not find him online; the result is not
        // checked.
        operations.sendLocation("TAXI", false, driverAt)
    }

    @Test
    fun cancelAndTheErrorCodesOfCall() = runBlocking {
        // The address is kept for the Accounts lookup that expires this rider's token below.
        val email = signInNewRider()
        val first = ok(operations.createTaxiAndDispatch(suwayda, qanawat, UUID.randomUUID().toString()))
        // The server's detail code is kept.
        assertEquals(R79Result.Error(409, "CUSTOMER_ACTIVE_REQUEST_EXISTS"), operations.createTaxiAndDispatch(suwayda, qanawat, UUID.randomUUID().toString()))
        assertEquals(MobilityOperationResult.Success("CANCELLED"), operations.cancel(MobilityCancelRequest(first.jobId)))
        assertEquals("CANCELLED", myStatus(AstraService.GO, first.jobId))
        // Cancelling an already cancelled job fails with 409 NOT_CANCELLABLE rather than
        // succeeding twice.
        assertEquals(MobilityOperationResult.Failed(409, "NOT_CANCELLABLE"), operations.cancel(MobilityCancelRequest(first.jobId)))

        // An expired access token is renewed once through the refresh token, and the call goes through.
        val before = sessionStore.accessToken
        // Only the access token is expired, so the refresh token can still renew the session.
        Accounts.expireAccess(Accounts.find(email)!!)
        val second = ok(operations.createTaxiAndDispatch(suwayda, qanawat, UUID.randomUUID().toString()))
        assertNotEquals(before, sessionStore.accessToken)
        assertEquals("CANCELLED", ok(operations.cancelExisting(second.jobId)))

        // A 5xx without a code maps to its status; a cancel then cannot be made "now".
        MobilityState.settings.addProperty("service_available", false)
        try {
            assertEquals(R79Result.Error(503, "SERVER_TEMPORARILY_UNAVAILABLE"), operations.deliveryWriteAvailable())
            // With the service off, cancel reports Unavailable rather than Failed with a status.
            assertEquals(MobilityOperationResult.Unavailable, operations.cancel(MobilityCancelRequest(second.jobId)))
        } finally {
            MobilityState.settings.addProperty("service_available", true)
        }
        // With no session left, the call gives 401 SIGN_IN_REQUIRED.
        sessionStore.clear()
        assertEquals(R79Result.Error(401, "SIGN_IN_REQUIRED"), operations.getOffers())
    }

    /**
     * Builds a shop-pickup draft in which only the recipient's phone varies between calls.
     */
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
        // The bad phone is refused with 422 and its policy code.
        assertEquals(R79Result.Error(422, "RECIPIENT_PHONE_REQUIRED"), refused)
        assertEquals("أدخل رقم هاتف صحيح للمستلم.", AstraDeliveryOrderPolicy.message((refused as R79Result.Error).code))
        // A refused draft leaves nothing behind in the rider's delivery list.
        assertTrue(requests.loadMyRequests(AstraService.DELIVERY).items.isEmpty())

        val receipt = ok(operations.createDeliveryAndDispatch(delivery(recipientPhone = "0944 556 677"), UUID.randomUUID().toString()))
        // The server dispatches deliveries itself, to the online courier nearby.
        assertEquals("OFFERED", receipt.dispatchStatus)
        // Exactly one courier is offered the delivery.
        assertEquals(1, receipt.offers)
        assertEquals("OFFERED", myStatus(AstraService.DELIVERY, receipt.jobId))
        // Cancelled at the end; the result is not checked.
        operations.cancelExisting(receipt.jobId)
    }
}
