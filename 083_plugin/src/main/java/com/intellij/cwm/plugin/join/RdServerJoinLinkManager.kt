package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.lobby.LobbyServerClient
import com.intellij.cwm.plugin.common.lobby.LobbyServerSession
import com.intellij.cwm.plugin.common.lobby.LobbyServerSessionClient
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.startup.CwmProjectSessionService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.CreateSessionResponse
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse
import com.jetbrains.codeWithMe.lobby.StunTurnServerInfo
import com.jetbrains.codeWithMe.lobby.TurnAllocationInfo
import com.jetbrains.rd.platform.codeWithMe.connection.SelfSignedCertificate
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicServer
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.protocol.SessionTokenProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.startup.RdServerDirectConnectionsListener
import com.jetbrains.rdserver.startup.RdServerPort
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds

internal val LOG: Logger = Logger.getInstance(RdServerJoinLinkManager::class.java)

/**
 * The project's join link: creates the lobby session on first request ([getJoinLink]), holds it
 * while it lives ([joinLink]) and removes it at the lobby when its lifetime ends.
 */
@Service(Service.Level.PROJECT)
class RdServerJoinLinkManager(val project: Project) {

  /** A created session: its lobby id, lifetime and shareable link. */
  class JoinLinkData(
    val sessionId: String,
    val lifetimeDefinition: LifetimeDefinition,
    val lifetime: Lifetime,
    val jitsiRoomUrl: String?,
    val joinLinkUrl: URI,
    val lobbyServerSession: LobbyServerSession?,
  )

  val serviceLifetime: LifetimeDefinition = project.lifetime.createNested()

  /** The current session, null while there is none. */
  internal val joinLink = com.jetbrains.rd.util.reactive.Property<JoinLinkData?>(null)

  val joinLinkData: JoinLinkData? get() = joinLink.value

  /** The host's address as STUN last reported it; the health checker keeps it. */
  val hostExternalAddress = AtomicReference<InetSocketAddress?>(null)

  private var pendingJoinLink: CompletableFuture<URI>? = null

  init {
    // The session ends when sessions get disabled (policy or OS setting).
    val enabled = service<CodeWithMeSystemSettings>().isCodeWithMeEnabled
    serviceLifetime.coroutineScope.launch {
      enabled.collect { if (!it) joinLinkData?.lifetimeDefinition?.terminate() }
    }
  }

  /** The link of the current session, or a new session's link once the lobby created it. */
  @Synchronized
  fun getJoinLink(): CompletionStage<URI> {
    joinLinkData?.let { return CompletableFuture.completedFuture(it.joinLinkUrl) }
    pendingJoinLink?.let { return it }
    val future = CompletableFuture<URI>()
    pendingJoinLink = future
    // Created on a pooled thread; the stage fails with the creation's own exception.
    CompletableFuture.runAsync {
      try {
        future.complete(runBlocking(serviceLifetime.coroutineScope.coroutineContext) { createJoinLink() })
      }
      catch (t: Throwable) {
        LOG.warn("Failed to create join link", t)
        future.completeExceptionally(t)
      }
      finally {
        synchronized(this) { pendingJoinLink = null }
      }
    }
    return future
  }

  fun getExistingJoinLink(): URI? = joinLinkData?.joinLinkUrl

  /** Listens for guests on [listenInterface]:[port] and gives the link they connect with directly. */
  fun getDebugJoinLink(listenInterface: String, port: Int): URI {
    val connectionManager = CwmProjectSessionService.getInstance(project).connectionManager
    val (_, listenPort) = RdServerDirectConnectionsListener.getInstance()
      .startListener(serviceLifetime, connectionManager, InetAddress.getByName(listenInterface), RdServerPort.Fixed(port))
    val fingerprint = connectionManager.hostCertificate.value.fingerprint
    return URI("tcp://$listenInterface:$listenPort#fp=$fingerprint").also { LOG.info("Debug join link: $it") }
  }

