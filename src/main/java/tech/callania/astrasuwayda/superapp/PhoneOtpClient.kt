/*
 * Sends phone one-time-code requests and verifications as JSON POSTs, and turns each HTTP reply
 * into a PhoneOtpOutcome. request checks the number and name locally first, then posts. verify
 * then takes the challenge id that a Sent result returned. Both calls run on the IO dispatcher.
 * Both route through post, which limits the target to two fixed https paths on the base host and
 * returns the status code with a parsed JSON object or null. Any exception thrown inside,
 * including a failed require in post, is caught and reported as an Error message.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Requests and verifies one-time phone codes sent over WhatsApp by the
 * backend. Every failure is reported as [PhoneOtpOutcome.Error].
 *
 * `request()` only returns `Sent` when the server response confirms
 * channel == "whatsapp".
 */
object PhoneOtpClient {
    /**
     * The trailing slash is trimmed so that base plus a path starting with '/' joins with exactly
     * one slash.
     */
    private val base = "https://superapp.example/".trimEnd('/')
    private const val requestPath = "/api/v1/auth/phone-otp/request"
    private const val verifyPath = "/api/v1/auth/phone-otp/verify"
    /** Only these two fixed paths may be POSTed, over https to the base host. */
    private fun post(path: String, payload: JsonObject): Pair<Int, JsonObject?> {
        require(path == requestPath || path == verifyPath)
        val url = java.net.URL(base + path)
        // A failed require throws IllegalArgumentException, which the callers' catch blocks turn
        // into an Error.
        require(url.protocol == "https" && url.host == java.net.URL(base).host)
        val c = (url.openConnection() as HttpURLConnection)
        // With redirects off, a 3xx reply comes back as its own status code and falls into the
        // callers' non-success branches.
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"
        c.connectTimeout = 8_000
        c.readTimeout = 12_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Cache-Control", "no-store")
        return try {
            c.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // errorStream can be null, which leaves body null. The read is capped at 32 * 1024 =
            // 32768 bytes.
            val body = (if (code in 200..299) c.inputStream else c.errorStream)?.use { readAstraBounded(it, 32 * 1024) }
            // A malformed body or a non-object body yields null, but the status code is still
            // returned.
            code to body?.let { runCatching { JsonParser.parseString(String(it, Charsets.UTF_8)).asJsonObject }.getOrNull() }
        } finally {
            // The connection is released in finally, even when writing or reading throws.
            c.disconnect()
        }
    }

    /** Delegates to the server-side WhatsApp capability check. */
    suspend fun available(): Boolean = WhatsAppPhoneCapability.isVerifiedOnServer()

    suspend fun request(phone: String, fullName: String?, register: Boolean): PhoneOtpOutcome =
        withContext(Dispatchers.IO) {
            val normalized = PhoneIdentityPolicy.normalizeSyrianNumber(phone)
                ?: return@withContext PhoneOtpOutcome.Error("رقم الهاتف غير صحيح")
            // For registration, a null or blank name counts as length 0 and fails. A name of "A"
            // (length 1) fails too.
            if (register && (fullName?.trim()?.length ?: 0) < 2) {
                return@withContext PhoneOtpOutcome.Error("أدخل الاسم الكامل")
            }
            val jsonPayload = JsonObject().apply {
                addProperty("phone", normalized)
                addProperty("purpose", if (register) "register" else "login")
                addProperty("channel", "whatsapp")
                if (register) addProperty("full_name", fullName?.trim())
            }
            try {
                val (code, body) = post(requestPath, jsonPayload)
                when {
                    // The specific statuses are matched before the general non-2xx branch, so 404,
                    // 503 and 429 get their own messages.
                    code == 404 || code == 503 ->
                        PhoneOtpOutcome.Error("خدمة التحقق عبر واتساب غير متاحة على الخادم حالياً")
                    code == 429 -> PhoneOtpOutcome.Error("يرجى الانتظار قبل طلب رمز جديد")
                    // Only 200, 201 and 202 go on to body parsing.
                    code !in 200..202 -> PhoneOtpOutcome.Error("تعذّر إرسال الرمز (HTTP $code)")
                    else -> {
                        val challenge = body?.get("challenge_id")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                        val channel = body?.get("channel")?.takeIf { it.isJsonPrimitive }?.asString
                        // Only a response that confirms the WhatsApp channel counts as sent.
                        if (challenge.isBlank() || channel != "whatsapp") {
                            PhoneOtpOutcome.Error("رد الخادم لا يثبت إرسال رمز واتساب")
                        } else {
                            // A missing expires_in gives 300, and a non-numeric one throws inside
                            // runCatching, which also gives 300. coerceIn then clamps the value,
                            // for example 5 → 30 and 3600 → 900.
                            val expiry = runCatching { body?.get("expires_in")?.asInt ?: 300 }.getOrDefault(300)
                            PhoneOtpOutcome.Sent(challenge, expiry.coerceIn(30, 900))
                        }
                    }
                }
            } catch (e: Exception) {
                PhoneOtpOutcome.Error("تعذّر الاتصال بخدمة التحقق")
            }
        }

    suspend fun verify(challengeId: String, code: String): PhoneOtpOutcome =
        withContext(Dispatchers.IO) {
            // The code must be 4 to 8 ASCII digits, so "12345" passes and "12a4" fails without any
            // network call.
            if (challengeId.isBlank() || !Regex("^[0-9]{4,8}$").matches(code)) {
                return@withContext PhoneOtpOutcome.Error("أدخل رمز التأكيد الصحيح")
            }
            val jsonPayload = JsonObject().apply {
                addProperty("challenge_id", challengeId)
                addProperty("code", code)
            }
            try {
                // The status is named code_ because the code parameter is already in scope.
                val (code_, body) = post(verifyPath, jsonPayload)
                if (code_ !in 200..201) return@withContext PhoneOtpOutcome.Error("رمز غير صحيح أو منتهي الصلاحية (HTTP $code_)")
                val access = body?.get("access_token")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                // The refresh token is optional and may be null in Verified.
                val refresh = body?.get("refresh_token")?.takeIf { it.isJsonPrimitive }?.asString
                if (access.isBlank()) return@withContext PhoneOtpOutcome.Error("لم يصدر الخادم جلسة دخول صالحة")
                PhoneOtpOutcome.Verified(access, refresh)
            } catch (e: Exception) {
                PhoneOtpOutcome.Error("تعذّر التحقق من الرمز")
            }
        }
}
