/*
 * Opens a thin-client connection by one of three routes, peer-to-peer QUIC, TURN QUIC or relay,
 * each wrapped in its own lambda object and handed to the inherited connect. A companion object
 * holds one mutable int array shared by the whole process.
 */
package com.intellij.cwm.frontend.connection

import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicConnectionInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.connection.quic.ThinClientConnector
import com.jetbrains.codeWithMe.model.Peer2PeerQuicEndpoint
import com.jetbrains.codeWithMe.model.RelayData
import com.jetbrains.rd.platform.codeWithMe.connection.tls.data.TlsData

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@ApiStatus.Experimental
class QuicConnector : ThinClientConnector() {
  suspend fun connectPeer(lifetime: Lifetime, clientQuicConnectionInfo: QuicConnectionInfo?, hostPeer2PeerQuicEndpoint: Peer2PeerQuicEndpoint?, tlsData: TlsData): ThinClientConnector? {
    // Nullable peer info is passed through unchecked, and connect's result is returned as is,
    // possibly null.
    return connect(PeerQuicConnectLambda(clientQuicConnectionInfo, hostPeer2PeerQuicEndpoint, lifetime, tlsData))
  }

  suspend fun connectTurn(lifetime: Lifetime, hostTurnQuicAddress: String?, clientQuicEndpoint: String?, tlsData: TlsData): ThinClientConnector? {
    // The lambda takes lifetime between the two addresses, not in this method's parameter order.
    return connect(TurnQuicConnectLambda(hostTurnQuicAddress, lifetime, clientQuicEndpoint, tlsData))
  }

  suspend fun connectRelay(lifetime: Lifetime, relayData: RelayData?, tlsData: TlsData): ThinClientConnector? {
    return connect(RelayConnectLambda(relayData, lifetime, tlsData))
  }

  companion object {
    /**
     * The companion init runs only once, so a null stored later by setState stays null.
     */
    private var state: IntArray? = null

    // Initialised to a two-element array when the class is first loaded
    init {
      if (getState() == null) {
        setState(IntArray(2))
      }
    }

    @JvmStatic
    fun setState(state: IntArray?) {
      // The Companion qualifier is needed because the parameter shadows this property.
      Companion.state = state
    }

    @JvmStatic
    fun getState(): IntArray? {
      return state
    }
  }
}
