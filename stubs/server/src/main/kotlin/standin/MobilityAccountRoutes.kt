// Stand-in for the app's server, the account side of mobility: an account's operator (mobility) status, the
// WhatsApp phone codes (issued here and written to the log instead of sent), the open registration and the
// OpenAPI contract documents that the app reads before using them (seed/mobility/openapi.json, one per host).
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

object MobilityAccountRoutes {
    private val contracts = seed("mobility/openapi.json").asJsonObject

    private class Challenge(val id: String, val phone: String, val register: Boolean, val fullName: String, val code: String) {
        val issuedAt = System.currentTimeMillis()
        var attempts = 0
    }

    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val phonePattern = Regex("^\\+9639[0-9]{8}$")
    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    fun register() {
        StandInServer.route("GET", "/api/v1/account/mobility-status", ::mobilityStatus)
        StandInServer.route("GET", "/openapi.json", ::contract)
        StandInServer.route("POST", "/api/v1/auth/phone-otp/request", ::requestCode)
        StandInServer.route("POST", "/api/v1/auth/phone-otp/verify", ::verifyCode)
        StandInServer.route("POST", "/api/v1/auth/signup", ::signup)
    }

    private fun JsonObject.text(name: String) = (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.asString?.trim().orEmpty()

    /** The caller's operator records (profile operator_ids) with the pilot's switches. */
    private fun mobilityStatus(call: Call): Reply {
        val account = Accounts.byBearer(call) ?: return error(401, "SESSION_EXPIRED")
        val items = synchronized(MobilityState) { MobilityState.operatorsOf(account) }.map { op ->
            mapOf(
                "id" to op.id, "capability" to op.capability, "public_name" to op.publicName, "fleet_state" to op.fleetState,
                "legacy_state" to op.legacyState, "service_zone" to op.zone, "vehicle_id" to op.vehicle?.id, "make" to op.vehicle?.make,
                "model" to op.vehicle?.model, "tier" to op.vehicle?.tier, "vehicle_state" to op.vehicle?.state,
            )
        }
        return ok(mapOf(
            "items" to items,
            "dispatch_enabled" to MobilityState.flag("dispatch_enabled"),
            "booking_write_enabled" to MobilityState.flag("booking_write_enabled"),
        ))
    }

    /** The contract document of the host asked (phone codes on superapp.example, registration on service.example). */
    private fun contract(call: Call): Reply = contracts.get(call.host)?.let(::ok) ?: error(404, "NO_CONTRACT")

    private fun accountByPhone(phone: String) = Accounts.all().firstOrNull { it.profile.get("phone")?.asString == phone }

    private fun requestCode(call: Call): Reply {
        val body = call.json
        val phone = body.text("phone")
        val register = body.text("purpose") == "register"
        if (body.text("channel") != "whatsapp") return error(422, "CHANNEL_NOT_SUPPORTED")
        if (!phonePattern.matches(phone) || body.text("purpose") !in setOf("register", "login")) return error(422, "INVALID_PHONE_REQUEST")
        val known = accountByPhone(phone)
        if (register && known != null) return error(409, "PHONE_ALREADY_REGISTERED")
        if (register && body.text("full_name").length < 2) return error(422, "FULL_NAME_REQUIRED")
        if (!register && known == null) return error(422, "PHONE_NOT_REGISTERED")
        if (challenges.values.any { it.phone == phone && System.currentTimeMillis() - it.issuedAt < 30_000 }) return error(429, "WAIT_BEFORE_NEW_CODE")
        val challenge = Challenge(UUID.randomUUID().toString(), phone, register, body.text("full_name"), Random.nextInt(0, 1_000_000).toString().padStart(6, '0'))
        challenges.values.removeIf { it.phone == phone }
        challenges[challenge.id] = challenge
        StandInServer.log("phone code for $phone: ${challenge.code}")
        return ok(mapOf("challenge_id" to challenge.id, "channel" to "whatsapp", "expires_in" to 300))
    }

    /** A right code within five minutes signs in (creating the account on registration); five wrong ones end the challenge. */
    private fun verifyCode(call: Call): Reply {
        val body = call.json
        val challenge = challenges[body.text("challenge_id")]?.takeIf { System.currentTimeMillis() - it.issuedAt <= 300_000 }
            ?: return error(400, "OTP_EXPIRED")
        if (challenge.code != body.text("code")) {
            if (++challenge.attempts >= 5) challenges.remove(challenge.id)
            return error(400, "OTP_INVALID")
        }
        challenges.remove(challenge.id)
        val account = if (challenge.register) {
            val created = Accounts.find(phoneEmail(challenge.phone))
                ?: Accounts.register(phoneEmail(challenge.phone), challenge.fullName, UUID.randomUUID().toString())!!
            created.apply { emailVerified = true; pendingCode = null; profile.addProperty("phone", challenge.phone) }
        } else accountByPhone(challenge.phone) ?: return error(400, "OTP_INVALID")
        val (access, refresh) = Accounts.issueTokens(account)
        return ok(mapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer"))
    }

    /** An account made by phone has no e-mail; it is filed under one derived from the number. */
    private fun phoneEmail(phone: String) = "${phone.removePrefix("+")}@phone.superapp.example"

    /** Registration by the contract on service.example: the account waits for its e-mail code (in the log). */
    private fun signup(call: Call): Reply {
        val body = call.json
        val email = body.text("email").lowercase()
        val password = (body.get("password") as? JsonPrimitive)?.asString.orEmpty()
        val confirm = (body.get("confirm_password") as? JsonPrimitive)?.asString ?: password
        if (!emailPattern.matches(email) || body.text("full_name").length < 2 || password.length !in 8..128 || confirm != password) {
            return error(422, "INVALID_REGISTRATION")
        }
        val account = Accounts.register(email, body.text("full_name"), password) ?: return error(409, "EMAIL_ALREADY_REGISTERED")
        return Reply(201, mapOf("success" to true, "id" to account.id, "email" to account.email, "verification" to "EMAIL_CODE_SENT"))
    }
}
