/*
 * Sends safety (SOS) reports and registers this app instance for telemetry, on behalf of the
 * signed-in account. Capabilities are read from the server first, and both registration and
 * submission are gated on them. Every authenticated call goes through authorized, which retries
 * once after a 401. Per-account consent flags and a persistent instance id live in private
 * SharedPreferences. An unconfirmed report is kept in an encrypted pending store, so a retry
 * resends the same client_event_id. Registration progress is published through registrationState.
 */
package tech.callania.astrasuwayda.superapp.safety

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import retrofit2.Response
import tech.callania.astrasuwayda.r9.R9Identity
import tech.callania.astrasuwayda.r9.R9Repository
import tech.callania.astrasuwayda.r9.R9SessionStore

class R11SafetyClient(
    context: Context,
    private val api: R11SafetyApi,
    r9Repository: R9Repository,
    sessionStore: R9SessionStore,
) {
    private val app = context; private val identity = r9Repository; private val session = sessionStore
    /**
     * Written only by setTelemetryConsent and registerResult; observers read it through
     * registrationState.
     */
    private val registration = MutableStateFlow(R11Registration())
    val registrationState: StateFlow<R11Registration> = registration.asStateFlow()
    /**
     * pending holds at most the one unconfirmed report per account, and appPrefs holds the consent
     * flags and the instance id.
     */
    private val pending = R11EncryptedPending(app); private val appPrefs = app.getSharedPreferences("astra_r11_instance", Context.MODE_PRIVATE)

    /**
     * The key is the prefix plus the 64-hex-character SHA-256 of the account id. Masking with 0xff
     * makes negative bytes print as two digits, so byte -1 becomes "ff" rather than a
     * sign-extended value.
     */
    private fun consentKey(accountId: String): String =
        "telemetry_opt_in_v2_" + java.security.MessageDigest.getInstance("SHA-256")
            .digest(accountId.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * A null or blank id, or an account with no stored flag, counts as not consented.
     */
    fun telemetryConsented(accountId: String?): Boolean =
        !accountId.isNullOrBlank() && appPrefs.getBoolean(consentKey(accountId), false)

    /**
     * A stored false still counts as a decision, so a declined account is told apart from one
     * never asked.
     */
    fun telemetryDecisionMade(accountId: String?): Boolean =
        !accountId.isNullOrBlank() && appPrefs.contains(consentKey(accountId))

    /**
     * Registration runs only under this exact package name; any other build reports
     * PACKAGE_UNSUPPORTED.
     */
    fun supportsDeviceRegistration(): Boolean = app.packageName == "tech.callania.astrasuwayda"

    fun setTelemetryConsent(accountId: String?, allowed: Boolean) {
        if (accountId.isNullOrBlank()) return
        appPrefs.edit().putBoolean(consentKey(accountId), allowed).apply()
        // Turning consent off publishes CONSENT_OFF at once. Turning it on publishes nothing, and
        // the next registerIfPermitted reports progress.
        if (!allowed) registration.value = R11Registration(accountId, "CONSENT_OFF")
    }

    /**
     * Synchronized so two concurrent first calls cannot each generate and store a different id. A
     * stored value that does not parse as a UUID is replaced by a new one.
     */
    private fun instanceId(): String = synchronized(appPrefs) {
        appPrefs.getString("instance_id", null)
            ?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?: UUID.randomUUID().toString().also { appPrefs.edit().putString("instance_id", it).apply() }
    }

    suspend fun capabilities(): R11Capability {
        val r = try {
            authorized { t -> api.capabilities(t) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return R11Capability(false, false)
        }
        if (!r.isSuccessful) return R11Capability(false, false)
        val b = r.body() ?: return R11Capability(false, false)
        // A field that is missing or not a JSON primitive reads as false, or as null for
        // consent_version.
        return R11Capability(
            b["sos_enabled"]?.takeIf { it.isJsonPrimitive }?.asBoolean == true,
            b["device_registry_enabled"]?.takeIf { it.isJsonPrimitive }?.asBoolean == true,
            b["sos_test_only"]?.takeIf { it.isJsonPrimitive }?.asBoolean == true,
            b["consent_version"]?.takeIf { it.isJsonPrimitive }?.asString,
        )
    }

    // Retries once with a refreshed session after a 401.
    private suspend fun authorized(call: suspend (String) -> Response<JsonObject>):
        Response<JsonObject> {
        val first = session.accessToken ?: throw R11SafetyException("SIGN_IN_REQUIRED")
        val r = call("Bearer $first")
        // Every response other than 401 is returned unchanged, error codes included.
        if (r.code() != 401) return r
        // After identity.me(true), the session's token is read again. A second 401 is returned to
        // the caller without another retry.
        identity.me(true)
        val retry = session.accessToken ?: throw R11SafetyException("SESSION_EXPIRED")
        return call("Bearer $retry")
    }

    suspend fun registerIfPermitted(cap: R11Capability, accountId: String?) {
        // Checks run in this order, so a missing consent reports CONSENT_OFF even when the package
        // or registry would also refuse.
        if (!telemetryConsented(accountId)) { registerResult(accountId, "CONSENT_OFF"); return }
        if (!supportsDeviceRegistration()) { registerResult(accountId, "PACKAGE_UNSUPPORTED"); return }
        if (!cap.registryEnabled) { registerResult(accountId, "REGISTRY_UNAVAILABLE"); return }
        // A blank id has already returned at the consent check; this line narrows accountId to a
        // non-null String.
        if (accountId.isNullOrBlank()) return
        registerResult(accountId, "REGISTERING")
        // The body is built before the token checks, which creates and stores the instance id if
        // none exists yet.
        val b = JsonObject().apply {
            addProperty("instance_id", instanceId()); addProperty("consent_revision", "R15_ACCOUNT_OPT_IN")
            addProperty("package_name", app.packageName)
            addProperty("app_version", "2.5.4-astradelivery-preorder-pilot"); addProperty("version_code", 25)
            addProperty("android_sdk", Build.VERSION.SDK_INT)
            addProperty("notification_permission", NotificationManagerCompat.from(app).areNotificationsEnabled())
        }
        try {
        var token: String? = null
        // Up to two attempts to confirm that the signed-in account and its token are stable.
        repeat(2) {
            // Once a token is accepted, this skips the remaining pass.
            if (token != null) return@repeat
            val candidate = session.accessToken ?: run { registerResult(accountId, "SIGN_IN_REQUIRED"); return }
            val me = identity.me()
            val currentAccount = r11AccountId(me)
            if (currentAccount != accountId || !telemetryConsented(accountId)) {
                registerResult(accountId, "SESSION_CHANGED"); return
            }
            if (session.accessToken == candidate) token = candidate
        }
        val authorizedToken = token ?: run { registerResult(accountId, "SESSION_CHANGED"); return }
        // Checked again just before sending, because the session or consent may have changed
        // during the identity calls.
        if (session.accessToken != authorizedToken || !telemetryConsented(accountId)) {
            registerResult(accountId, "SESSION_CHANGED"); return
        }
        // Sent directly rather than through authorized, so a 401 is not retried and is reported as
        // HTTP_401.
        val r = api.register("Bearer $authorizedToken", b)
        // A non-boolean "registered" value throws here and lands in the catch as
        // NETWORK_OR_RESPONSE_ERROR.
        if (r.isSuccessful && r.body()?.get("registered")?.asBoolean == true) {
            registerResult(accountId, "REGISTERED")
        } else {
            registerResult(accountId, "HTTP_${r.code()}")
        }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            registerResult(accountId, "NETWORK_OR_RESPONSE_ERROR")
        }
    }

    private fun registerResult(accountId: String?, state: String) {
        // Once consent is off, only CONSENT_OFF is published. A registration that finishes after a
        // revoke therefore cannot overwrite that state.
        if (state == "CONSENT_OFF" || telemetryConsented(accountId)) registration.value = R11Registration(accountId, state)
    }

    suspend fun ownStatus(incidentId: String): String? {
        // The id must parse as a UUID before it goes into a request. A status outside the five
        // listed values is returned as null.
        if (runCatching { UUID.fromString(incidentId) }.isFailure) return null
        return try {
            val r = authorized { t -> api.ownStatus(t, incidentId) }
            if (!r.isSuccessful) return null
            r.body()?.getAsJsonObject("incident")?.get("status")?.asString
                ?.takeIf { it in setOf("OPEN", "ACKNOWLEDGED", "RESPONDING", "RESOLVED", "FALSE_ALARM") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    fun hasUnconfirmed(accountId: String) = pending.get(accountId) != null
    fun discardUnconfirmed(accountId: String) = pending.clear(accountId)

    suspend fun submit(
        accountId: String, category: String, description: String,
        shareLocation: Boolean, cap: R11Capability,
    ): R11Receipt {
        val remoteCap = capabilities()
        // The server is asked again, and both it and the caller's capabilities must enable SOS and
        // agree on test mode.
        if (!cap.sosEnabled || !remoteCap.sosEnabled || remoteCap.testOnly != cap.testOnly) {
            throw R11SafetyException("SOS_NOT_ENABLED")
        }
        if (session.accessToken == null) throw R11SafetyException("SIGN_IN_REQUIRED")
        // These throw IllegalArgumentException, which activateAndSubmit does not map, so it
        // reaches the screen unchanged.
        require(category in setOf("MEDICAL", "THREAT", "ACCIDENT", "BREAKDOWN", "OTHER")); require(accountId.isNotBlank())
        // A stored report is resent as is, and the new category, description and location are
        // ignored. A new report is saved before sending so every retry keeps its client_event_id.
        val payload = pending.get(accountId) ?: JsonObject().also { p ->
            val loc = if (shareLocation) {
                // When no fix can be obtained, the report is sent without location fields.
                try { app.oneShotFix() } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            } else null
            p.addProperty("client_event_id", UUID.randomUUID().toString()); p.addProperty("category", category)
            // The test prefix is added before truncation, so a 400-character description keeps
            // only its first 350 characters, prefix included.
            p.addProperty("description", (if (remoteCap.testOnly) "[R11R15 TEST] ${description.trim()}" else description.trim()).take(350))
            loc?.let {
                p.addProperty("latitude", it.latitude); p.addProperty("longitude", it.longitude)
                if (it.hasAccuracy()) p.addProperty("accuracy_m", it.accuracy.toDouble().coerceIn(0.0,20000.0))
                p.addProperty("location_recorded_at", r11Utc(it.time))
            }
            pending.save(accountId, p)
        }
        // A pending report built under the other test mode is refused here and stays pending until
        // discarded.
        if ((payload["description"]?.asString?.trim()?.startsWith("[R11R15 TEST]") == true) != remoteCap.testOnly) {
            throw R11SafetyException("SOS_NOT_ENABLED")
        }
        val response = try {
            authorized { t -> api.submit(t, payload) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A transport failure leaves the report pending for a resend under the same id.
            throw R11SafetyException("RECEIPT_UNCONFIRMED_RETRY_SAME_ID")
        }
        // These refusals also leave the pending report stored.
        if (response.code() == 401 || response.code() == 403) throw R11SafetyException("NOT_AUTHORIZED")
        if (response.code() == 503 || response.code() == 404) throw R11SafetyException("SOS_NOT_ENABLED")
        val b = response.body()
        // Only a 202 with received true and a UUID incident_id counts as confirmed, and only then
        // is the pending report cleared.
        if (response.code() == 202 && b != null && b.get("received")?.asBoolean == true) {
            val id = b.get("incident_id")?.asString?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            if (id != null) {
                pending.clear(accountId)
                return R11Receipt(id, b.get("duplicate")?.asBoolean == true)
            }
        }
        // Any other outcome, for example a 200 or 500, keeps the report pending.
        throw R11SafetyException("RECEIPT_UNCONFIRMED_RETRY_SAME_ID")
    }

    /**
     * The screen's send. The report goes out only under the consent version the user was shown, and
     * each refusal becomes the R11FinalFailure the screen has a message for. Returns the incident id.
     */
    suspend fun activateAndSubmit(
        accountId: String, category: String, description: String,
        shareLocation: Boolean, consentVersion: String?,
    ): String {
        // Capabilities are fetched here and again inside submit, and both answers must allow the
        // send.
        val cap = capabilities()
        // capabilities() reads a lost session as everything off; for the screen it is a matter of signing in.
        if (session.accessToken == null) throw R11FinalFailure.SignInRequired
        // A null server consent version imposes no check. Otherwise the version shown to the user
        // must match it exactly.
        if (cap.consentVersion != null && cap.consentVersion != consentVersion) throw R11FinalFailure.ConsentRequired
        return try {
            submit(accountId, category, description, shareLocation, cap).incidentId
        } catch (e: R11SafetyException) {
            // RECEIPT_UNCONFIRMED_RETRY_SAME_ID and any other reason become UnknownActivation.
            throw when (e.reason) {
                "SIGN_IN_REQUIRED", "SESSION_EXPIRED", "NOT_AUTHORIZED" -> R11FinalFailure.SignInRequired
                "SOS_NOT_ENABLED" -> R11FinalFailure.RequestRejected
                else -> R11FinalFailure.UnknownActivation
            }
        }
    }

    /** Turns consent off and asks the server to drop this app instance's registration. */
    suspend fun revokeTelemetry(accountId: String) {
        // Consent is turned off locally first, and the revoke response is not inspected.
        setTelemetryConsent(accountId, false)
        try {
            authorized { t -> api.revoke(t, JsonObject().apply { addProperty("instance_id", instanceId()) }) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Consent is off on this device even when the server cannot be told.
        }
    }
}

/** The signed-in account's stable id, as users/me reports it; null when signed out. */
fun r11AccountId(identity: R9Identity?): String? =
    identity?.raw?.get("id")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

/** An epoch time in ISO-8601 UTC, e.g. 2024-01-01T10:00:00Z. */
private fun r11Utc(epochMillis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(epochMillis))

/** A fix worth sending: it has an accuracy and is at most two minutes old. */
private fun r11Fresh(location: Location): Boolean =
    location.hasAccuracy() && SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos in 0..120_000_000_000

/** Either location permission is enough. */
private fun Context.hasLocationPermission(): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

/**
 * The lint suppression rests on the permission check at the start of the body, which returns null
 * before the location client is used.
 */
@SuppressLint("MissingPermission")

private suspend fun Context.oneShotFix(): Location? {
    if (!hasLocationPermission()) return null
    // The last fix is accepted only if r11Fresh passes, meaning it has an accuracy and is between
    // 0 and 120 seconds old by elapsed-realtime nanoseconds.
    val client = LocationServices.getFusedLocationProviderClient(this)
    // The cached last location is used only if r11Fresh accepts it. Otherwise a high-accuracy
    // current fix is requested, and failures give null; a cancelled caller is still cancelled.
    return runCatching { client.lastLocation.await() }.getOrElse { if (it is CancellationException) throw it else null }?.takeIf { r11Fresh(it) }
        ?: runCatching {
            // The current fix must also pass r11Fresh, so a result without accuracy still gives
            // null.
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .await()?.takeIf { r11Fresh(it) }
        }.getOrElse { if (it is CancellationException) throw it else null }
}
