/*
 * Runs a per-project service that holds the current collaboration session and sets up the network
 * paths a host offers to guests. Constant strings are kept in an encoded table that the companion
 * initializer builds once; decryptString decodes each entry on first use and caches it.
 * startSession and connectLocalDebug return the existing session URI if there is one, otherwise
 * they derive one from addressRef, which local debug setup and STUN discovery both write.
 * buildSessionConfig chooses transports through tryConnectionMethod; connectToHost may allocate a
 * TURN relay, registers the session with the lobby and starts the host connection, and
 * startQuicServer passes each accepted QUIC connection to the host dispatcher.
 */
package com.intellij.cwm.plugin.license

import com.intellij.codeWithMe.lobby.LobbyClient
import com.intellij.codeWithMe.lobby.LobbySessionClient
import com.intellij.cwm.plugin.host.HostConnectionService
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.rd.util.startChildBackgroundAsync
import com.intellij.openapi.rd.util.startWithBackgroundProgressAsync
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.jetbrains.codeWithMe.model.ConnectionAddress
import com.jetbrains.codeWithMe.model.ConnectionMethod
import com.jetbrains.codeWithMe.model.ServerInfo
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.codeWithMe.model.TurnServer
import com.jetbrains.rd.platform.codeWithMe.auth.SessionTokenProvider
import com.jetbrains.rd.platform.codeWithMe.connection.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.connection.SessionEndReason
import com.jetbrains.rd.platform.codeWithMe.connection.settings.ConnectionSettings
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
import kotlin.time.toJavaDuration

/**
 * Project-level service, so each open project gets its own instance with its own session and
 * address state; the injected scope runs the background work started by connectLocalDebug.
 */
