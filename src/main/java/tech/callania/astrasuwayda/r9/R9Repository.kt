package tech.callania.astrasuwayda.r9

import com.google.gson.JsonObject
import retrofit2.Response

/**
 * Returns the first key holding a non-blank primitive. Arrays, objects, JSON null and conversion
 * failures are skipped instead of thrown.
 */
internal fun JsonObject.stringAny(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } }.getOrNull() }

internal fun JsonObject.r14DisplayName(): String? {
    stringAny("display_name_ar", "displayNameAr", "name_ar", "nameAr", "organization_name_ar", "provider_name_ar", "name", "title_ar", "label_ar", "title")
        ?.takeIf { it.isNotBlank() }
        ?.let { return it }

    // If no named key matches, the "display" field is tried, either as a plain string or as a
    // nested object.
    val display = get("display") ?: return null
    return when {
        display.isJsonPrimitive && display.asJsonPrimitive.isString -> display.asString.trim().takeIf { it.isNotBlank() }
        display.isJsonObject -> display.asJsonObject.stringAny("name_ar", "display_name_ar", "name", "title_ar")
        else -> null
    }
}

/**
 * A numeric string also converts. A non-numeric value fails quietly and the next key is tried.
 */
internal fun JsonObject.doubleAny(vararg keys: String): Double? =
    keys.firstNotNullOfOrNull { key -> runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asDouble }.getOrNull() }

internal fun JsonObject.intAny(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { key -> runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asInt }.getOrNull() }

internal fun JsonObject.boolAny(vararg keys: String): Boolean? =
    keys.firstNotNullOfOrNull { key -> runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean }.getOrNull() }

/**
 * A non-2xx response throws with the HTTP code in the message. A 2xx with no body throws with the
 * bare message.
 */
internal fun <T> Response<T>.requireBody(message: String): T {
    if (!isSuccessful) throw R9HttpException(code(), "$message (HTTP ${code()})")
    return body() ?: throw R9HttpException(code(), message)
}
