// Stand-in for the app's servers (catalog.example, api.example, superapp.example, mobility.example,
// service.example, app.example and the Photon geocoder): one HTTPS server on 127.0.0.1 that answers every
// path the app calls from in-memory state seeded from the files in seed/. Not the real back end.
package standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One request: its method, path, query, headers and JSON body, and the path's captured groups. */
class Call(private val exchange: HttpExchange, val groups: List<String>) {
    val method: String = exchange.requestMethod
    val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val bodyText: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    val body: JsonElement by lazy { if (bodyText.isBlank()) JsonNull.INSTANCE else JsonParser.parseString(bodyText) }
    val json: JsonObject get() = body as? JsonObject ?: JsonObject()

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The token of an `Authorization: Bearer …` header. */
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
}

/** What a route answers: a status and a body (a JsonElement, a Map or a List, turned into JSON; a ByteArray, such as an image, is sent as it is under its content type). */
class Reply(val status: Int, val body: Any?, val contentType: String = "application/json; charset=utf-8")

fun ok(body: Any?) = Reply(200, body)
fun error(status: Int, detail: String) = Reply(status, mapOf("detail" to detail))

/** A method and a path pattern with the handler that answers them. */
class Route(val method: String, val pattern: Regex, val handle: (Call) -> Reply)

object StandInServer {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val routes = mutableListOf<Route>()
    private var server: HttpsServer? = null

    /** Adds routes; each part of the stand-in registers its own in [register]. */
    fun route(method: String, pattern: String, handle: (Call) -> Reply) {
        routes += Route(method, Regex(pattern), handle)
    }

    /** Every part of the stand-in, each with its routes and its state. */
    private fun register() {
        CatalogRoutes.register()
        R9Routes.register()
        SafetyRoutes.register()
        MobilityRoutes.register()
    }

    /** Writes one line to the log file (system property standin.log) and to the console. */
    fun log(line: String) {
        println("[stand-in] $line")
        System.getProperty("standin.log")?.let { File(it).apply { parentFile?.mkdirs() }.appendText("$line\n") }
    }

    /**
     * Starts the server once per JVM (the flag is a system property, so the classes loaded again by a test
     * sandbox see it too). It listens where the hosts file sends the app's names (127.0.0.1 by default), on the
     * port standin.port, 443 by default.
     */
    @Synchronized
    fun start(port: Int = System.getProperty("standin.port", "443").toInt()) {
        if (System.getProperty("standin.started") != null) return
        register()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(StandInServer::class.java.getResourceAsStream("/tls/standin.p12"), "standin".toCharArray())
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "standin".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val address = runCatching { InetAddress.getByName("catalog.example") }.getOrElse { InetAddress.getLoopbackAddress() }
        server = HttpsServer.create(InetSocketAddress(address, port), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(8)
            createContext("/") { exchange -> exchange.use { serve(it) } }
            start()
        }
        System.setProperty("standin.started", port.toString())
        log("listening on ${address.hostAddress}:$port")
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val reply = try {
            val matches = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            val match = matches.firstOrNull { it.first.method == exchange.requestMethod }
            when {
                match != null -> match.first.handle(Call(exchange, match.second.groupValues.drop(1)))
                matches.isNotEmpty() -> error(405, "method not allowed")
                else -> error(404, "not found")
            }
        } catch (e: Exception) {
            log("error on ${exchange.requestMethod} $path: $e")
            error(500, "internal error")
        }
        log("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host")}$path -> ${reply.status}")
        val bytes = if (reply.status == 204) ByteArray(0) else reply.body as? ByteArray ?: gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}

/** Reads a seed file from seed/ on the class path. */
fun seed(name: String): JsonElement =
    JsonParser.parseString(StandInServer::class.java.getResource("/seed/$name")!!.readText())

fun main() {
    StandInServer.start()
}
