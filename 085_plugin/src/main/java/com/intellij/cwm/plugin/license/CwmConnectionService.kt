/*
 * Keeps one remote collaboration session per project: the connect methods start a lobby session
 * client, wait for its session and store it in an atomic reference, and endSession notifies
 * message bus listeners and then terminates that session's lifetime. Private helpers decide which
 * transports are enabled by running ordered chains of checks, find public addresses by querying
 * STUN servers, allocate TURN relays, serve QUIC connections on those sockets, and prepare and
 * start a session on a found address. Log text, some message keys and the public key constants
 * come from decryptString, which reads a string table built once in the companion's init and
 * caches each result.
 */
package com.intellij.cwm.plugin.license

import com.intellij.codeWithMe.lobby.LobbyClient
import com.intellij.codeWithMe.lobby.LobbySessionClient
import com.intellij.cwm.plugin.security.crypto.CwmServerCrypto
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.rd.util.startChildBackgroundAsync
import com.intellij.openapi.rd.util.startWithBackgroundProgressAsync
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.jetbrains.codeWithMe.model.LicensedTransport
import com.jetbrains.codeWithMe.model.ServerInfo
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.codeWithMe.model.TurnRelayAddress
import com.jetbrains.codeWithMe.model.TurnServerInfo
import com.jetbrains.rd.platform.codeWithMe.auth.SessionTokenProvider
import com.jetbrains.rd.platform.codeWithMe.common.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.common.SessionEndReasonData
import com.jetbrains.rd.platform.codeWithMe.common.settings.quic.QuicSettings
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdserver.CodeWithMePluginBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.asCompletableFuture
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.Lazy
import kotlin.time.toJavaDuration

/**
 * A project-level service, so each project has its own instance. Every lifetime it creates is
 * nested in or bound to serviceLifetime, except the end-of-session listener, which runs on the
 * eternal lifetime.
 */
