/*
 * Fetches the server's OpenAPI document on the IO dispatcher and returns true only when the
 * phone-OTP request and verify POST operations both name whatsapp as their OTP channel and accept
 * application/json bodies. Any failed step yields false instead of throwing, including a bad
 * status, content type, size, parse or missing member, and a created connection is disconnected in
 * finally.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks whether the server's OpenAPI contract exposes the WhatsApp phone-OTP
 * capability: POST request/verify routes whose operations carry the
 * `x-callania-otp-channel` extension set to "whatsapp" and accept JSON bodies.
 */
object WhatsAppPhoneCapability {

    suspend fun isVerifiedOnServer(): Boolean = withContext(Dispatchers.IO) {
        val base = "https://superapp.example/".trimEnd('/')
        val conn = try {
            (URL("$base/openapi.json").openConnection() as HttpURLConnection)
        } catch (_: Exception) { return@withContext false }
        conn.connectTimeout = 6_000
        conn.readTimeout = 9_000
        // With redirects off, a 3xx reply fails the HTTP_OK check below and returns false.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Accept", "application/json")
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext false
            val type = conn.contentType ?: ""
            if (!type.contains("json", ignoreCase = true)) return@withContext false
            // A null result from the 2,000,000-byte bounded read makes the check return false.
            val body = conn.inputStream.use { it.readAstraBounded(2_000_000) } ?: return@withContext false
            val root = JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
            // Gson's getAsJsonObject throws when a member is not an object, and the catch below
            // turns that into false.
            val paths = root.getAsJsonObject("paths") ?: return@withContext false

            val reqPost = paths.getAsJsonObject("/api/v1/auth/phone-otp/request")?.getAsJsonObject("post")
                ?: return@withContext false
            val verPost = paths.getAsJsonObject("/api/v1/auth/phone-otp/verify")?.getAsJsonObject("post")
                ?: return@withContext false

            // A missing or non-primitive extension gives null, which never equals "whatsapp".
            fun otpChannel(op: com.google.gson.JsonObject) =
                op.get("x-callania-otp-channel")?.takeIf { it.isJsonPrimitive }?.asString

            val requestChannel = otpChannel(reqPost)
            val verifyChannel = otpChannel(verPost)
            if (requestChannel != "whatsapp" || verifyChannel != "whatsapp") return@withContext false
            val reqBody = reqPost.getAsJsonObject("requestBody")?.getAsJsonObject("content")
            val verBody = verPost.getAsJsonObject("requestBody")?.getAsJsonObject("content")
            // Both operations must list application/json under requestBody.content.
            reqBody != null && reqBody.has("application/json") && verBody != null && verBody.has("application/json")
        } catch (_: Exception) { false }
        finally { conn.disconnect() }
    }
}
