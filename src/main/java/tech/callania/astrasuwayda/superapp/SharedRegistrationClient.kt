/*
 * Registers an account by fetching the server's OpenAPI document, letting
 * RegistrationContractPolicy derive a path and payload from it, and posting that payload there.
 * The document must load and yield a contract before any credentials are sent. Discovery, status
 * and network failures come back as RegistrationOutcome values rather than exceptions.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SharedRegistrationClient {
    /**
     * trimEnd drops the trailing slash, so "$base/openapi.json" gets a single slash before the
     * path.
     */
    private val base = "https://service.example/".trimEnd('/')

    suspend fun register(name: String, email: String, password: String): RegistrationOutcome = withContext(Dispatchers.IO) {
        // If discovery throws, including the errors raised by readPublicOpenApi, or gives null,
        // the call returns Unavailable before the credentials are sent anywhere.
        val contract = try { RegistrationContractPolicy.discover(readPublicOpenApi()) } catch (_: Exception) { null }
            ?: return@withContext RegistrationOutcome.Unavailable("REGISTRATION_CONTRACT_NOT_VERIFIED")
        try {
            val connection = (URL(base + contract.path).openConnection() as HttpURLConnection).apply {
                // Posts to the discovered contract path only; redirects are not followed.
                connectTimeout = 9_000; readTimeout = 15_000; requestMethod = "POST"; instanceFollowRedirects = false
                doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8"); setRequestProperty("Accept", "application/json")
            }
            connection.outputStream.use { it.write(RegistrationContractPolicy.payload(contract, name, email, password).toString().toByteArray()) }
            try {
                // Reading responseCode waits for the reply; if it throws, the outer catch returns
                // NETWORK_UNAVAILABLE.
                when (val code = connection.responseCode) {
                    404, 405, 503 -> RegistrationOutcome.Unavailable("REGISTRATION_NOT_ACTIVE")
                    200, 201, 202 -> {
                        // readText reads the whole body, then take keeps at most 16,384 characters
                        // for parsing.
                        val body = connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(16 * 1024) }
                        val json = runCatching { JsonParser.parseString(body.orEmpty()).asJsonObject }.getOrNull()
                        // Only a primitive success whose string form is "false" rejects, so JSON
                        // false and "false" both do; a missing field or unparseable body counts as
                        // Created.
                        if (json?.get("success")?.takeIf { it.isJsonPrimitive }?.asString == "false") RegistrationOutcome.Rejected(code) else RegistrationOutcome.Created
                    }
                    else -> RegistrationOutcome.Rejected(code)
                }
            } finally { connection.disconnect() }
        } catch (_: Exception) { RegistrationOutcome.Unavailable("NETWORK_UNAVAILABLE") }
    }

    private fun readPublicOpenApi(): String {
        val connection = (URL("$base/openapi.json").openConnection() as HttpURLConnection).apply { connectTimeout = 8_000; readTimeout = 9_000; instanceFollowRedirects = false; setRequestProperty("Accept", "application/json") }
        try {
            if (connection.responseCode != 200 || connection.contentType.orEmpty().contains("json", true).not()) error("OPENAPI_UNAVAILABLE")
            // The size is checked before each read, so the buffer can pass the limit by one chunk:
            // full 16,384-byte reads stop at 2,015,232 bytes, which the next check rejects.
            val raw = connection.inputStream.use { input -> val out = ByteArrayOutputStream(); val b = ByteArray(16 * 1024); while (out.size() <= 2_000_000) { val n = input.read(b); if (n < 0) break; out.write(b, 0, n) }; out.toByteArray() }
            if (raw.size > 2_000_000) error("OPENAPI_TOO_LARGE")
            return String(raw, Charsets.UTF_8).also { if (!JsonParser.parseString(it).isJsonObject) error("OPENAPI_INVALID") }
        } finally { connection.disconnect() }
    }
}
