/*
 * Asks the capabilities endpoint whether mobility booking writes are open, and answers false on
 * any failure. Work runs on the IO dispatcher. The URL is checked before any connection is made,
 * and the response must be a 200 with a JSON content type. The result is true only when the
 * contract string matches and all three flags are true. Cancellation is rethrown, and the
 * connection is always disconnected in finally.
 */
package tech.callania.astrasuwayda.superapp

import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object MobilityCapabilitiesClient {
    suspend fun bookingEnabled(): Boolean = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        return@withContext try {
            val base = URL("https://mobility.example/")
            val endpoint = URL(base, "/api/v1/public/mobility/capabilities")
            // Only HTTPS on the default port of the base host is accepted.
            if (base.protocol != "https" || endpoint.protocol != "https" || endpoint.host != base.host ||
                (endpoint.port != -1 && endpoint.port != 443)
            ) return@withContext false

            connection = (endpoint.openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so a 3xx response ends with false at the status
                // check.
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = 6_000
                readTimeout = 8_000
                setRequestProperty("Accept", "application/json")
            }
            if (connection.responseCode != 200) return@withContext false
            val contentType = connection.contentType.orEmpty()
            if (!contentType.contains("json", ignoreCase = true)) return@withContext false
            // A null result from the bounded read ends with false.
            val body = connection.inputStream.use { it.readAstraBounded(8_000) } ?: return@withContext false
            // A body that is not a JSON object, or a field of the wrong type, throws, and the
            // generic catch turns that into false.
            val payload = JsonParser.parseString(body.toString(Charsets.UTF_8)).asJsonObject
            payload.get("contract")?.asString == "ASTRA_R91R87_PILOT_CAPABILITIES" &&
                payload.get("booking_enabled")?.asBoolean == true &&
                payload.get("pilot_enabled")?.asBoolean == true &&
                payload.get("booking_write_enabled")?.asBoolean == true
        } catch (exception: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being reported as false.
            throw exception
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }
}
