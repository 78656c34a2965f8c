/*
 * Bridges callers that keep the TURN client and the peer-to-peer socket in mutable Ref holders,
 * and the host certificate in a Lazy, to the manager's onAddressChanged. Each holder is unwrapped
 * at call time, the session response is taken from the lobby session, and everything is forwarded
 * with the other arguments unchanged. The function suspends until onAddressChanged returns.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.lobby.LobbyServerClient
import com.intellij.cwm.plugin.common.lobby.LobbyServerSession
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse
import com.jetbrains.rd.platform.codeWithMe.connection.SelfSignedCertificate
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.protocol.SessionTokenProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import kotlin.jvm.internal.Ref

internal suspend fun RdServerJoinLinkManager.onJoinLinkAddressChanged(
  addressLifetime: Lifetime,
  address: InetSocketAddress,
  connectionsLifetime: LifetimeDefinition,
  sessionConfig: CodeWithMeSessionConnectionConfig,
  lobbyServerSession: LobbyServerSession,
  sessionData: SessionData,
  lobbyClient: LobbyServerClient,
  turnClient: Ref.ObjectRef<TurnClient?>,
  serverInfo: ServerInfoResponse,
  hostCertificate: Lazy<SelfSignedCertificate.SelfSignedCertificateData>,
  hostPeer2PeerDatagramSocketWrapper: Ref.ObjectRef<DatagramSocketWrapper?>,
  sessionTokenProvider: SessionTokenProvider
) {
  // Reading .element here passes whatever client and socket are stored at this moment, and either
  // may be null. hostCertificate.value computes the certificate on first access.
  onAddressChanged(addressLifetime, address, connectionsLifetime, sessionConfig, lobbyServerSession.sessionResponse,
                                    sessionData, lobbyClient, turnClient.element, serverInfo, hostCertificate.value,
                                    hostPeer2PeerDatagramSocketWrapper.element, sessionTokenProvider)
}
