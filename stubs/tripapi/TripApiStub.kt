// Stand-in for the trip API server: keeps each trip's lock state and logs each request with its answer.
package tripapi

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

class TripApiStub(codes: Collection<String>) {

    val trips = ConcurrentHashMap(codes.associateWith { "unknown" })
    val requests = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/api/public/trip/code/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val code = Regex("^/api/public/trip/code/([^/]+)/command$").find(path)?.groupValues?.get(1)
            val command = Regex("\"command\"\\s*:\\s*\"(\\w+)\"").find(body)?.groupValues?.get(1)
            val status = when {
                exchange.requestMethod != "POST" || code == null || !trips.containsKey(code) -> 404
                command != "lock" && command != "unlock" -> 400
                else -> { trips[code] = command + "ed"; 200 }
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
            requests.add("${exchange.requestMethod} $path $body -> $status")
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
