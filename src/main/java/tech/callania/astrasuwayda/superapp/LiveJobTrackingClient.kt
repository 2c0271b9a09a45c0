/*
 * Fetches a job's live tracking record over HTTPS using the stored session token, and turns the
 * JSON reply into a TrackedJob or into a TrackingReadResult outcome. fetch checks the id, builds
 * and checks the URL, reads a size-bounded body, parses it as a JSON object and hands it to parse.
 * parse takes the operator point only from top-level fields. The nested location objects only
 * decide whether a reply counts as a job.
 */
package tech.callania.astrasuwayda.superapp

import android.content.Context

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tech.callania.astrasuwayda.AstraSuwaydaApp

object LiveJobTrackingClient {
 /**
  * Ids are 1 to 80 ASCII letters, digits or hyphens, so "job-42" passes while "a/b" and "" fail.
  */
 private val idPattern = Regex("^[A-Za-z0-9-]{1,80}$")
 fun safeJobId(jobId:String) = idPattern.matches(jobId)

 // A location object may sit at the top level or inside a nested "tracking" object.
 internal fun parse(json: JsonObject): TrackedJob? {
  // The content of these objects is never read; they only keep a reply that has no status from
  // being rejected.
  val nested = listOf("operator_location","driver_location","courier_location","latest_location").firstNotNullOfOrNull { key -> json.get(key)?.takeIf { it.isJsonObject }?.asJsonObject }
  val tracking = json.get("tracking")?.takeIf { it.isJsonObject }?.asJsonObject
  val trackingLocation = tracking?.let { trackingObject -> listOf("operator_location","driver_location","courier_location","latest_location").firstNotNullOfOrNull { key -> trackingObject.get(key)?.takeIf { it.isJsonObject }?.asJsonObject } }
  val locationFresh = json.get("location_fresh")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean == true
  // operator_id must be a JSON number whose text parses as a Long above zero, so 12 counts while
  // 0, -3, 1.5 or the string "12" do not.
  val operatorAssigned = json.get("operator_id")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asString?.toLongOrNull()?.let { it > 0 } == true
  // Top-level latitude and longitude are read only when location_fresh is true and an operator is
  // assigned; otherwise no operator position is reported.
  val freshOperatorSource = if (locationFresh && operatorAssigned) json else null
  val lat = freshOperatorSource?.parseNumeric("latitude")
  val lng = freshOperatorSource?.parseNumeric("longitude")
  val point = if (lat != null && lng != null) GeoPoint(lat,lng).takeIf{it.valid} else null
  val heartbeat = json.parseOptionalText("last_heartbeat_at")
  val jobStatus = json.parseOptionalText("status") ?: json.parseOptionalText("state")
  // A reply with no status or state string and no location object is not treated as a job, and
  // fetch turns that into Unavailable.
  if (jobStatus == null && nested == null && trackingLocation == null) return null
  // public_name is dropped unless an operator is assigned.
  return TrackedJob(jobStatus, point?.let { LastKnownOperatorPosition(it, heartbeat) }, json.parseEndpoint("pickup"), json.parseEndpoint("destination"), json.parseOptionalText("public_name")?.takeIf { operatorAssigned }, operatorAssigned)
 }

 /**
  * The first listed name whose value is a finite JSON number wins; strings and non-finite values
  * are skipped.
  */
 private fun JsonObject.parseNumeric(vararg names:String):Double? = names.firstNotNullOfOrNull { n -> this.get(n)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.let { runCatching { it.asDouble }.getOrNull() }?.takeIf { v -> v.isFinite() } }
 /**
  * Strings longer than 100 characters are cut to their first 100.
  */
 private fun JsonObject.parseOptionalText(name:String):String? = this.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.take(100)
 /**
  * An endpoint needs both prefixed fields, for example pickup_latitude and pickup_longitude, and
  * is kept only when GeoPoint reports it valid.
  */
 private fun JsonObject.parseEndpoint(prefix:String):GeoPoint? { val lat = parseNumeric("${prefix}_latitude"); val lng = parseNumeric("${prefix}_longitude"); return if (lat != null && lng != null) GeoPoint(lat,lng).takeIf{it.valid} else null }

 suspend fun fetch(context: Context, jobId: String): TrackingReadResult = withContext(Dispatchers.IO) {
  if (!safeJobId(jobId)) return@withContext TrackingReadResult.Unavailable
  // A missing or blank token returns SignInRequired before any network call.
  val token = (context.applicationContext as AstraSuwaydaApp).container.sessionStore.accessToken?.takeIf { it.isNotBlank() } ?: return@withContext TrackingReadResult.SignInRequired
  val base = "https://api.example/".trimEnd('/')
  val encodedPath = "/api/v1/mobility-workspace/jobs/${URLEncoder.encode(jobId, "UTF-8")}/tracking"
  try {
   val url = URL(base + encodedPath); val baseHost = URL(base).host
   // The built URL must still use https and the host of base.
   if (url.protocol != "https" || url.host != baseHost) return@withContext TrackingReadResult.Unavailable
   // Redirects are not followed, so a 3xx reply falls to the else branch and becomes Unavailable.
   val connection = (url.openConnection() as HttpURLConnection).apply { requestMethod="GET"; instanceFollowRedirects=false; connectTimeout=8_000; readTimeout=10_000; setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Accept", "application/json"); setRequestProperty("Cache-Control", "no-store") }
   try {
    when (connection.responseCode) {
     HttpURLConnection.HTTP_OK -> {
      if (((connection.contentType ?: "").contains("json", true)).not()) return@withContext TrackingReadResult.Unavailable
      // A null from the bounded read, capped at 100,000, ends as Unavailable.
      val payload = connection.inputStream.use { it.readAstraBounded(100_000) } ?: return@withContext TrackingReadResult.Unavailable
      val json = runCatching { JsonParser.parseString(payload.toString(Charsets.UTF_8)) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: return@withContext TrackingReadResult.Unavailable
      val job = parse(json) ?: return@withContext TrackingReadResult.Unavailable
      TrackingReadResult.Data(job)
     }
     HttpURLConnection.HTTP_UNAUTHORIZED -> TrackingReadResult.SignInRequired
     HttpURLConnection.HTTP_FORBIDDEN -> TrackingReadResult.AccessDenied
     else -> TrackingReadResult.Unavailable
    }
   } finally { connection.disconnect() }
  } catch (_: Exception) { TrackingReadResult.NetworkError }
 }
}