@Service(Service.Level.PROJECT)
class CwmConnectionService(
  private val project: Project,
  private val scope: CoroutineScope,
) : LifetimedService() {
  /**
   * Written only after awaitSession returns, so the getters below return null until a connect call
   * completes. Being atomic, it can be read from any thread without locking.
   */
  private val sessionRef = AtomicReference<CwmSession?>()

  private val connectedAddressRef = AtomicReference<InetSocketAddress?>(null)

  val sessionUrl: URI?
    get() = sessionRef.get()?.uri

  val session: CwmSession?
    get() = sessionRef.get()

  val sessionName: String?
    get() = sessionRef.get()?.name

  /**
   * Listeners are told synchronously, before the session lifetime is terminated, so they can still
   * use the session's resources. If no session is stored, nothing is published.
   */
  fun endSession(reasonData: SessionEndReasonData) {
    val session = sessionRef.get() ?: return
    project.messageBus.syncPublisher(CodeWithMeSessionListener.TOPIC).sessionEnded(reasonData.reason, session)
    session.lifetimeDefinition.terminate()
  }

  /**
   * If a session URI is already stored, the same URI is returned at once and no new client is
   * started. Otherwise two separate nested lifetimes are created: baseLifetime owns the lobby
   * client and turnClientLifetime is passed to awaitSession. The future completes with the session
   * URI, or exceptionally if starting or waiting fails.
   */
  fun connect(localDebugInterface: String, localDebugPort: Int): CompletionStage<URI> {
    sessionUrl?.let { return CompletableFuture.completedFuture(it) }

    val baseLifetime = serviceLifetime.createNested()
    val turnClientLifetime = serviceLifetime.createNested()
    // The work runs as a background child of the service's coroutine scope. asCompletableFuture
    // turns the deferred result into a Java CompletionStage for callers that do not use
    // coroutines.
    return scope.startChildBackgroundAsync {
      val lobbySessionClient = LobbySessionClient.start(project, baseLifetime, localDebugInterface, localDebugPort)
      startSessionListening(lobbySessionClient)
      val session = lobbySessionClient.awaitSession(turnClientLifetime)
      sessionRef.set(session)
      session.uri
    }.asCompletableFuture()
  }

  /**
   * Same flow as connect but shown with a background progress indicator, and both the lobby client
   * and awaitSession use serviceLifetime directly, with no nested lifetimes. The progress title is
   * a bundle message whose key comes from decryptString.
   */
  fun connectWithProgress(): CompletionStage<URI> {
    sessionUrl?.let { return CompletableFuture.completedFuture(it) }

    return serviceLifetime.startWithBackgroundProgressAsync(
      project,
      CodeWithMePluginBundle.message(decryptString(-1317288035, 1317296467, 78626715983L.toInt())),
      false,
    ) {
      val lobbySessionClient = LobbySessionClient.start(project, serviceLifetime)
      startSessionListening(lobbySessionClient)
      val session = lobbySessionClient.awaitSession(serviceLifetime)
      sessionRef.set(session)
      session.uri
    }.asCompletableFuture()
  }

  /**
   * The listener runs on Lifetime.Eternal, so it is not cancelled when the service is disposed.
   * When the lobby client reports the session end, the reason it returns is passed to endSession.
   */
  private fun startSessionListening(lobbySessionClient: LobbySessionClient) {
    Lifetime.Eternal.launchBackground {
      endSession(lobbySessionClient.awaitSessionEnd())
    }
  }

  /**
   * Each transport is enabled only if its whole check chain passes in hasLicensedProduct.
   * Peer-to-peer QUIC first adds a check that always passes, then the STUN check. Jitsi adds one
   * extra check, and TURN relay adds two: turnSupport and then the server-list check. The two
   * message strings per transport are the advice passed to the no-license and unsupported-license
   * checks.
   */
  private fun buildSessionConfig(
    serverInfo: ServerInfo,
    simpleStunServers: List<StunTurnUrl>,
    turnServers: List<TurnServerInfo>
  ): SessionConfig {
    // toInt keeps only the low 32 bits of the long literal. The same seed is used by every
    // decryptString call in this method.
    val seed = 20070072353886L.toInt()
    val wsRelayAllowed = hasLicensedProduct(
      serverInfo,
      LicensedTransport.WsRelay,
      decryptString(309803661, -309790104, seed),
      decryptString(309803650, 309816608, seed),
    )
    val peer2PeerAllowed = hasLicensedProduct(
      serverInfo,
      LicensedTransport.Peer2PeerQuic,
      decryptString(309803651, -309812354, seed),
      decryptString(309803648, -309789987, seed),
      { Pair(true, "") },
      { stunSupport(simpleStunServers) }
    )
    val jitsiTelephonyAllowed = hasLicensedProduct(
      serverInfo,
      LicensedTransport.JitsiTelephony,
      decryptString(309803649, -309803155, seed),
      decryptString(309803654, 309801247, seed),
      { jitsiSupport() }
    )
    val directTcpAllowed = hasLicensedProduct(
      serverInfo,
      LicensedTransport.DirectTcp,
      decryptString(309803655, -309820578, seed),
      decryptString(309803652, -309793438, seed),
    )
    val turnRelayAllowed = hasLicensedProduct(
      serverInfo,
      LicensedTransport.TurnRelayQuic,
      decryptString(309803653, -309819403, seed),
      decryptString(309803674, 309808984, seed),
      { turnSupport() },
      { turnServerSupport(turnServers) }
    )
    return SessionConfig(
      isWsRelayEnabled = wsRelayAllowed,
      isDirectTcpEnabled = directTcpAllowed,
      isJitsiTelephonyEnabled = jitsiTelephonyAllowed,
      isP2pEnabled = peer2PeerAllowed,
      isTurnRelayEnabled = turnRelayAllowed
    )
  }

  /**
   * Fails fast with an IllegalStateException from error if the URL cannot be parsed; the message
   * includes the raw URL. InetAddress.getByName resolves the host at this point, so it can block
   * on DNS and throw UnknownHostException.
   */
  private fun createTurnClient(
    turnClientLifetime: Lifetime,
    turnServerUrl: String,
    turnServerUsername: String,
    turnServerPassword: String
  ): TurnClient {
    val seed = 18615838647686L.toInt()
    val parsedTurnServerUrl = StunTurnUrl.tryParse(turnServerUrl) ?: error(decryptString(-1450403005, 1450407714, seed) + turnServerUrl + "")

    val turnServerAddress = InetSocketAddress(
      InetAddress.getByName(parsedTurnServerUrl.host),
      parsedTurnServerUrl.portNotNull
    )

    CwmLogger.getLogger().info(decryptString(-1450403008, -1450397692, seed) + turnServerAddress.printToString())

    return TurnClient(
      turnClientLifetime,
      turnServerAddress,
      turnServerUsername,
      turnServerPassword
    )
  }

  /**
   * Returns null on any failure, so the caller can go on without a relay address. Allocation uses
   * the STUN-mapped address, and the QUIC server is started on the TURN client's own socket, so
   * incoming relayed traffic is accepted there. The QUIC server is bound to
   * turnConnectionLifetime.
   */
  private suspend fun allocateTurn(
    turnConnectionLifetime: Lifetime,
    turnClient: TurnClient,
    mappedAddress: InetSocketAddress,
    sessionTokenProvider: SessionTokenProvider
  ): TurnRelayAddress? {
    val seed = 26802231415035L.toInt()
    CwmLogger.getLogger().debug { decryptString(-1635504580, -1635495257, seed) }
    try {
      // If this throws, no QUIC server is started for this client and the catch block returns
      // null.
      val allocationInfo = turnClient.checkAndAllocate(mappedAddress)
      val socketWrapper = turnClient.socket

      val relayedAddress = allocationInfo.relayedAddress

      connectTurnSocket(
        turnConnectionLifetime,
        socketWrapper,
        TransportType.TurnRelayQuic,
        { turnClient },
        sessionTokenProvider
      )

      CwmLogger.getLogger().info(decryptString(-1635504581, 1635503110, seed) + relayedAddress)
      // The relayed address is formatted the same way as session addresses, using addressString.
      return TurnRelayAddress(relayedAddress.addressString())
    }
    catch (e: Throwable) {
      CwmLogger.getLogger().error(decryptString(-1635504582, -1635502547, seed) + e.message, e)
      return null
    }
  }

  /**
   * Credentials and the keep-alive period are read once, when the server is created. Each accepted
   * signal gets a new ConnectionAcceptor that shares the same lifetime and token provider. The
   * advise subscription ends together with the lifetime.
   */
  private fun connectTurnSocket(
    lifetime: Lifetime,
    datagramSocketWrapper: IDatagramSocketWrapper,
    transportType: TransportType,
    onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)? = null,
    sessionTokenProvider: SessionTokenProvider
  ) {
    CwmLogger.getLogger().info(decryptString(148413944, 148409295, 49821472203579L.toInt()) + transportType)

    val cwmServerCrypto = CwmServerCrypto.getInstance(project).credentials
    val keepAlivePeriod = QuicSettings.keepAlivePeriod.value.toJavaDuration()

    QuicServer(lifetime, datagramSocketWrapper, keepAlivePeriod).acceptSignal.advise(lifetime) {
      ConnectionAcceptor(
        transportType,
        cwmServerCrypto,
        onConnectionLifetimeTermination,
        lifetime,
        sessionTokenProvider,
      ).connectionAdvice(it)
    }
  }

  /**
   * Tries the STUN servers one after another on a single shared socket. A server that returns no
   * mapped address is skipped at once, with no delay. After each success, the callback gets a
   * fresh lifetime from SequentialLifetimes, which ends the lifetime given for the previous
   * address, and then the loop waits for the delay. Example with servers A (fails), B and C: A is
   * skipped, B's address gets lifetime L1, then after 10 seconds C's address gets L2 and L1 is
   * terminated.
   */
  private fun startStunDiscovery(
    lifetime: Lifetime,
    serverInfo: ServerInfo,
    delay: java.time.Duration = java.time.Duration.ofSeconds(10),
    onAddressDiscovered: suspend (Lifetime, InetSocketAddress) -> Unit = { _, _ -> },
  ) {
    CwmLogger.getLogger().info(decryptString(804003827, 804015625, 138271373107518L.toInt()))
    val stunServers = CwmStunUtil.filterSimpleStunServers(serverInfo.iceServers)
    val attempt = AtomicInteger(0)
    val socket = DatagramSocketWrapper(lifetime)
    val addressLifetimes = SequentialLifetimes(lifetime)
    lifetime.launchBackground {
      for (stunServer in stunServers) {
        // Checked before each server, so ending the lifetime stops discovery between attempts. It
        // does not interrupt a query that is already running.
        if (lifetime.isNotAlive) break
        attempt.incrementAndGet()
        val mappedAddress = CwmStunUtil.getMappedAddress(socket, stunServer) ?: continue
        onAddressDiscovered(addressLifetimes.next(), mappedAddress)
        kotlinx.coroutines.delay(delay.toMillis())
      }
    }
  }

  /**
   * A TURN allocation is tried only when turn relay is enabled and a client exists. A failed
   * allocation is logged and leaves the relay address null. The method then returns early if
   * addressLifetime has ended or turn relay is disabled, so a session is prepared and started only
   * with turn relay enabled.
   */
  private suspend fun startSessionOnAddress(
    addressLifetime: Lifetime,
    address: InetSocketAddress,
    connectionsLifetime: LifetimeDefinition,
    sessionConfig: SessionConfig,
    sessionResponse: SessionResponse,
    sessionData: SessionData,
    lobbyClient: LobbyClient,
    turnClient: TurnClient?,
    serverInfo: ServerInfo,
    hostCertificate: HostCertificate,
    datagramSocketWrapper: DatagramSocketWrapper,
    sessionTokenProvider: SessionTokenProvider,
  ) {
    val seed = 89383671249799L.toInt()
    val turnRelayAddress = if (!sessionConfig.isTurnRelayEnabled || turnClient == null) {
      null
    }
    else {
      CwmLogger.getLogger().debug { decryptString(-1106868920, 1106859682, seed) }
      allocateTurn(addressLifetime, turnClient, address, sessionTokenProvider) ?: run {
        CwmLogger.getLogger().error(decryptString(-1106868913, 1106850129, seed))
        null
      }
    }
    val addressString = address.addressString()
    if (addressLifetime.isNotAlive || !sessionConfig.isTurnRelayEnabled) return

    CwmLogger.getLogger().debug {
      decryptString(-1106868914, 1106857939, seed) + sessionResponse.sessionId + decryptString(-1106868915, 1106861455, seed)
    }
    // The copy takes the id and key from the server response and the address from this call. It
    // keeps the earlier turnRelayAddress when no new relay was allocated.
    val updatedSessionData = sessionData.copy(
      sessionId = sessionResponse.sessionId,
      sessionKey = sessionResponse.sessionKey,
      address = addressString,
      turnRelayAddress = turnRelayAddress ?: sessionData.turnRelayAddress,
    )
    // The session is prepared before the earlier connections are ended, so the old ones stay up if
    // preparation throws.
    val lobbySession = CwmSessionConnector.getInstance(project).prepareSession(lobbyClient, serverInfo, updatedSessionData, hostCertificate)
    CwmLogger.getLogger().debug { decryptString(-1106868916, 1106860021, seed) }
    // Connections started earlier are replaced by this session
    if (connectionsLifetime.isAlive) {
      connectionsLifetime.terminate()
    }
    // The new session is bound to addressLifetime. When the next STUN result advances
    // SequentialLifetimes, this session is torn down as well.
    CwmSessionConnector.getInstance(project).startSession(
      lobbyClient,
      addressLifetime,
      lobbySession.connectionInfo.hostProtocol,
      datagramSocketWrapper,
      turnClient,
      lobbySession.connectionInfo.clientSettings,
      hostCertificate
    )
    CwmLogger.getLogger().info(
      decryptString(-1106868877, 1106864288, seed) + updatedSessionData.link + decryptString(-1106868878, -1106849732, seed)
    )
  }

  /**
   * Uses hostString, which returns the literal or given host name without a reverse DNS lookup,
   * followed by the port.
   */
  private fun InetSocketAddress.addressString(): String {
    return decryptString(-822891933, -822888262, 138174215754900L.toInt()) + hostString + "" + port
  }

  /**
   * Builds an ordered list: the no-license check, the unsupported-license check, the transport
   * check, and then any extra checks. The checks run in order and stop at the first failure, so
   * the result is the value of the last check that ran. Each check's advice is logged on its own
   * line. Example: if the unsupported-license check fails, the transport check and extra checks
   * never run and false is returned. With no extra checks, at most three run.
   */
  private fun hasLicensedProduct(
    serverInfo: ServerInfo,
    transport: LicensedTransport,
    noLicenseMessage: String,
    unsupportedLicenseMessage: String,
    vararg additionalLicenseCheck: () -> Pair<Boolean, String>
  ): Boolean {
    val seed = 72687164297147L.toInt()
    val checks = listOf<() -> Pair<Boolean, String>>(
      { noLicenseCheck(noLicenseMessage) },
      { unsupportedLicenseCheck(unsupportedLicenseMessage) },
      { transportCheck(serverInfo, transport) },
      *additionalLicenseCheck
    )
    var allowed = true
    val logMessage = buildString {
      append(decryptString(862204235, 862217278, seed) + transport.name + decryptString(862204234, 862198104, seed))
      for (check in checks) {
        // Each check returns a pair of a pass flag and advice text. Text from checks that pass is
        // logged too.
        val (checkResult, checkAdvice) = check()
        allowed = checkResult
        append(checkAdvice).append('\n')
        if (!allowed) break
      }
      append(decryptString(862204233, -862195213, seed) + transport.name + decryptString(862204232, 862218340, seed)).append(allowed)
    }
    CwmLogger.getLogger().info(logMessage)
    return allowed
  }

  companion object {
    /**
     * Declared here, but nothing in this class reads it.
     */
    private const val DEFAULT_MODE = 1

    /**
     * Filled once by the init block below, with one slot per index that decryptString can look up.
     */
    private val strings: Array<String?>

    /**
     * Same size as strings. A slot is filled the first time decryptString asks for that index and
     * is reused afterwards.
     */
    private val cache: Array<String?>

    // Decodes the packed string table: first part with base 8, second part with base 78
    init {
      // Holds up to 51 entries, one for each chunk decoded by the loop.
      val decoded = arrayOfNulls<String>(51)
      var count = 0
      var packed = ""
      var packedLength = "".length
      var chunkLength = 7
      var position = -1
      var xorBase = 8
      var inSecondPart = false
      while (true) {
        // The position is advanced first, so it is one past the length character when the
        // substring is taken.
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var charIndex = 0
        do {
          // The mask repeats every seven characters and is combined with xorBase. This changes
          // from 8 to 78 when the loop moves to the second source.
          val mask = when (charIndex % 7) {
            0 -> 119
            1 -> 19
            2 -> 80
            3 -> 78
            4 -> 49
            5 -> 28
            else -> 66
          }
          chars[charIndex] = (chars[charIndex].code xor (xorBase xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        decoded[count++] = String(chars).intern()
        position += chunkLength
        // While the source has more characters, the character right after the chunk gives the
        // length of the next chunk.
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        // The loop ends after the second source is used up. The first time through, the state is
        // reset to read the second source with chunks of 16.
        if (inSecondPart) break
        packed = ""
        packedLength = "".length
        chunkLength = 16
        position = -1
        xorBase = 78
        inSecondPart = true
      }
      strings = decoded
      cache = arrayOfNulls(51)
    }

    /**
     * Kotlin runs companion initializers in the order they are written. These constants must stay
     * below the init block, because decryptString reads strings and cache, which would still be
     * null above it.
     */
    @JvmField
    val CONFIG_KEY_FIRST: String = decryptString(192085054, -192071130, 101296611607234L.toInt())

    @JvmField
    val CONFIG_KEY_SECOND: String = decryptString(192085055, -192081600, 101296611607234L.toInt())

    @JvmField
    val CONFIG_KEY_THIRD: String = decryptString(192085052, -192083139, 101296611607234L.toInt())

    @JvmField
    val CONFIG_KEY_FOURTH: String = decryptString(192085053, 192074899, 101296611607234L.toInt())

    @JvmField
    val CONFIG_KEY_FIFTH: String = decryptString(192085050, 192080365, 101296611607234L.toInt())

    @JvmField
    val CONFIG_KEY_SIXTH: String = decryptString(192085051, -192054251, 101296611607234L.toInt())

    private val INTERNAL_KEY_FIRST: String = decryptString(192085048, -192057790, 101296611607234L.toInt())

    private val INTERNAL_KEY_SECOND: String = decryptString(192085049, -192058778, 101296611607234L.toInt())

    private val INTERNAL_KEY_THIRD: String = decryptString(192085030, -192063957, 101296611607234L.toInt())

    private val INTERNAL_KEY_FOURTH: String = decryptString(192085031, 192062626, 101296611607234L.toInt())

    private val INTERNAL_KEY_FIFTH: String = decryptString(192085028, -192067174, 101296611607234L.toInt())

    /**
     * OsRegistryConfigProvider is created only when this is first used.
     */
    private val osRegistry: Lazy<OsRegistryConfigProvider> = lazy { OsRegistryConfigProvider() }

    /**
     * The table index comes from XOR-ing indexPart, seed and a fixed constant, keeping the low 16
     * bits. The first character's low byte selects a key from a table, and keyPart XOR seed
     * supplies two starting keys: the low byte for even positions and the next byte for odd ones.
     * Each of the two keys changes after each character it decodes, so the order of characters
     * matters.
     */
    private fun decryptString(indexPart: Int, keyPart: Int, seed: Int): String {
      val index = (indexPart xor seed xor 0xffffbed4.toInt()) and 0xffff
      if (cache[index] == null) {
        val chars: CharArray = strings[index]!!.toCharArray()
        val key = when (chars[0].code and 0xff) {
          0 -> 24; 1 -> 250; 2 -> 241; 3 -> 113; 4 -> 225; 5 -> 163; 6 -> 154; 7 -> 101
          8 -> 17; 9 -> 6; 10 -> 172; 11 -> 152; 12 -> 234; 13 -> 37; 14 -> 109; 15 -> 107
          16 -> 170; 17 -> 246; 18 -> 169; 19 -> 249; 20 -> 130; 21 -> 178; 22 -> 10; 23 -> 65
          24 -> 218; 25 -> 223; 26 -> 200; 27 -> 210; 28 -> 93; 29 -> 76; 30 -> 238; 31 -> 219
          32 -> 159; 33 -> 18; 34 -> 126; 35 -> 117; 36 -> 89; 37 -> 110; 38 -> 68; 39 -> 190
          40 -> 173; 41 -> 97; 42 -> 215; 43 -> 166; 44 -> 202; 45 -> 193; 46 -> 195; 47 -> 5
          48 -> 217; 49 -> 221; 50 -> 213; 51 -> 229; 52 -> 201; 53 -> 43; 54 -> 143; 55 -> 57
          56 -> 66; 57 -> 180; 58 -> 242; 59 -> 54; 60 -> 132; 61 -> 81; 62 -> 227; 63 -> 14
          64 -> 211; 65 -> 105; 66 -> 208; 67 -> 77; 68 -> 12; 69 -> 16; 70 -> 34; 71 -> 174
          72 -> 189; 73 -> 184; 74 -> 27; 75 -> 52; 76 -> 245; 77 -> 139; 78 -> 226; 79 -> 167
          80 -> 47; 81 -> 121; 82 -> 247; 83 -> 55; 84 -> 158; 85 -> 20; 86 -> 127; 87 -> 128
          88 -> 104; 89 -> 108; 90 -> 102; 91 -> 199; 92 -> 233; 93 -> 31; 94 -> 194; 95 -> 32
          96 -> 181; 97 -> 155; 98 -> 253; 99 -> 70; 100 -> 240; 101 -> 30; 102 -> 125; 103 -> 21
          104 -> 53; 105 -> 114; 106 -> 244; 107 -> 15; 108 -> 156; 109 -> 46; 110 -> 150; 111 -> 48
          112 -> 8; 113 -> 144; 114 -> 0; 115 -> 220; 116 -> 63; 117 -> 23; 118 -> 153; 119 -> 171
          120 -> 67; 121 -> 230; 122 -> 145; 123 -> 123; 124 -> 252; 125 -> 122; 126 -> 185; 127 -> 204
          128 -> 115; 129 -> 103; 130 -> 80; 131 -> 64; 132 -> 45; 133 -> 13; 134 -> 254; 135 -> 111
          136 -> 134; 137 -> 207; 138 -> 248; 139 -> 116; 140 -> 83; 141 -> 90; 142 -> 95; 143 -> 232
          144 -> 72; 145 -> 237; 146 -> 99; 147 -> 131; 148 -> 146; 149 -> 186; 150 -> 11; 151 -> 187
          152 -> 78; 153 -> 176; 154 -> 133; 155 -> 38; 156 -> 151; 157 -> 214; 158 -> 164; 159 -> 192
          160 -> 135; 161 -> 62; 162 -> 124; 163 -> 2; 164 -> 112; 165 -> 22; 166 -> 98; 167 -> 56
          168 -> 179; 169 -> 119; 170 -> 4; 171 -> 96; 172 -> 191; 173 -> 71; 174 -> 165; 175 -> 82
          176 -> 92; 177 -> 26; 178 -> 148; 179 -> 33; 180 -> 35; 181 -> 106; 182 -> 94; 183 -> 161
          184 -> 39; 185 -> 198; 186 -> 1; 187 -> 188; 188 -> 42; 189 -> 59; 190 -> 91; 191 -> 120
          192 -> 51; 193 -> 177; 194 -> 216; 195 -> 209; 196 -> 255; 197 -> 25; 198 -> 73; 199 -> 44
          200 -> 29; 201 -> 228; 202 -> 231; 203 -> 86; 204 -> 141; 205 -> 100; 206 -> 206; 207 -> 84
          208 -> 142; 209 -> 235; 210 -> 74; 211 -> 88; 212 -> 205; 213 -> 243; 214 -> 138; 215 -> 160
          216 -> 61; 217 -> 236; 218 -> 118; 219 -> 41; 220 -> 87; 221 -> 136; 222 -> 182; 223 -> 85
          224 -> 137; 225 -> 58; 226 -> 224; 227 -> 175; 228 -> 239; 229 -> 162; 230 -> 40; 231 -> 222
          232 -> 157; 233 -> 9; 234 -> 196; 235 -> 147; 236 -> 251; 237 -> 7; 238 -> 140; 239 -> 75
          240 -> 19; 241 -> 50; 242 -> 69; 243 -> 168; 244 -> 49; 245 -> 197; 246 -> 28; 247 -> 60
          248 -> 36; 249 -> 183; 250 -> 212; 251 -> 149; 252 -> 129; 253 -> 3; 254 -> 203
          else -> 79
        }
        val mixed = keyPart xor seed
        // The result is wrapped into 0..255. For example, a low byte of 10 with a table key of 20
        // gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - key
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - key
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key is rotated right by three bits within a byte and XOR-ed with the character
            // just decoded. The next even character therefore depends on this output.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached, so repeated calls with the same index return the same String
        // instance without decoding again.
        cache[index] = String(chars).intern()
      }
      return cache[index] as String
    }
  }
}
