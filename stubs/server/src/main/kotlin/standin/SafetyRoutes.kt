// Stand-in for the app's server: the safety endpoints (capabilities, app-instance registration, SOS reports and
// their status). The settings come from seed/safety.json; each account's registered app instances and incidents
// are kept in its Account.profile, in memory. Not the real operations centre.
package standin

import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID

object SafetyRoutes {
    private val settings by lazy { seed("safety.json").asJsonObject }

    fun register() {
        StandInServer.route("GET", "/api/v1/safety/capabilities", ::capabilities)
        StandInServer.route("POST", "/api/v1/safety/devices/register", ::registerDevice)
        StandInServer.route("POST", "/api/v1/safety/devices/revoke", ::revokeDevice)
        StandInServer.route("POST", "/api/v1/safety/sos", ::submit)
        StandInServer.route("GET", "/api/v1/safety/sos/([^/]+)", ::status)
    }

    private fun flag(name: String) = settings[name].asBoolean

    /** The account's part of the profile named [key], made on first use. */
    private fun Account.part(key: String): JsonObject =
        profile.getAsJsonObject(key) ?: JsonObject().also { profile.add(key, it) }

    private fun isUuid(value: String?) = value != null && runCatching { UUID.fromString(value) }.isSuccess

    private fun capabilities(call: Call): Reply {
        Accounts.byBearer(call) ?: return error(401, "NOT_AUTHENTICATED")
        return ok(mapOf(
            "sos_enabled" to flag("sos_enabled"),
            "device_registry_enabled" to flag("device_registry_enabled"),
            "sos_test_only" to flag("sos_test_only"),
            "consent_version" to settings["consent_version"].asString,
        ))
    }

    /** Stores (or refreshes) the caller's app instance; the first registration time is kept. */
    private fun registerDevice(call: Call): Reply {
        val account = Accounts.byBearer(call) ?: return error(401, "NOT_AUTHENTICATED")
        if (!flag("device_registry_enabled")) return error(503, "REGISTRY_UNAVAILABLE")
        val body = call.json
        val instanceId = body["instance_id"]?.asString
        if (!isUuid(instanceId) || body["package_name"]?.asString.isNullOrBlank() || body["consent_revision"]?.asString.isNullOrBlank()) {
            return error(422, "INVALID_REQUEST")
        }
        val now = Instant.now().toString()
        val device = synchronized(account.profile) {
            val devices = account.part("safety_devices")
            val first = devices.getAsJsonObject(instanceId)?.get("registered_at")?.asString ?: now
            body.deepCopy().apply { addProperty("registered_at", first); addProperty("last_seen_at", now) }
                .also { devices.add(instanceId, it) }
        }
        return ok(mapOf("registered" to true, "instance_id" to instanceId,
            "registered_at" to device["registered_at"].asString, "last_seen_at" to now))
    }

    private fun revokeDevice(call: Call): Reply {
        val account = Accounts.byBearer(call) ?: return error(401, "NOT_AUTHENTICATED")
        val instanceId = call.json["instance_id"]?.asString
        if (!isUuid(instanceId)) return error(422, "INVALID_REQUEST")
        val removed = synchronized(account.profile) { account.part("safety_devices").remove(instanceId) }
        return ok(mapOf("revoked" to (removed != null), "instance_id" to instanceId))
    }

    /** Opens an incident; a client_event_id the account has already sent gets the same incident as a duplicate. */
    private fun submit(call: Call): Reply {
        val account = Accounts.byBearer(call) ?: return error(401, "NOT_AUTHENTICATED")
        if (!flag("sos_enabled")) return error(503, "SOS_NOT_ENABLED")
        val body = call.json
        val eventId = body["client_event_id"]?.asString
        val description = body["description"]?.takeIf { it.isJsonPrimitive }?.asString
        if (!isUuid(eventId) || body["category"]?.asString !in settings.getAsJsonArray("categories").map { it.asString } ||
            description == null || description.length > settings["description_max"].asInt
        ) return error(422, "INVALID_REQUEST")
        val (incidentId, duplicate) = synchronized(account.profile) {
            val incidents = account.part("safety_incidents")
            incidents.entrySet().firstOrNull { it.value.asJsonObject["client_event_id"].asString == eventId }?.let { return@synchronized it.key to true }
            val id = UUID.randomUUID().toString()
            incidents.add(id, body.deepCopy().apply { addProperty("created_at", Instant.now().toString()); addProperty("reads", 0) })
            StandInServer.log("SOS incident $id (${body["category"].asString}) from ${account.email}")
            id to false
        }
        return Reply(202, mapOf("received" to true, "incident_id" to incidentId, "duplicate" to duplicate))
    }

    /** The caller's own incident; each read moves it one step along status_sequence until the last. */
    private fun status(call: Call): Reply {
        val account = Accounts.byBearer(call) ?: return error(401, "NOT_AUTHENTICATED")
        val id = call.groups[0]
        val incident = synchronized(account.profile) {
            account.part("safety_incidents").getAsJsonObject(id)?.also { it.addProperty("reads", it["reads"].asInt + 1) }?.deepCopy()
        } ?: return error(404, "INCIDENT_NOT_FOUND")
        val sequence = settings.getAsJsonArray("status_sequence")
        val status = sequence[minOf(incident["reads"].asInt - 1, sequence.size() - 1)].asString
        return ok(mapOf("incident" to mapOf("id" to id, "status" to status,
            "category" to incident["category"].asString, "created_at" to incident["created_at"].asString)))
    }
}
