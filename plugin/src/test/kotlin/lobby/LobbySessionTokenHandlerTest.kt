/*
 * Checks LobbySessionTokenHandler, which pairs the host's own session token with a guest's token
 * taken from a lobby join. A guest token for the handler's session is accepted: both tokens are
 * stored and handed once to the callback. A guest token from another session throws and leaves the
 * remote token unset.
 */
package lobby

import com.intellij.cwm.connection.lobby.LobbySessionTokenHandler
import com.intellij.cwm.plugin.common.lobby.LobbyServerApi
import com.intellij.platform.split.connection.protocol.channel.frame.SessionTokenFrame
import com.intellij.standin.lobby.LobbyServer
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.SessionToken
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URL

class LobbySessionTokenHandlerTest {
  private val server = LobbyServer(port = 0)

  @AfterEach
  fun stop() = server.close()

  /**
   * Joining yields the guest's session token, whose value is turned into the bytes a
   * SessionTokenFrame carries; the !! fails if the join gave no token.
   */
  private fun guestToken(joinUrl: String) =
    LobbyServerApi.createGuestSessionClient(URL(joinUrl)).join(JoinRequest()).sessionToken!!.value.toByteArray()

  @Test
  fun `the host accepts a guest token of its session and refuses one of another session`() {
    val session = server.hostSession().sessionResponse
    val hostToken = session.sessionOwnerToken!!.value.toByteArray()
    val received = ArrayList<Pair<SessionToken, SessionToken>>()
    // The callback receives the local token and then the remote token as one pair per accepted
    // exchange.
    val handler = LobbySessionTokenHandler(session.sessionId, hostToken) { my, other -> received.add(my to other) }

    // The local frame carries the host's owner token and the remote frame carries a guest token of
    // the same session.
    handler.handleAndSetSessionTokens(SessionTokenFrame(hostToken), SessionTokenFrame(guestToken(session.joinUrl.toString())), "host", false)

    // Exactly one callback, with the same tokens the handler kept.
    assertEquals(listOf(handler.localToken!! to handler.remoteToken!!), received)
    assertEquals(session.sessionId, handler.remoteToken!!.sessionId)

    val other = server.hostSession().sessionResponse
    // No callback here, since this handler only has to refuse.
    val refusing = LobbySessionTokenHandler(session.sessionId, hostToken, null)
    val error = assertThrows<IllegalStateException> {
      // The guest token belongs to the second session, so its session id differs from the
      // handler's.
      refusing.handleAndSetSessionTokens(SessionTokenFrame(hostToken), SessionTokenFrame(guestToken(other.joinUrl.toString())), "host", false)
    }
    assertEquals("Session id is not matched in token", error.message)
    // After the refusal, no remote token is kept.
    assertNull(refusing.remoteToken)
  }
}
