/*
 * Turns an operator-status JSON object into an OperatorAccountLookup.Loaded. The two extension
 * helpers return null for a field that is missing or of the wrong JSON type. parse needs an
 * "items" array and throws without one. It drops any item that is not an object, has no numeric
 * id, or has a capability other than TAXI or DELIVERY, and gives defaults for the remaining
 * fields.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object OperatorStatusParser {
    private fun JsonObject.string(name: String): String? =
        (get(name) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString?.trim()?.take(160)

    private fun JsonObject.number(name: String): Long? {
        val value = get(name) as? JsonPrimitive ?: return null
        if (!value.isNumber) return null
        // If the conversion to Long throws, the field is read as null.
        return runCatching { value.asLong }.getOrNull()
    }

    fun parse(input: JsonObject): OperatorAccountLookup.Loaded {
        // A missing or non-array "items" raises
        // IllegalArgumentException("MISSING_OPERATOR_ITEMS").
        val items = input["items"]
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?: throw IllegalArgumentException("MISSING_OPERATOR_ITEMS")
        // dispatchEnabled falls back to false, but bookingWriteEnabled stays null when absent or
        // not a boolean.
        return OperatorAccountLookup.Loaded(
            records = items.mapNotNull { element ->
                val item = element as? JsonObject ?: return@mapNotNull null
                val capability = item.string("capability")?.uppercase()
                val id = item.number("id") ?: return@mapNotNull null
                // The check ignores case because of the uppercase step, so "taxi" passes; a
                // missing capability fails it.
                if (capability !in setOf("TAXI", "DELIVERY")) return@mapNotNull null
                // capability is non-null here because null fails the set check. Make and model are
                // joined with a space, and the label is null if both are absent.
                OperatorAccountRecord(
                    operatorId = id,
                    capability = capability!!,
                    publicName = item.string("public_name")?.takeIf(String::isNotBlank) ?: "المشغل رقم $id",
                    fleetState = item.string("fleet_state")?.uppercase() ?: "UNKNOWN",
                    pilotState = item.string("legacy_state")?.uppercase() ?: "UNKNOWN",
                    serviceZone = item.string("service_zone"),
                    vehicleId = item.number("vehicle_id"),
                    vehicleLabel = listOfNotNull(item.string("make"), item.string("model"))
                        .joinToString(" ").takeIf(String::isNotBlank),
                    vehicleTier = item.string("tier"),
                    vehicleState = item.string("vehicle_state"),
                )
            },
            dispatchEnabled = input["dispatch_enabled"]?.let { value ->
                (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isBoolean)?.asBoolean
            } ?: false,
            bookingWriteEnabled = input["booking_write_enabled"]?.let { value ->
                (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isBoolean)?.asBoolean
            },
        )
    }
}
