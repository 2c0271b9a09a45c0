package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonObject

/** Tolerant typed accessors: null when the key is absent or holds another kind of value. */
private fun JsonObject.long(k: String): Long? =
    runCatching { get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong }.getOrNull()
/**
 * Only a JSON number passes the filter, so a quoted "5" gives null. Any exception from the Int
 * conversion also gives null rather than escaping.
 */
private fun JsonObject.int(k: String): Int? =
    runCatching { get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt }.getOrNull()
/**
 * An integer such as 3 reads as 3.0.
 */
private fun JsonObject.double(k: String): Double? =
    runCatching { get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble }.getOrNull()
/**
 * Only a JSON string passes, so a bare 12 or true gives null rather than text.
 */
private fun JsonObject.string(k: String): String? =
    runCatching { get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString }.getOrNull()
