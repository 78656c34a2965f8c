// Replacement of the lobby server (not the real one): a small HTTP server on 127.0.0.1 that answers
// the requests of the plug-in's lobby clients from its own state (sessions created, guests joined,
// clients connected). Settings (system properties): lobby.server.port (0 = any free port),
// lobby.server.next (nextServer it names), lobby.server.build, lobby.server.maxSessions,
// lobby.server.statsV2=false (an older lobby without clientConnected2/clientDisconnected2),
// lobby.server.pollTimeoutMs. It is never an on-premises lobby: its certificate carries no such flag.
// Start it alone: mvn -B -q -pl stubs compile exec:java -Dexec.skip=false -Dlobby.server.port=8123
package com.intellij.standin.lobby

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class LobbyServer(
  port: Int = Integer.getInteger("lobby.server.port", 0),
  @Volatile var nextServer: String? = System.getProperty("lobby.server.next"),
  @Volatile var statsV2: Boolean = System.getProperty("lobby.server.statsV2") != "false",
  private val buildNumber: String = System.getProperty("lobby.server.build", "SNAPSHOT"),
  private val maxSessions: Int = Integer.getInteger("lobby.server.maxSessions", Int.MAX_VALUE),
  private val pollTimeoutMs: Long = java.lang.Long.getLong("lobby.server.pollTimeoutMs", 10_000),
  private val heartbeatIntervalMs: Long = 30_000,
) : AutoCloseable {

  class Session(val id: String, val updateToken: String, val hostFingerprint: String, val request: JsonObject, val hostAddress: String) {
    /** Client ids of the guests that joined, in order. */
    val joined: MutableList<String> = CopyOnWriteArrayList()
    /** Connected clients reported by the host: connection client id -> transport. */
    val connected: MutableMap<String, String> = ConcurrentHashMap()
    /** Disconnections reported by the host: "clientId: reason". */
    val disconnected: MutableList<String> = CopyOnWriteArrayList()
    /** One-time tokens not yet exchanged (the session's access token). */
    val oneTimeTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val authTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var lastHeartbeat: Long = System.currentTimeMillis()
    internal val joinEvents = LinkedBlockingQueue<JsonObject>()
  }

  private class Reply(val code: Int, val body: JsonElement)

  val sessions: MutableMap<String, Session> = ConcurrentHashMap()

  /** The certificate this lobby "signs" with (random bytes); session tokens name it. */
  private val certificate = ByteArray(32).also { SecureRandom().nextBytes(it) }
  private val certificateBase64 = Base64.getEncoder().encodeToString(certificate)

  private val executor = Executors.newCachedThreadPool { r -> Thread(r, "lobby-server").apply { isDaemon = true } }
  private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    createContext("/") { exchange -> handle(exchange) }
    executor = this@LobbyServer.executor
    start()
  }

  /** The port the server is bound to. */
  val port: Int = server.address.port
  val url: String = "http://127.0.0.1:${this.port}"

  override fun close() {
    server.stop(0)
    executor.shutdownNow()
  }

  private fun handle(exchange: HttpExchange) {
    val reply = try {
      val body = exchange.requestBody.readBytes().decodeToString()
      val json = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
      route(exchange, exchange.requestURI.path.split('/').filter { it.isNotEmpty() }, json)
    }
    catch (e: Exception) {
      Reply(400, error("bad request: $e"))
    }
    val bytes = reply.body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.responseHeaders.add("Lobby-Certificate", certificateBase64)
    exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun route(exchange: HttpExchange, path: List<String>, json: JsonObject): Reply {
    val method = exchange.requestMethod
    if (path.size == 1 && path[0] == "serverInfo") return if (method == "GET") serverInfo() else notAllowed()
    if (path.size == 1 && path[0] == "createSession") return if (method == "POST") createSession(exchange, json) else notAllowed()
    if (path.size == 1 && path[0] == "heartbeat") {
      if (method != "POST") return notAllowed()
      val session = sessions[json.str("sessionId")] ?: return notFound()
      if (!session.isHost(json)) return forbidden()
      session.lastHeartbeat = System.currentTimeMillis()
      return Reply(200, buildJsonObject { put("nextHeartbeatIntervalMs", heartbeatIntervalMs) })
    }
    val session = path.firstOrNull()?.let { sessions[it] } ?: return notFound()
    val action = if (path.size == 2) path[1] else if (path.size == 1) "" else return notFound()
    return when {
      action == "" && method == "POST" -> join(session, json)
      action == "" && method == "DELETE" -> {
        if (!session.isHost(json)) return forbidden()
        sessions.remove(session.id)
        empty()
      }
      method != "POST" -> notAllowed()
      action == "info" -> Reply(200, buildJsonObject {
        put("sessionId", session.id)
        put("hostFingerprint", session.hostFingerprint)
        put("joinedClients", session.joined.size)
        put("connectedClients", JsonArray(session.connected.keys.map { JsonPrimitive(it) }))
        put("relayEnabled", session.request["relayEnabled"] ?: JsonPrimitive(false))
        put("telephonyEnabled", session.request["telephonyEnabled"] ?: JsonPrimitive(false))
      })
      action == "clientConnected2" || action == "clientDisconnected2" -> when {
        !statsV2 -> Reply(501, error("$action is not supported by this lobby"))
        !session.isHost(json) -> forbidden()
        else -> statistics(session, action.removeSuffix("2"), json)
      }
      action == "clientConnected" || action == "clientDisconnected" -> statistics(session, action, json)
      action == "poll" -> {
        if (!session.isHost(json)) return forbidden()
        val first = session.joinEvents.poll(pollTimeoutMs, TimeUnit.MILLISECONDS)
        val events = ArrayList<JsonObject>()
        if (first != null) events.add(first)
        session.joinEvents.drainTo(events)
        Reply(200, JsonArray(events))
      }
      action == "sessionToken" -> exchangeOneTimeToken(exchange, session, json)
      else -> notFound()
    }
  }

  private fun serverInfo() = Reply(200, buildJsonObject {
    put("baseUrl", url)
    put("nextServer", nextServer)
    put("lobbyServerBuildNumber", buildNumber)
    put("stunServers", JsonArray(emptyList()))
  })

  private fun createSession(exchange: HttpExchange, json: JsonObject): Reply {
    val fingerprint = json.str("hostFingerprint") ?: return Reply(400, error("hostFingerprint is missing"))
    synchronized(sessions) {
      if (sessions.size >= maxSessions) return Reply(429, error("sessions limit reached"))
      val id = UUID.randomUUID().toString().replace("-", "").take(12)
      val session = Session(id, UUID.randomUUID().toString(), fingerprint, json, exchange.remoteAddress.address.hostAddress)
      json.str("accessToken")?.let { session.oneTimeTokens.add(it) }
      sessions[id] = session
      return Reply(200, buildJsonObject {
        put("sessionId", id)
        put("sessionUpdateToken", session.updateToken)
        put("joinUrl", "$url/$id")
        put("hostFeaturesToEnable", JsonArray(emptyList()))
        put("nextHeartbeatIntervalMs", heartbeatIntervalMs)
        put("listenForClientConnectionEndpoint", "$url/$id/poll")
        put("jitsiRoomUrl", JsonNull)
        put("sessionOwnerToken", sessionToken(id))
      })
    }
  }

  private fun join(session: Session, json: JsonObject): Reply {
    val clientId = json.str("clientFingerprint") ?: UUID.randomUUID().toString()
    session.joined.add(clientId)
    session.joinEvents.add(buildJsonObject {
      put("clientId", clientId)
      put("clientPeer2PeerQuicEndpoint", json["clientPeer2PeerQuicEndpoint"] ?: JsonNull)
      put("clientTurnRelayAllocation", json["clientTurnRelayAllocation"] ?: JsonNull)
    })
    val request = session.request
    return Reply(200, buildJsonObject {
      put("sessionId", session.id)
      put("clientId", clientId)
      put("hostFingerprint", session.hostFingerprint)
      put("hostAddress", session.hostAddress)
      for (key in listOf("directLinkPort", "hostPeer2PeerQuicEndpoint", "hostTurnRelayAllocation", "relayEnabled", "telephonyEnabled")) {
        put(key, request[key] ?: JsonNull)
      }
      put("sessionToken", sessionToken(session.id))
    })
  }

  private fun statistics(session: Session, action: String, json: JsonObject): Reply {
    val clientId = json.str("connectionClientId") ?: return Reply(400, error("connectionClientId is missing"))
    if (action == "clientConnected") session.connected[clientId] = json.str("transport") ?: "Unknown"
    else if (session.connected.remove(clientId) != null) session.disconnected.add("$clientId: ${json.str("disconnectReason")}")
    return empty()
  }

  /** The `CWMOneTime` header must carry the token the body exchanges, and the token is good once. */
  private fun exchangeOneTimeToken(exchange: HttpExchange, session: Session, json: JsonObject): Reply {
    val token = json.str("oneTimeToken")
    if (token == null || exchange.requestHeaders.getFirst("CWMOneTime") != token) return Reply(401, error("one-time token is not authorized"))
    if (!session.oneTimeTokens.remove(token)) return forbidden()
    val authToken = UUID.randomUUID().toString()
    session.authTokens.add(authToken)
    return Reply(200, buildJsonObject { put("token", authToken); put("type", "Bearer") })
  }

  private fun Session.isHost(json: JsonObject) =
    json.str("sessionUpdateToken") == updateToken && json.str("hostFingerprint") == hostFingerprint

  /** A session token as the stand-in CertificateUtil.decodeToken reads it. */
  private fun sessionToken(sessionId: String) = buildJsonObject {
    put("sessionId", sessionId)
    put("nonce", UUID.randomUUID().toString())
    put("certificate", certificateBase64)
  }.toString()

  private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
  private fun error(message: String) = buildJsonObject { put("error", message) }
  private fun empty() = Reply(200, JsonObject(emptyMap()))
  private fun notFound() = Reply(404, error("session not found"))
  private fun forbidden() = Reply(403, error("forbidden"))
  private fun notAllowed() = Reply(405, error("method not allowed"))
}

/** Starts the replacement lobby server and serves until the process ends or "stop" is typed. */
fun main() {
  val server = LobbyServer()
  Runtime.getRuntime().addShutdownHook(Thread { server.close() })
  println("lobby server: ${server.url}")
  while (true) {
    val line = readlnOrNull() ?: break
    if (line.trim() == "stop") { server.close(); return }
  }
  Thread.currentThread().join()
}