  /** The transports a session offers: STUN and TURN servers of the lobby decide peer-to-peer and TURN. */
  internal fun calculateSessionConfig(serverInfo: ServerInfoResponse,
                                      simpleStunServers: List<*>,
                                      turnServers: List<StunTurnServerInfo>): CodeWithMeSessionConnectionConfig {
    return CodeWithMeSessionConnectionConfig(
      directConnectionsEnabled = System.getProperty("codeWithMe.directConnections.enabled", "true").toBoolean(),
      p2pEnabled = simpleStunServers.isNotEmpty(),
      turnRelayEnabled = turnServers.isNotEmpty(),
      relayEnabled = System.getProperty("codeWithMe.wsRelay.enabled", "false").toBoolean(),
      telephonyEnabled = System.getProperty("codeWithMe.telephony.enabled", "false").toBoolean(),
    ).also { LOG.info("Session config for lobby ${serverInfo.baseUrl}: $it") }
  }

  internal fun startQuicServer(lifetime: Lifetime, socket: IDatagramSocketWrapper, transport: CodeWithMeTransport,
                               sessionTokenProvider: SessionTokenProvider) {
    val connectionManager = CwmProjectSessionService.getInstance(project).connectionManager
    QuicServer.start(lifetime, socket, connectionManager, sessionTokenProvider)
    LOG.info("QUIC server for $transport listens on ${socket.localAddress}")
  }

  internal fun createTurnClient(lifetime: Lifetime, url: String, username: String, password: String): TurnClient =
    TurnClient.connect(lifetime, url, username, password)

  /** Allocates the host's relayed address; guests reach the host through it. */
  internal fun makeHostTurnAllocation(lifetime: Lifetime, turnClient: TurnClient, hostExternalAddress: InetSocketAddress?,
                                      sessionTokenProvider: SessionTokenProvider): TurnAllocationInfo? {
    val relayed = turnClient.allocate(lifetime) ?: return null
    hostExternalAddress?.let { turnClient.createPermission(it) }
    return TurnAllocationInfo(relayedAddress = "${relayed.hostString}:${relayed.port}", turnServerUri = turnClient.url)
  }

  /**
   * Watches the host's external address (STUN, every 30 s) while [lifetime] lives; each change calls
   * [onExternalAddressChanged]. Without STUN servers there is nothing to watch.
   */
  internal fun startHostConnectionHealthChecker(lifetime: LifetimeDefinition, serverInfo: ServerInfoResponse,
                                                onExternalAddressChanged: suspend (Lifetime, InetSocketAddress) -> Unit) {
    val stunServers = CwmStunUtil.filterSimpleStunServers(serverInfo.stunServers)
    if (stunServers.isEmpty()) {
      LOG.info("No STUN servers, host connection health checker is not started")
      return
    }
    val socket = DatagramSocketWrapper(lifetime)
    lifetime.coroutineScope.launch {
      checkHostConnectionHealth(lifetime, 30.seconds, this@RdServerJoinLinkManager, stunServers, socket, AtomicInteger(0),
                                onExternalAddressChanged, SequentialLifetimes(lifetime))
    }
  }

  /** Moves the session's peer-to-peer and TURN transports to the host's new external address. */
  internal suspend fun hostConnectionHealthChecker(connectionsLifetime: LifetimeDefinition,
                                                   sessionConfig: CodeWithMeSessionConnectionConfig,
                                                   lobbyServerSession: LobbyServerSession,
                                                   sessionData: SessionData,
                                                   lobbyClient: LobbyServerClient,
                                                   turnClient: TurnClient?,
                                                   serverInfo: ServerInfoResponse,
                                                   hostCertificate: Lazy<SelfSignedCertificate.SelfSignedCertificateData>,
                                                   hostPeer2PeerDatagramSocketWrapper: IDatagramSocketWrapper?,
                                                   sessionTokenProvider: SessionTokenProvider) {
    val socket = hostPeer2PeerDatagramSocketWrapper as? DatagramSocketWrapper ?: return
    val stunServers = CwmStunUtil.filterSimpleStunServers(serverInfo.stunServers)
    val address = com.jetbrains.rd.platform.codeWithMe.network.quic.StunConnector.getStunnedAddress(connectionsLifetime, stunServers, socket) ?: return
    onJoinLinkAddressChanged(connectionsLifetime.createNested(), address, connectionsLifetime, sessionConfig, lobbyServerSession, sessionData,
                             lobbyClient, Ref.ObjectRef<TurnClient?>().apply { element = turnClient }, serverInfo, hostCertificate,
                             Ref.ObjectRef<DatagramSocketWrapper?>().apply { element = socket }, sessionTokenProvider)
  }

