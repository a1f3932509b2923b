// Stand-in for the events backend (https://api.eventos.example), which can't be had here: a small
// HTTP server on 127.0.0.1 that knows the visitor tokens it was started with and answers
// POST /api/notificaciones/entrada-recinto as the app expects.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneId

class BackendServer(private val visitorTokens: Set<String>) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Each visitor's days with an entry, as "token/date". */
    private val entryDays = mutableSetOf<String>()

    @Volatile
    var requests = 0
        private set

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/notificaciones/entrada-recinto") { exchange ->
            requests++
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            when {
                exchange.requestMethod != "POST" || body.optString("evento") != "entrada_recinto" ->
                    reply(exchange, 400, false, "Petición no válida")
                token !in visitorTokens -> reply(exchange, 401, false, "Token no válido")
                else -> {
                    val day = Instant.ofEpochMilli(body.getLong("timestamp")).atZone(ZoneId.of("Europe/Madrid")).toLocalDate()
                    if (entryDays.add("$token/$day")) reply(exchange, 200, true, "Notificación enviada")
                    else reply(exchange, 200, true, "Entrada ya registrada hoy")
                }
            }
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, ok: Boolean, msg: String) {
        val bytes = JSONObject().put("ok", ok).put("msg", msg).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
