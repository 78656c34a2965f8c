/*
 * Defines hostSession, a helper that other lobby tests also use, which creates a session with a
 * fixed host fingerprint and direct-link port. The tests then cover a guest's join and session
 * info, and the host's reports of connects and disconnects, including the legacy fallback when the
 * server's statsV2 is off. They also cover removal that tolerates a repeat, the role checks that
 * reject host methods on a guest configuration, and the one-time token exchange. Every test reads
 * the local lobby's per-session state (joined, connected, disconnected, authTokens) to see what
 * reached it.
 */
package lobby

import com.intellij.cwm.connection.lobby.LobbyServerSessionClientImpl
import com.intellij.cwm.connection.lobby.LobbyServerSessionGuestClientConfigurationForAuthorization
import com.intellij.cwm.plugin.common.lobby.CWMSessionToken
import com.intellij.cwm.plugin.common.lobby.LobbyServerApi
import com.intellij.cwm.plugin.common.lobby.LobbyServerSession
import com.intellij.cwm.plugin.common.lobby.LobbySessionNotFoundException
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.intellij.standin.lobby.LobbyServer
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.CreateSessionRequest
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import java.net.URL

/**
 * Redirects are off, so the session stays on this lobby. The fingerprint "host-fp" and port 5990
 * are the values the guest test reads back, and accessToken is only passed by the one-time token
 * test.
 */
internal fun LobbyServer.hostSession(accessToken: String? = null): LobbyServerSession =
  LobbyServerApi.createHostClient(URL(url), "host-fp", followRedirects = false)
    .createSession(CreateSessionRequest(hostFingerprint = "host-fp", directLinkPort = 5990, accessToken = accessToken))

class LobbySessionClientTest {
  private val server = LobbyServer(port = 0)

  @AfterEach
  fun stop() = server.close()

  @Test
  fun `a guest joins by the join link and reads the session info, an unknown session is not found`() {
    val session = server.hostSession()
    // The join URL gets a trailing slash and a "#p=...&fp=..." fragment, as an invitation link
    // carries, and the guest client must still reach the session.
    val link = URL("${session.sessionResponse.joinUrl}/#p=IU&fp=host-fp")
    val guest = LobbyServerApi.createGuestSessionClient(link)

    val joined = guest.join(JoinRequest(clientFingerprint = "guest-fp"))
    val info = guest.sessionInfo(SessionInfoRequest())

    assertEquals("host-fp", joined.hostFingerprint)
    assertEquals(5990, joined.directLinkPort)
    // One join makes the session info report exactly one joined client.
    assertEquals(1, info.joinedClients)
    assertEquals(listOf("guest-fp"), server.sessions.getValue(info.sessionId).joined)
    // A path naming no session must surface as LobbySessionNotFoundException, not a generic HTTP
    // error.
    val unknown = LobbyServerApi.createGuestSessionClient(URL("${server.url}/no-such-session"))
    assertThrows<LobbySessionNotFoundException> { unknown.join(JoinRequest()) }
  }

  @Test
  fun `the host reports connections, falls back to the legacy request on an I-O error, and removes the session`() {
    val session = server.hostSession()
    val state = server.sessions.getValue(session.sessionResponse.sessionId)
    val client = session.sessionClient

    client.clientConnected(CodeWithMeTransport.DirectTcp, "c1", "Guest", null)
    // With statsV2 off, the newer request fails, and the client must fall back to the legacy
    // request for c2; the map below proves both connects arrived.
    server.statsV2 = false
    client.clientConnected(CodeWithMeTransport.WsRelay, "c2", null, null)
    assertEquals(mapOf("c1" to "DirectTcp", "c2" to "WsRelay"), state.connected)
    client.clientDisconnected(CodeWithMeTransport.WsRelay, 10, "closed", "c2", null, null)
    // Switching back means c2's disconnect goes through the legacy request and c1's through the
    // newer one; both reasons are recorded in order.
    server.statsV2 = true
    client.clientDisconnected(CodeWithMeTransport.DirectTcp, 20, "kicked", "c1", "Guest", null)
    assertEquals(listOf("c2: closed", "c1: kicked"), state.disconnected)

    // Once the session is removed, the lobby no longer holds its id.
    client.removeSession()
    assertFalse(server.sessions.containsKey(state.id))
    assertDoesNotThrow { client.removeSession() } // 404 is allowed
  }

  @Test
  fun `a guest configuration may not call the host's methods`() {
    val session = server.hostSession()
    val guest = LobbyServerApi.createGuestSessionClient(URL(session.sessionResponse.joinUrl.toString()))

    // Each call fails on the client side with an IllegalArgumentException naming the method and
    // the role that may call it; getSessionToken is the reverse case, allowed only for a guest
    // client.
    val messages = listOf(
      assertThrows<IllegalArgumentException> { guest.clientConnected(CodeWithMeTransport.DirectTcp, "c1", null, null) },
      assertThrows<IllegalArgumentException> { guest.clientDisconnected(CodeWithMeTransport.DirectTcp, 1, "r", "c1", null, null) },
      assertThrows<IllegalArgumentException> { guest.removeSession() },
      assertThrows<IllegalArgumentException> { guest.getSessionToken("t") },
    ).map { it.message }
    assertEquals(listOf("method clientConnected should be called only by host", "method clientDisconnected should be called only by host",
                        "method removeSession should be called only by host", "method getSessionToken should be called only by client"), messages)
    // The rejected calls never reached the lobby, so the session is still there.
    assertTrue(server.sessions.containsKey(session.sessionResponse.sessionId))
  }

  @Test
  fun `a guest with a one-time token gets a session token once`() {
    // The one-time token is registered when the session is created, and the guest below presents
    // the same value.
    val session = server.hostSession(accessToken = "one-time-1")
    val guest = LobbyServerSessionClientImpl(LobbyServerSessionGuestClientConfigurationForAuthorization(
      URL(session.sessionResponse.joinUrl.toString()), CWMSessionToken.OneTimeToken("one-time-1")))

    val response = guest.getSessionToken("one-time-1")

    // The exchange yields a session token that the lobby now lists for this session.
    assertTrue(response.token.value in server.sessions.getValue(session.sessionResponse.sessionId).authTokens)
    assertEquals("Bearer", response.type)
    // A second exchange with the same one-time token gets HTTP 403, so the token is spent after
    // one use.
    assertEquals(403, assertThrows<ErrorHttpResponseException> { guest.getSessionToken("one-time-1") }.responseCode)
  }
}