  internal suspend fun onAddressChanged(addressLifetime: Lifetime,
                                        address: InetSocketAddress,
                                        connectionsLifetime: LifetimeDefinition,
                                        sessionConfig: CodeWithMeSessionConnectionConfig,
                                        sessionResponse: CreateSessionResponse,
                                        sessionData: SessionData,
                                        lobbyClient: LobbyServerClient,
                                        turnClient: TurnClient?,
                                        serverInfo: ServerInfoResponse,
                                        hostCertificate: SelfSignedCertificate.SelfSignedCertificateData,
                                        hostPeer2PeerDatagramSocketWrapper: DatagramSocketWrapper?,
                                        sessionTokenProvider: SessionTokenProvider) {
    LOG.info("Host external address of session ${sessionResponse.sessionId} is now ${address.toQuicUrlString()}")
    if (sessionConfig.turnRelayEnabled && turnClient != null) turnClient.createPermission(address)
    if (sessionConfig.p2pEnabled || turnClient != null) {
      // Guests that join from now on get the new address; listen for them for as long as it holds.
      RdServerLobbySessionManager.getInstance(project).listenForConnectedClients(
        lobbyClient = lobbyClient,
        sessionLifetime = addressLifetime,
        clientConnectionEndpoint = sessionResponse.listenForClientConnectionEndpoint,
        hostDatagramSocketWrapper = hostPeer2PeerDatagramSocketWrapper,
        turnClient = turnClient,
        sessionUpdateToken = sessionResponse.sessionUpdateToken,
        hostCertificate = hostCertificate,
      )
    }
  }

  /** Removes the session at the lobby, retrying; it outlives the project, so it runs on its own. */
  @OptIn(DelicateCoroutinesApi::class)
  internal fun scheduleSessionRemoval(sessionClient: LobbyServerSessionClient) {
    GlobalScope.launch(Dispatchers.IO) { removeSessionWithRetry(sessionClient) }
  }

  companion object {
    fun getInstance(project: Project): RdServerJoinLinkManager = project.service()

    /** The lobby region the host asks for, from the setting codeWithMe.lobby.forceRegion (none by default). */
    val forceRegionRegistryValue: String?
      get() = System.getProperty("codeWithMe.lobby.forceRegion")?.takeIf { it.isNotBlank() }

    /**
     * Runs [block], and after a failure again up to [maxRetries] times, waiting [retryPeriodSeconds]
     * and doubling the wait each time. The last failure is logged and null returned.
     */
    suspend fun <T> withExponentialRetry(retryPeriodSeconds: Double, maxRetries: Int, errorMessageLabel: String,
                                         block: suspend () -> T): T? {
      var attempt = 0
      while (true) {
        try {
          return block()
        }
        catch (e: kotlinx.coroutines.CancellationException) {
          throw e
        }
        catch (t: Throwable) {
          if (attempt >= maxRetries) {
            LOG.warn("$errorMessageLabel (gave up after ${attempt + 1} attempts)", t)
            return null
          }
          LOG.info("$errorMessageLabel (attempt ${attempt + 1}): ${t.message}")
          delay((retryPeriodSeconds * 2.0.pow(attempt) * 1000).toLong())
          attempt++
        }
      }
    }
  }
}

internal fun InetSocketAddress.toQuicUrlString(): String = "quic://$hostString:$port"
