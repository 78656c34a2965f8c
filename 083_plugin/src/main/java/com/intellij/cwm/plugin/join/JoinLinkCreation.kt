/*
 * Creates a Code With Me join link for the host project and keeps its connection paths alive until
 * the session ends. It first reads the lobby configuration, builds the matching lobby client and
 * checks that the lobby server build is new enough. It then opens whichever transports the session
 * config enables: a direct listener, a peer-to-peer QUIC socket whose external address comes from
 * STUN, a TURN relay allocation and a WebSocket relay. Next it registers the session with the
 * lobby server, stores the result in joinLink and notifies listeners. Each transport has its own
 * nested lifetime of serviceLifetime. The catch block ends them if setup fails, and
 * onJoinLinkTerminated ends them when the registered session lifetime ends.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.lobby.LobbyServerApi
import com.intellij.cwm.plugin.common.lobby.LobbyServerClientImpl
import com.intellij.cwm.plugin.common.lobby.LobbyServerSession
import com.intellij.cwm.plugin.connection.EnterpriseLobbyServerClientConfiguration
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.cwm.plugin.startup.CwmProjectSessionService
import com.intellij.cwm.plugin.startup.RdServerRelayedConnectionsListener
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.service
import com.intellij.util.text.VersionComparatorUtil
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.TurnAllocationInfo
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunConnector
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.protocol.SessionTokenProvider
import com.jetbrains.rd.platform.codeWithMe.protocol.SessionTokenProviderData
import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.TurnServerEncryptionUtil
import com.jetbrains.rdserver.startup.RdServerDirectConnectionsListener

import java.net.InetSocketAddress
import java.net.URI

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Suspends while talking to the lobby server and returns the shareable link, or rethrows the first
 * failure after releasing everything opened so far.
 */
