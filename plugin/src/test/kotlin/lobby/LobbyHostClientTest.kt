/*
 * Checks LobbyServerApi's host client against three local lobbies on free ports. The first test
 * links the lobbies through nextServer and checks which lobby the client settles on. The second
 * creates a session without following redirects, lets a guest join, and then checks the heartbeat
 * and the poll for connected clients.
 */
package lobby

import com.intellij.cwm.plugin.common.lobby.LobbyServerApi
import com.intellij.standin.lobby.LobbyServer
import com.jetbrains.codeWithMe.lobby.CreateSessionRequest
import com.jetbrains.codeWithMe.lobby.HeartbeatRequest
import com.jetbrains.codeWithMe.lobby.JoinRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.URL

class LobbyHostClientTest {
  /**
   * A new list is made for each test, so nextServer links set in one test do not reach another.
   */
  private val servers = List(3) { LobbyServer(port = 0) }

  @AfterEach
  fun stop() = servers.forEach { it.close() }

  @Test
  fun `createHostClient follows nextServer, stops at a cycle and returns the last server's client`() {
    // The chain is a to b to c and back to b; b is the first lobby reached twice.
    val (a, b, c) = servers
    a.nextServer = b.url
    b.nextServer = c.url
    c.nextServer = b.url

    // Redirects are followed by default here; only b's URL is expected as the client's base.
    val client = LobbyServerApi.createHostClient(URL(a.url), "host-fp")

    assertEquals(URI(b.url), client.apiBaseUrl)
    val session = client.createSession(CreateSessionRequest(hostFingerprint = "host-fp"))
    // The session is created only at b, so no other lobby holds it.
    assertEquals(setOf(session.sessionResponse.sessionId), b.sessions.keys)
  }

  @Test
  fun `the host's heartbeat is answered and its poll yields the guests that joined`() {
    // With followRedirects off, the client stays on servers[0].
    val client = LobbyServerApi.createHostClient(URL(servers[0].url), "host-fp", followRedirects = false)
    val response = client.createSession(CreateSessionRequest(hostFingerprint = "host-fp")).sessionResponse
    // The guest joins through the session's join URL before the poll, so the poll has one client
    // to report.
    LobbyServerApi.createGuestSessionClient(URL(response.joinUrl.toString())).join(JoinRequest(clientFingerprint = "guest-fp"))

    // The heartbeat needs the update token that came with the created session; the !! fails if the
    // lobby sent none.
    val (heartbeat, _) = client.heartbeat(HeartbeatRequest(response.sessionId, "host-fp", response.sessionUpdateToken!!))
    val joined = client.pollForConnectedClients(response.listenForClientConnectionEndpoint, "host-fp", response.sessionUpdateToken)

    // The heartbeat answer repeats the interval given when the session was created.
    assertEquals(response.nextHeartbeatIntervalMs, heartbeat.nextHeartbeatIntervalMs)
    assertEquals(listOf("guest-fp"), joined.map { it.clientId })
  }
}
