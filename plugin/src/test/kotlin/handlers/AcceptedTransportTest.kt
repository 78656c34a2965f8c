/*
 * Feeds handleAcceptedTransport two accepted QUIC peer connections for one connection manager and
 * checks which of them become a transport. The first creator is already marked ready and the
 * second never is, so exactly one transport line is expected among the lines added after before.
 */
package handlers

import com.intellij.cwm.plugin.connection.CwmConnectionManagerImpl
import com.intellij.cwm.plugin.join.handleAcceptedTransport
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.network.quic.QuicServer
import com.intellij.platform.split.connection.protocol.transport.TransportInfo
import com.intellij.platform.split.connection.protocol.transport.creator.TransportCreatorImpl
import com.intellij.standin.Host
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress

class AcceptedTransportTest {
  @Test
  fun `a ready transport reaches the connection manager, one not ready in time is dropped`(@TempDir dir: File) {
    val lifetime = LifetimeDefinition()
    val manager = CwmConnectionManagerImpl(Host.openProject(dir.path), lifetime)
    val peer = InetSocketAddress("127.0.0.1", 1)
    // Runs the suspend handler to completion on this thread. Every call shares manager and
    // lifetime but gets a fresh extra lifetime.
    fun accept(creator: TransportCreatorImpl) = runBlocking {
      handleAcceptedTransport(TransportType.Peer2PeerQuic, QuicServer.AcceptData(peer), true, manager, lifetime, creator, LifetimeDefinition())
    }
    val before = Host.shown.size
    accept(TransportCreatorImpl().apply { transportReady(TransportInfo(TransportType.Peer2PeerQuic, peer)) })
    // Shortens the readiness wait to 50 ms so the unready creator gives up quickly. The finally
    // clears the property so other tests get the default.
    System.setProperty("standin.transportReadyTimeoutMs", "50")
    try {
      accept(TransportCreatorImpl())
    }
    finally {
      System.clearProperty("standin.transportReadyTimeoutMs")
    }
    // Only lines added after before that start with transport: are counted, and the single
    // expected one names the peer address.
    assertEquals(listOf("transport: new Peer2PeerQuic transport from $peer"), Host.shown.drop(before).filter { it.startsWith("transport:") })
  }
}