internal suspend fun RdServerJoinLinkManager.createJoinLink() : URI {
  // Four separate nested lifetimes let each transport be torn down on its own;
  // registeredSessionLifetimeDef stays null until lobby registration succeeds, so the catch block
  // only terminates a session that exists.
  val directListenerLifetimeDef = serviceLifetime.createNested()
  val p2pLifetimeDef = serviceLifetime.createNested()
  val turnRelayLifetimeDef = serviceLifetime.createNested()
  val wsRelaySocketLifetimeDef = serviceLifetime.createNested()
  var registeredSessionLifetimeDef: LifetimeDefinition? = null
  try {
    val codeWithMeSettings = service<CodeWithMeSystemSettings>()
    val connectionManager = CwmProjectSessionService.getInstance(project).connectionManager
    val hostCertificate = connectionManager.hostCertificate

    LOG.info("Getting Code With Me configuration")
    // withTimeoutOrNull yields null when the fetch takes longer than 15 seconds, and the elvis
    // turns that null into an exception.
    val configuration = withTimeoutOrNull(15000L) {
      codeWithMeSettings.fetchCodeWithMeConfiguration()
    } ?: error("Failed to get Code With Me server configuration options is 15000 ms")

    // The when covers every configuration case: Enterprise and Public build a client bound to the
    // host certificate fingerprint, while Disabled and Loading abort link creation.
    val lobbyClient = when (configuration) {
      is LobbyServerConfiguration.Enterprise -> LobbyServerClientImpl(
        EnterpriseLobbyServerClientConfiguration(serviceLifetime.coroutineScope, configuration.serviceEndpoint, hostCertificate.value.fingerprint)
      )
      is LobbyServerConfiguration.Public -> LobbyServerApi.createHostClient(
        configuration.url.serverURL,
        hostCertificate.value.fingerprint,
        !configuration.url.isSetExplicitly
      )
      LobbyServerConfiguration.Disabled -> throw CodeWithMeSystemSettings.CodeWithMeDisabledException()
      LobbyServerConfiguration.Loading -> {
        error("Got Loading state of CWM configuration, however is should be filtered out")
      }
    }

    LOG.info("Getting lobby server info")
    val serverInfo = lobbyClient.serverInfo()
    LOG.info("Received server info from lobby server ${lobbyClient.apiBaseUrl}: $serverInfo")

    // A "SNAPSHOT" lobby build skips the check; otherwise a build such as "1650" compares below
    // "1698", so creation stops with a localized incompatibility message.
    val requiredBuildNumber = "1698"
    val existingBuildNumber = serverInfo.lobbyServerBuildNumber
    if (existingBuildNumber != "SNAPSHOT" && VersionComparatorUtil.compare(existingBuildNumber, requiredBuildNumber) < 0) {
      error(
        CodeWithMeBackendBundle.message("notification.text.lobby.version.not.compatible", existingBuildNumber,
                                        ApplicationInfo.getInstance().fullApplicationName,  requiredBuildNumber,
                                        ApplicationInfo.getInstance().versionName)
      )
    }

    val lobbySessionManager = RdServerLobbySessionManager.getInstance(project)

    // The lobby reports one list of servers, which is split here into plain STUN servers for
    // address discovery and TURN servers for relaying.
    val simpleStunServers = CwmStunUtil.filterSimpleStunServers(serverInfo.stunServers)
    val turnServers = CwmStunUtil.filterTurnServers(serverInfo.stunServers)

    val sessionConfig = calculateSessionConfig(serverInfo, simpleStunServers, turnServers)

    // Contract: do not provide and actual token until all structures required for it are ready
    // If a session authentication attempt happens earlier than it's ready, it must be rejected
    val sessionTokenProvider = SessionTokenProvider {
      // The provider reads joinLinkData each time it is called, not when it is created; before a
      // session exists this throws, and without an owner token it returns null, so early
      // authentication attempts get no token.
      val data = joinLinkData ?: error("joinLinkData is null after session creation")
      val sessionOwnerToken = data.lobbyServerSession?.sessionResponse?.sessionOwnerToken ?: return@SessionTokenProvider null
      SessionTokenProviderData(
        origin = data.sessionId,
        token = sessionOwnerToken.value.toByteArray(),
        callback = { _, _ -> },
      )
    }

    // The listener is bound to the wildcard address of InetSocketAddress(0), and the second
    // element of the returned pair becomes directLinkPort; when direct connections are disabled
    // the value is null.
    val directLinkPort = if (sessionConfig.directConnectionsEnabled) {
      RdServerDirectConnectionsListener.getInstance().startListener(
        directListenerLifetimeDef, connectionManager, InetSocketAddress(0).address,
        sessionTokenProvider = sessionTokenProvider,
      ).second
    } else null

    // Both stay null when peer-to-peer is disabled; the external address is also passed to the
    // TURN allocation below.
    var hostPeer2PeerDatagramSocketWrapper: IDatagramSocketWrapper? = null
    var hostExternalAddress: InetSocketAddress? = null

    val hostPeer2PeerQuicEndpoint = if (sessionConfig.p2pEnabled) {
      val socket = DatagramSocketWrapper(p2pLifetimeDef)
      hostPeer2PeerDatagramSocketWrapper = socket

      startQuicServer(p2pLifetimeDef, socket, CodeWithMeTransport.Peer2PeerQuic, sessionTokenProvider = sessionTokenProvider)

      // STUN discovers how the socket appears from outside; if it fails the endpoint is null, but
      // the socket wrapper is still kept for later client listening.
      hostExternalAddress = StunConnector.getStunnedAddress(p2pLifetimeDef, simpleStunServers, socket)
      hostExternalAddress?.toQuicUrlString()
    } else null

    var clientTurnAllocationInfo: TurnAllocationInfo? = null
    var turnClient: TurnClient? = null

    // Only the first TURN server is tried; any failure here is logged and swallowed, so the link
    // is still created without a TURN allocation.
    if (sessionConfig.turnRelayEnabled && turnServers.isNotEmpty()) {
      @Suppress("KotlinConstantConditions")
      try {
        val turnServer = turnServers.first()
        val turnServerUrl = turnServer.uri
        val turnServerUserNameEncrypted = turnServer.username?.value
        val turnServerPasswordEncrypted = turnServer.password?.value
        if (turnServerUserNameEncrypted != null && turnServerPasswordEncrypted != null) {
          // The decryption key is derived from the lobby build number; if either value fails to
          // decrypt, no TURN client is created and no warning is logged.
          val key = TurnServerEncryptionUtil.generateTurnSecretKey(serverInfo.lobbyServerBuildNumber)
          val turnServerUsername = TurnServerEncryptionUtil.tryDecryptTurnServerSecretData("username", key, turnServerUserNameEncrypted)
          val turnServerPassword = TurnServerEncryptionUtil.tryDecryptTurnServerSecretData("password", key, turnServerPasswordEncrypted)
          if (turnServerUsername != null && turnServerPassword != null) {
            turnClient = createTurnClient(turnRelayLifetimeDef, turnServerUrl, turnServerUsername, turnServerPassword)
            clientTurnAllocationInfo = makeHostTurnAllocation(turnRelayLifetimeDef, turnClient, hostExternalAddress, sessionTokenProvider)
          }
        } else {
          // Missing credentials throw here only to reach the catch below, which logs them as a
          // warning.
          error("Something went wrong with TURN server credentials")
        }
      } catch (t: Throwable) {
        LOG.warn("Can't create allocation on turn server", t)
      }
    }
    // The short link id and access token are left null in the request; the lobby server response
    // supplies the link and tokens.
    val sessionData = SessionData(
      shortLinkId = null,
      accessToken = null,
      directLinkPort = directLinkPort,
      hostPeer2PeerQuicEndpoint = hostPeer2PeerQuicEndpoint,
      hostTurnRelayAllocation = clientTurnAllocationInfo,
      relayEnabled = sessionConfig.relayEnabled,
      telephonyEnabled = sessionConfig.telephonyEnabled,
      forcedRegion = RdServerJoinLinkManager.forceRegionRegistryValue
    )

    val lobbyServerSession = lobbySessionManager.createSession(
      lobbyClient = lobbyClient,
      serverInfo = serverInfo,
      sessionData = sessionData,
      hostCertificate = hostCertificate.value
    )
    LOG.info("Received response from lobby server: ${lobbyServerSession.sessionResponse}")

    val shareableLink = lobbyServerSession.sessionResponse.getShareableJoinLink(hostCertificate.value)

    val sessionId = lobbyServerSession.sessionResponse.sessionId
    // The non-null assertion on sessionUpdateToken throws if the lobby response lacks it, which
    // sends control to the outer catch before any session is registered.
    val sessionLifetimeDef = lobbySessionManager.registerSession(
      lobbyClient = lobbyClient,
      sessionId = sessionId,
      sessionUpdateToken = lobbyServerSession.sessionResponse.sessionUpdateToken!!,
      nextHeartbeatIntervalMs = lobbyServerSession.sessionResponse.nextHeartbeatIntervalMs,
      isOnPremise = lobbyServerSession.isOnPremise,
    )
    // Recorded only now so that a later failure also terminates the registered session.
    registeredSessionLifetimeDef = sessionLifetimeDef

    // The WebSocket relay gets its own lifetime, which onJoinLinkTerminated ends, rather than a
    // lifetime nested in the session.
    if (sessionConfig.relayEnabled) {
      LOG.info("Attach WS Controlled socket")
      RdServerRelayedConnectionsListener.getInstance().attachToSession(
        sessionResponse = lobbyServerSession.sessionResponse,
        sessionLifetimeDef = wsRelaySocketLifetimeDef,
        connectionManager = connectionManager,
        sessionTokenProvider = sessionTokenProvider,
        sessionConfig = sessionConfig
      )
    }
    // This lifetime is shared by the client listener and the health checker, so both stop with the
    // session.
    val connectionsLifetime = sessionLifetimeDef.createNested()
    // Listening is needed only when a peer-to-peer socket or TURN allocation actually exists; for
    // example, p2p enabled but TURN failed still starts it because the socket wrapper is set.
    if ((sessionConfig.p2pEnabled && hostPeer2PeerDatagramSocketWrapper != null) || (sessionConfig.turnRelayEnabled && clientTurnAllocationInfo != null)) {
      LOG.info("Start listening for P2P and TURN connected clients")
      lobbySessionManager.listenForConnectedClients(
        lobbyClient = lobbyClient,
        sessionLifetime = connectionsLifetime,
        clientConnectionEndpoint = lobbyServerSession.sessionResponse.listenForClientConnectionEndpoint,
        hostDatagramSocketWrapper = hostPeer2PeerDatagramSocketWrapper,
        turnClient = turnClient,
        sessionUpdateToken = lobbyServerSession.sessionResponse.sessionUpdateToken,
        hostCertificate = hostCertificate.value,
      )
    }

    // The health checker gets the objects built above so it can re-check connections, and runs
    // under its own nested lifetime.
    startHostConnectionHealthChecker(sessionLifetimeDef.createNested(), serverInfo) { _, _ ->
      hostConnectionHealthChecker(
        connectionsLifetime, sessionConfig, lobbyServerSession, sessionData, lobbyClient, turnClient, serverInfo,
        hostCertificate,
        hostPeer2PeerDatagramSocketWrapper, sessionTokenProvider
      )
    }

    // Save link, register cleanup on termination, notify listeners
    val joinLinkData = RdServerJoinLinkManager.JoinLinkData(
      sessionId = lobbyServerSession.sessionResponse.sessionId,
      lifetimeDefinition = sessionLifetimeDef,
      lifetime = sessionLifetimeDef.lifetime,
      jitsiRoomUrl = lobbyServerSession.sessionResponse.jitsiRoomUrl,
      joinLinkUrl = shareableLink,
      lobbyServerSession = lobbyServerSession,
    )
    // Storing the data here happens only after every transport and the lobby session are ready.
    joinLink.set(joinLinkData)

    // Registered after the store, so ending the session clears joinLink and releases the
    // transports and the lobby session.
    sessionLifetimeDef.lifetime.onTermination {
      onJoinLinkTerminated(lobbyServerSession, directListenerLifetimeDef, p2pLifetimeDef, turnRelayLifetimeDef, wsRelaySocketLifetimeDef)
    }

    // Listeners learn of the session only once it is fully set up and stored.
    project.messageBus.syncPublisher(CodeWithMeSessionListener.TOPIC).sessionCreated(joinLinkData)

    return shareableLink
  }
  catch (t: Throwable) {
    catch { registeredSessionLifetimeDef?.terminate() }
    // Terminating the registered session is wrapped in catch so that a failure there cannot skip
    // releasing the transport lifetimes; the original throwable is then rethrown to the caller.
    directListenerLifetimeDef.terminate()
    p2pLifetimeDef.terminate()
    turnRelayLifetimeDef.terminate()
    wsRelaySocketLifetimeDef.terminate()
    throw t
  }
}

/**
 * Runs once the session lifetime terminates; each transport termination is wrapped separately so
 * one failure does not leave the others open.
 */
private fun RdServerJoinLinkManager.onJoinLinkTerminated(
  lobbyServerSession: LobbyServerSession,
  directListenerLifetimeDef: LifetimeDefinition,
  p2pLifetimeDef: LifetimeDefinition,
  turnRelayLifetimeDef: LifetimeDefinition,
  wsRelaySocketLifetimeDef: LifetimeDefinition
) {
  // The stored link is cleared before the transports are torn down.
  joinLink.set(null)

  catch { directListenerLifetimeDef.terminate() }
  catch { p2pLifetimeDef.terminate() }
  catch { turnRelayLifetimeDef.terminate() }
  catch { wsRelaySocketLifetimeDef.terminate() }

  // Removal of the lobby session is scheduled only after the local transports have been released.
  scheduleSessionRemoval(lobbyServerSession.sessionClient)
}