@Service(Service.Level.PROJECT)
class ConnectionService(private val project: Project, private val scope: CoroutineScope) : LifetimedService() {
  companion object {
    private const val MAX_SESSIONS = 1

    // Encoded string table and the cache of already decoded entries
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings and the same size, so each entry is decoded at most once
     * and later calls return the interned result.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Exposed as plain static fields for Java callers; all of these are assigned in the init block
     * below.
     */
    @JvmField
    val SESSION_URI_SCHEME: String
    @JvmField
    val SESSION_URI_HOST: String
    @JvmField
    val SESSION_URI_PATH: String
    @JvmField
    val SESSION_ID_PREFIX: String
    @JvmField
    val SESSION_ID_SUFFIX: String
    @JvmField
    val SESSION_TOKEN_KEY: String

    private val CONFIG_SECTION: String
    private val CONFIG_KEY: String
    private val CONFIG_PATH: String
    private val CONFIG_VALUE: String
    private val CONFIG_NAME: String

    /**
     * The outer loop makes two passes over a data string, each with its own starting chunk length
     * and key. In each chunk every char is XORed with chunkKey XOR a mask that cycles through
     * seven values by position, so positions 0 and 7 use the same mask. The char just after a
     * chunk gives the next chunk's length, and each decoded chunk fills the next slot in strings.
     */
    init {
      val stringKey = 11924211868054L
      val strings = arrayOfNulls<String>(51)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 7
      var position = -1
      var chunkKey = 83
      var secondPass = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          val mask = when (index % 7) {
            0 -> 41
            1 -> 85
            2 -> 108
            3 -> 98
            4 -> 46
            5 -> 59
            else -> 38
          }
          chars[index] = (chars[index].code xor (chunkKey xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Interning makes equal decoded strings share one instance, and count is the next free
        // slot in the 51-entry table.
        strings[count++] = String(chars).intern()
        position += chunkLength
        // When no data is left, the first pass switches to the second data string with length 16
        // and key 39, and the second pass ends the loop.
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (secondPass) {
          break
        }
        secondPass = true
        data = ""
        dataLength = data.length
        chunkLength = 16
        position = -1
        chunkKey = 39
      }
      // Both arrays must be assigned before the decryptString calls below, because decryptString
      // reads them directly.
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(51)

      // Only the low 32 bits of stringKey reach decryptString, because toInt truncates the Long;
      // the same holds for every stringKey in this class.
      SESSION_URI_SCHEME = decryptString(-1382675942, 1382652634, stringKey.toInt())
      SESSION_URI_HOST = decryptString(-1382675941, 1382671992, stringKey.toInt())
      SESSION_URI_PATH = decryptString(-1382675944, 1382671877, stringKey.toInt())
      SESSION_ID_PREFIX = decryptString(-1382675943, -1382671050, stringKey.toInt())
      SESSION_ID_SUFFIX = decryptString(-1382675938, -1382651284, stringKey.toInt())
      SESSION_TOKEN_KEY = decryptString(-1382675937, -1382676785, stringKey.toInt())
      CONFIG_SECTION = decryptString(-1382675940, 1382645932, stringKey.toInt())
      CONFIG_KEY = decryptString(-1382675939, -1382670758, stringKey.toInt())
      CONFIG_PATH = decryptString(-1382675966, 1382653969, stringKey.toInt())
      CONFIG_VALUE = decryptString(-1382675965, 1382664954, stringKey.toInt())
      CONFIG_NAME = decryptString(-1382675968, 1382660917, stringKey.toInt())
    }

    /**
     * Built on first access only, and Kotlin's default lazy is synchronized, so concurrent first
     * reads still create a single provider.
     */
    private val osRegistryConfigLazy = lazy { OsRegistryConfigProvider() }

    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The table index is id XOR key XOR a fixed constant, keeping only the low 16 bits; the
      // cache is checked before any decoding work is done.
      val index = (id xor key xor 0xffffaba4.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the entry's first char selects an offset from a fixed byte table; any byte
      // not listed falls to the else branch.
      val offset = when (chars[0].code and 0xff) {
        0 -> 61; 1 -> 247; 2 -> 92; 3 -> 63; 4 -> 139; 5 -> 75; 6 -> 0; 7 -> 241; 8 -> 101; 9 -> 191
        10 -> 37; 11 -> 129; 12 -> 111; 13 -> 189; 14 -> 235; 15 -> 185; 16 -> 156; 17 -> 233; 18 -> 163; 19 -> 50
        20 -> 206; 21 -> 165; 22 -> 49; 23 -> 198; 24 -> 144; 25 -> 46; 26 -> 148; 27 -> 22; 28 -> 32; 29 -> 219
        30 -> 20; 31 -> 105; 32 -> 5; 33 -> 126; 34 -> 230; 35 -> 9; 36 -> 209; 37 -> 74; 38 -> 190; 39 -> 182
        40 -> 102; 41 -> 116; 42 -> 1; 43 -> 149; 44 -> 138; 45 -> 15; 46 -> 214; 47 -> 113; 48 -> 131; 49 -> 176
        50 -> 150; 51 -> 167; 52 -> 4; 53 -> 246; 54 -> 60; 55 -> 40; 56 -> 226; 57 -> 72; 58 -> 109; 59 -> 52
        60 -> 51; 61 -> 179; 62 -> 222; 63 -> 154; 64 -> 18; 65 -> 133; 66 -> 6; 67 -> 29; 68 -> 3; 69 -> 141
        70 -> 123; 71 -> 13; 72 -> 23; 73 -> 224; 74 -> 73; 75 -> 215; 76 -> 221; 77 -> 110; 78 -> 59; 79 -> 225
        80 -> 152; 81 -> 125; 82 -> 112; 83 -> 200; 84 -> 48; 85 -> 180; 86 -> 134; 87 -> 127; 88 -> 142; 89 -> 84
        90 -> 239; 91 -> 164; 92 -> 83; 93 -> 118; 94 -> 240; 95 -> 87; 96 -> 196; 97 -> 223; 98 -> 218; 99 -> 205
        100 -> 69; 101 -> 169; 102 -> 93; 103 -> 135; 104 -> 147; 105 -> 85; 106 -> 7; 107 -> 115; 108 -> 67; 109 -> 212
        110 -> 44; 111 -> 11; 112 -> 217; 113 -> 242; 114 -> 203; 115 -> 229; 116 -> 166; 117 -> 140; 118 -> 80; 119 -> 56
        120 -> 186; 121 -> 82; 122 -> 104; 123 -> 54; 124 -> 174; 125 -> 130; 126 -> 160; 127 -> 173; 128 -> 161; 129 -> 188
        130 -> 107; 131 -> 19; 132 -> 132; 133 -> 12; 134 -> 202; 135 -> 25; 136 -> 220; 137 -> 145; 138 -> 197; 139 -> 95
        140 -> 238; 141 -> 181; 142 -> 157; 143 -> 128; 144 -> 175; 145 -> 171; 146 -> 31; 147 -> 192; 148 -> 78; 149 -> 88
        150 -> 65; 151 -> 96; 152 -> 53; 153 -> 201; 154 -> 211; 155 -> 90; 156 -> 71; 157 -> 43; 158 -> 234; 159 -> 24
        160 -> 122; 161 -> 39; 162 -> 27; 163 -> 97; 164 -> 146; 165 -> 120; 166 -> 55; 167 -> 194; 168 -> 232; 169 -> 36
        170 -> 158; 171 -> 231; 172 -> 77; 173 -> 136; 174 -> 89; 175 -> 193; 176 -> 210; 177 -> 79; 178 -> 244; 179 -> 103
        180 -> 57; 181 -> 187; 182 -> 86; 183 -> 76; 184 -> 204; 185 -> 81; 186 -> 254; 187 -> 58; 188 -> 183; 189 -> 66
        190 -> 47; 191 -> 108; 192 -> 252; 193 -> 35; 194 -> 64; 195 -> 195; 196 -> 38; 197 -> 249; 198 -> 208; 199 -> 137
        200 -> 62; 201 -> 172; 202 -> 106; 203 -> 253; 204 -> 216; 205 -> 28; 206 -> 70; 207 -> 143; 208 -> 177; 209 -> 91
        210 -> 124; 211 -> 33; 212 -> 21; 213 -> 30; 214 -> 184; 215 -> 34; 216 -> 68; 217 -> 245; 218 -> 178; 219 -> 207
        220 -> 2; 221 -> 213; 222 -> 243; 223 -> 168; 224 -> 17; 225 -> 8; 226 -> 10; 227 -> 100; 228 -> 26; 229 -> 99
        230 -> 159; 231 -> 170; 232 -> 236; 233 -> 255; 234 -> 151; 235 -> 14; 236 -> 119; 237 -> 228; 238 -> 248; 239 -> 162
        240 -> 41; 241 -> 121; 242 -> 250; 243 -> 251; 244 -> 153; 245 -> 94; 246 -> 237; 247 -> 45; 248 -> 98; 249 -> 227
        250 -> 117; 251 -> 16; 252 -> 42; 253 -> 155; 254 -> 199
        else -> 114
      }
      // Two 8-bit starting keys come from seed XOR key: the low byte minus offset for even
      // positions and the next byte minus offset for odd positions. Each is wrapped into 0..255,
      // so a low byte of 10 with an offset of 30 gives -20 and then 236.
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each key changes after every use: it is rotated right by 3 within 8 bits and XORed with
      // the just-decoded char, so a key of 1 rotates to 32 before that XOR. Every char therefore
      // depends on all earlier chars at the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The decoded value is stored at the same index as its source entry, so the next call with a
      // matching id and key returns early.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }

  /**
   * Holds the active session; the URI, connection and id getters below all read it and return null
   * when no session is set.
   */
  private val sessionRef = AtomicReference<SessionConnection>()
  /**
   * Most recently known host address. connectLocalDebug and startStunDiscovery write it, and
   * startSession reads it when no session URI exists yet.
   */
  private val addressRef = AtomicReference<InetSocketAddress>(null)

  fun getSessionUri(): URI? {
    return sessionRef.get()?.uri
  }

  fun getSessionConnection(): SessionConnection? {
    return sessionRef.get()
  }

  fun getSessionId(): String? {
    return sessionRef.get()?.sessionId
  }

  /**
   * Does nothing without a session. Listeners get sessionEnded while the connection's lifetime is
   * still alive, and only afterwards is that lifetime terminated.
   */
  fun endSession(reasonData: SessionEndReason) {
    val sessionConnection = sessionRef.get() ?: return
    project.messageBus.syncPublisher(CodeWithMeSessionListener.TOPIC).sessionEnded(reasonData.reason, sessionConnection)
    sessionConnection.lifetime.terminate()
  }

  /**
   * Returns the current session URI at once if there is one; otherwise it builds the address from
   * the given interface and port, stores it in addressRef and completes with a URI made from that
   * address.
   */
  fun connectLocalDebug(localDebugInterface: String, localDebugPort: Int): CompletionStage<URI> {
    return getSessionUri()?.let { sessionUri ->
      CompletableFuture.completedFuture(sessionUri)
    } ?: let {
      // Both lifetimes are nested in the service lifetime, and the termination hook links them so
      // that ending connectionsLifetime also ends connectionLifetime.
      val connectionsLifetime = serviceLifetime.createNested()
      val connectionLifetime = serviceLifetime.createNested()
      scope.startChildBackgroundAsync {
        val address = InetSocketAddress(localDebugInterface, localDebugPort)
        addressRef.set(address)
        connectionsLifetime.onTermination { connectionLifetime.terminate() }
        URI(address.describeAddress())
      }.asCompletableFuture()
    }
  }

  /**
   * Like connectLocalDebug, this returns the existing session URI when one exists; otherwise it
   * runs under a background progress indicator whose title is a bundle message.
   */
  fun startSession(): CompletionStage<URI> {
    val stringKey = 135656654261827L
    return getSessionUri()?.let { sessionUri ->
      CompletableFuture.completedFuture(sessionUri)
    } ?: let {
      val sessionLifetime = serviceLifetime
      val message = CodeWithMePluginBundle.message(decryptString(-112195920 - 8399, -112195920 - 23844, stringKey.toInt()))
      sessionLifetime.startWithBackgroundProgressAsync(project, message, false) {
        // The session URI is checked again inside the task in case it was set in the meantime; if
        // not, the URI is built from addressRef.
        getSessionUri() ?: URI(addressRef.get().describeAddress())
      }.asCompletableFuture()
    }
  }

  private fun startLobbyListener(lobbySessionClient: LobbySessionClient) {
    // Launched on the eternal lifetime, so ending the service lifetime does not cancel listening.
    Lifetime.Eternal.launchBackground {
      lobbySessionClient.startListening()
    }
  }

  /**
   * Decides each transport on its own through tryConnectionMethod. Peer-to-peer QUIC also needs a
   * non-empty STUN list, and TURN relay needs a non-empty TURN list.
   */
  private fun buildSessionConfig(
    serverInfo: ServerInfo,
    simpleStunServers: List<StunTurnUrl>,
    turnServers: List<TurnServer>,
  ): SessionConfig {
    val stringKey = 104938669348360L
    val webSocketEnabled = tryConnectionMethod(serverInfo, ConnectionMethod.WsRelay,
                                               decryptString(266596380 - 12913, -266596380 - -16200, stringKey.toInt()),
                                               decryptString(266596380 - 12920, -266596380 - 3120, stringKey.toInt()))
    val p2pQuicEnabled = tryConnectionMethod(serverInfo, ConnectionMethod.Peer2PeerQuic,
                                             decryptString(266596380 - 12919, -266596380 - -4687, stringKey.toInt()),
                                             decryptString(266596380 - 12918, 266596380 - 27576, stringKey.toInt()),
                                             { true to "${ConnectionMethod.Peer2PeerQuic.name} is available" },
                                             { simpleStunServers.isNotEmpty() to "STUN servers: ${simpleStunServers.size}" })
    val jitsiEnabled = tryConnectionMethod(serverInfo, ConnectionMethod.JitsiTelephony,
                                           decryptString(266596380 - 12917, 266596380 + 166, stringKey.toInt()),
                                           decryptString(266596380 - 12924, -266596380 - -22746, stringKey.toInt()),
                                           { true to "${ConnectionMethod.JitsiTelephony.name} is available" })
    val useP2pTcp = tryConnectionMethod(serverInfo, ConnectionMethod.DirectTcp,
                                        decryptString(266596380 - 12923, 266596380 - 23992, stringKey.toInt()),
                                        decryptString(266596380 - 12922, -266596380 - -3047, stringKey.toInt()))
    val turnEnabled = tryConnectionMethod(serverInfo, ConnectionMethod.TurnRelayQuic,
                                          decryptString(266596380 - 12921, 266596380 - 8689, stringKey.toInt()),
                                          decryptString(266596380 - 12896, -266596380 - -23357, stringKey.toInt()),
                                          { true to "${ConnectionMethod.TurnRelayQuic.name} is available" },
                                          { turnServers.isNotEmpty() to "TURN servers: ${turnServers.size}" })
    // Arguments are positional in the order web socket, direct TCP, Jitsi, peer-to-peer QUIC,
    // TURN, which is not the order they are computed in, so keep this order if SessionConfig
    // changes.
    return SessionConfig(webSocketEnabled, useP2pTcp, jitsiEnabled, p2pQuicEnabled, turnEnabled)
  }

  private fun createTurnClient(
    turnClientLifetime: Lifetime,
    turnServerUrl: String,
    turnServerUsername: String,
    turnServerPassword: String,
  ): TurnClient {
    val stringKey = 137898151866807L
    // A URL that does not parse fails through error, which throws IllegalStateException with the
    // URL appended to the message.
    val stunTurnServer = StunTurnUrl.tryParse(turnServerUrl)
                         ?: error(decryptString(363063900 + (-4186).toChar().code, 363063900 + (-9520).toChar().code,
                                                stringKey.toInt()) + turnServerUrl + "")
    // InetAddress.getByName resolves the host name and may block on a DNS lookup.
    val address = InetSocketAddress(InetAddress.getByName(stunTurnServer.host), stunTurnServer.portNotNull)
    LOG.info(decryptString(363063900 + (-4187).toChar().code, 363063900 + (-2842).toChar().code,
                           stringKey.toInt()) + address.printToString())

    return TurnClient(turnClientLifetime, address, turnServerUsername, turnServerPassword)
  }

  /**
   * Asks the TURN server for a relay bound to the mapped address, then serves QUIC over the TURN
   * client's socket. Returns the relayed address as text, or null after logging any failure.
   */
  private suspend fun allocateTurnRelay(
    turnConnectionLifetime: Lifetime,
    turnClient: TurnClient,
    mappedAddress: InetSocketAddress,
    sessionTokenProvider: SessionTokenProvider,
  ): ConnectionAddress? {
    val stringKey = 66445133365187L
    LOG.debug { decryptString(-1989249390 + -(-7650).toChar().code, 1989249390 + (-22376).toChar().code, stringKey.toInt()) }
    try {
      val allocationInfo = turnClient.checkAndAllocate(mappedAddress)
      val turnSocket = turnClient.socket
      val relayedAddress = allocationInfo.relayedAddress
      // When a peer's connection lifetime ends, that peer's permission on the TURN server is
      // deleted.
      startQuicServer(turnConnectionLifetime, turnSocket, TransportType.TurnRelayQuic, { peerAddress ->
        turnClient.deletePermission(peerAddress)
      }, sessionTokenProvider)
      LOG.info(decryptString(-1989249390 + -(-7649).toChar().code, -1989249390 + -(-12020).toChar().code,
                             stringKey.toInt()) + relayedAddress)
      return ConnectionAddress(relayedAddress.describeAddress())
    }
    catch (e: Throwable) {
      LOG.error(decryptString(-1989249390 + -(-7648).toChar().code, -1989249390 + -(-16035).toChar().code,
                              stringKey.toInt()) + e.message, e)
      return null
    }
  }

  /**
   * Each connection that the QUIC server accepts on the given socket goes to the project's host
   * connection dispatcher with this lifetime, transport type, token provider and optional
   * termination callback; the subscription ends with the lifetime.
   */
  private fun startQuicServer(
    lifetime: Lifetime,
    datagramSocketWrapper: IDatagramSocketWrapper,
    transportType: TransportType,
    onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)? = null,
    sessionTokenProvider: SessionTokenProvider,
  ) {
    val stringKey = 50834627503517L
    LOG.info(decryptString(605412330 - 19900, -605412330 - -3514, stringKey.toInt()) + transportType)
    val connectionDispatcher = HostConnectionService.getInstance(project).connectionDispatcher
    // Idle timeout comes from connection settings and is converted to a java.time.Duration for
    // QuicServer.
    val idleTimeout = ConnectionSettings.instance.quicIdleTimeout.value.toJavaDuration()

    QuicServer(lifetime, datagramSocketWrapper, idleTimeout).acceptSignal.advise(lifetime) { connection ->
      connectionDispatcher.dispatch(lifetime, connection, transportType, sessionTokenProvider, onConnectionLifetimeTermination)
    }
  }

  /**
   * Polls the STUN servers in turn until the lifetime ends, calling function only when the mapped
   * address changes. The default is a 10 second pause and a no-op callback.
   */
  private fun startStunDiscovery(
    lifetime: Lifetime,
    serverInfo: ServerInfo,
    delay: java.time.Duration = java.time.Duration.ofSeconds(10L),
    function: suspend (Lifetime, InetSocketAddress) -> Unit = { _, _ -> },
  ) {
    LOG.info(decryptString(-1469294700 + -(-1632).toChar().code, -1469425770 - -(-9156).toChar().code,
                           58413024605769L.toInt()))
    val simpleStunServers = CwmStunUtil.filterSimpleStunServers(serverInfo.stunServers)
    val retries = AtomicInteger(0)
    val datagramSocketWrapper = DatagramSocketWrapper(lifetime)
    // Each call to next() ends the lifetime handed out before it, so work tied to an outdated
    // address stops when a new address arrives.
    val socketGuard = SequentialLifetimes(lifetime)

    lifetime.launchBackground {
      while (lifetime.isAlive && simpleStunServers.isNotEmpty()) {
        // Servers are tried round-robin: with three servers, attempts 0, 1, 2 and 3 use indices 0,
        // 1, 2 and 0.
        val stunServer = simpleStunServers[retries.getAndIncrement() % simpleStunServers.size]
        val mappedAddress = CwmStunUtil.getMappedAddress(datagramSocketWrapper, stunServer)
        // getAndSet runs only for a non-null result, so a failed lookup leaves addressRef alone. A
        // result equal to the stored address is stored again but does not trigger the callback.
        if (mappedAddress != null && mappedAddress != addressRef.getAndSet(mappedAddress)) {
          function(socketGuard.next(), mappedAddress)
        }
        kotlinx.coroutines.delay(delay.toMillis())
      }
    }
  }

  /**
   * Sets up the host side for one discovered address. It optionally allocates a TURN relay,
   * publishes the session data through the lobby, ends connectionsLifetime and then starts the
   * lobby connection on addressLifetime.
   */
  private suspend fun connectToHost(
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
    val stringKey = 120662248246142L
    // A relay is tried only when QUIC is enabled and a TURN client exists; an allocation failure
    // is logged and leaves turnRelayData null.
    val turnRelayData = if (sessionConfig.quicEnabled && turnClient != null) {
      LOG.debug { decryptString(562945650 + (-32177).toChar().code, -562945650 - 11832, stringKey.toInt()) }
      allocateTurnRelay(addressLifetime, turnClient, address, sessionTokenProvider) ?: run {
        LOG.error(decryptString(562945650 + (-32172).toChar().code, 562945650 + 22713, stringKey.toInt()))
        null
      }
    }
    else {
      null
    }
    val addressAsText = address.describeAddress()
    // These checks come after the relay allocation, so a relay may already be set up when the
    // method returns early here.
    if (addressLifetime.isNotAlive) {
      return
    }
    if (!sessionConfig.quicEnabled) {
      return
    }

    LOG.debug {
      decryptString(562945650 + (-32171).toChar().code, -562945650 - 22173, stringKey.toInt()) +
      sessionResponse.administrationKey +
      decryptString(562945650 + (-32174).toChar().code, 562945650 + 14098, stringKey.toInt())
    }
    val administrationKey = sessionResponse.administrationKey
    val rdsUrl = sessionResponse.rdsUrl
    // Guests get the TURN relay address if one was allocated, otherwise the QUIC address already
    // in sessionData.
    val quicServerData = turnRelayData ?: sessionData.quicAddress
    val hostSessionData = sessionData.copy(administrationKey = administrationKey, rdsUrl = rdsUrl,
                                           hostAddress = addressAsText, quicAddress = quicServerData)
    val initializeServerEvent = LobbyHostService.getInstance(project).initializeSession(lobbyClient, serverInfo, hostSessionData, hostCertificate)

    LOG.debug { decryptString(562945650 + (-32173).toChar().code, -562945650 + -(-28268).toChar().code, stringKey.toInt()) }
    // Other attempts tied to connectionsLifetime are ended once the lobby has initialized this
    // session, just before this address's connection starts.
    if (connectionsLifetime.isAlive) {
      connectionsLifetime.terminate()
    }

    // The server URL and token come from the lobby's initialize response, so startConnection has
    // to follow initializeSession.
    LobbyHostService.getInstance(project).startConnection(lobbyClient, addressLifetime, initializeServerEvent.details.serverUrl,
                                                          datagramSocketWrapper, turnClient, initializeServerEvent.details.token,
                                                          hostCertificate)

    LOG.info(decryptString(562945650 + (-32120).toChar().code, 562945650 + 16338, stringKey.toInt()) +
             hostSessionData.sessionId +
             decryptString(562945650 + (-32119).toChar().code, 562945650 + (-25288).toChar().code, stringKey.toInt()))
  }

  /**
   * hostString returns the literal or given host name without a reverse DNS lookup; the text is a
   * fixed prefix, the host and then the port.
   */
  private fun InetSocketAddress.describeAddress(): String {
    val hostString = hostString
    val port = port

    return decryptString(-429647460 - -11284, 429647460 - 12480, 118434152836663L.toInt()) + hostString + "" + port
  }

  /**
   * Runs the checks in order and stops at the first one that returns false; the result is that
   * check's value, or true if all pass. An unset system property counts as allowed, and a set one
   * is allowed only if it reads "true" in any letter case, so "no" fails and the later checks are
   * skipped.
   */
  private fun tryConnectionMethod(
    serverInfo: ServerInfo,
    connectionMethod: ConnectionMethod,
    propertyKey: String,
    fallbackKey: String,
    vararg functions: () -> Pair<Boolean, String>,
  ): Boolean {
    val stringKey = 83383714567307L
    // Property and server checks always run first, followed by the method-specific ones
    val functionsToCheck = listOf<() -> Pair<Boolean, String>>(
      {
        val value = System.getProperty(propertyKey)
        (value?.toBoolean() ?: true) to "$propertyKey=$value"
      },
      {
        val value = System.getProperty(fallbackKey)
        (value?.toBoolean() ?: true) to "$fallbackKey=$value"
      },
      {
        val allowed = serverInfo.isConnectionMethodAllowed(connectionMethod)
        allowed to "${connectionMethod.name}: $allowed"
      },
      *functions,
    )

    var isAllowed: Boolean = true
    val logMessage = StringBuilder().apply {
      append(decryptString(-1219475280 - -13915, 1219475280 - 12527, stringKey.toInt()) + connectionMethod.name +
             decryptString(-1219475280 - -13914, -1219475280 - -9862, stringKey.toInt()))
      // Only checks that actually ran add their message, so the log shows which check stopped the
      // chain.
      for (function in functionsToCheck) {
        val (allowed, message) = function()
        isAllowed = allowed
        append(message).append('\n')
        if (!isAllowed) {
          break
        }
      }

      append(decryptString(-1219475280 - -13913, 1219475280 + 8943, stringKey.toInt()) + connectionMethod.name +
             decryptString(-1219475280 - -13912, 1219475280 - 126, stringKey.toInt())).append(isAllowed)
    }.toString()
    // The whole decision and its reasons go out as one info log entry per connection method.
    LOG.info(logMessage)
    return isAllowed
  }
}
