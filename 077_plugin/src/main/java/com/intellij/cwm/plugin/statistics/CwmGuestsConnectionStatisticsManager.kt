/*
 * Reports a guest's connection and disconnection in a shared project session to two places: the
 * usage statistics collector and the session's lobby client. onGuestConnected stores the session
 * id, the guest's wire and its transport info, then reports in the background. onGuestDisconnected
 * reads those stored values, so it depends on onGuestConnected having run first for the same
 * manager. Messages for the log are built by decodeString, and times are read through
 * readTimestamp. Every report method catches its own failures and logs them, so a failed report
 * does not stop the other reports or the call to the session statistics manager.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.lobby.LobbyClient
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.cwm.plugin.server.connections.ServerConnections
import com.intellij.cwm.plugin.session.CwmSession
import com.intellij.cwm.plugin.session.runWithRetries
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.ReflectionBridge
import com.jetbrains.codeWithMe.protocol.TransportType
import com.jetbrains.rd.platform.codeWithMe.connection.ClosedConnectionState
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionWire
import com.jetbrains.rd.platform.codeWithMe.connection.server.InboundWire
import com.jetbrains.rd.platform.codeWithMe.connection.transport.model.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.util.getUserMoniker
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connections.GuestConnectionManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope
import java.lang.reflect.InvocationTargetException

/**
 * One instance serves one client project session, and its background work runs as children of the
 * given coroutine scope.
 */
class CwmGuestsConnectionStatisticsManager(private val projectSession: ClientProjectSession, private val coroutineScope: CoroutineScope) : LifetimedService() {
  companion object {
    // Derives the starting key of an encoded string from its first character
    private val DECODE_TABLE = intArrayOf(
      168, 127, 162, 37, 179, 223, 238, 69, 75, 216,
      241, 24, 132, 233, 1, 2, 196, 165, 95, 88,
      190, 90, 224, 67, 94, 218, 222, 169, 70, 192,
      148, 110, 19, 121, 163, 175, 39, 154, 135, 208,
      194, 199, 87, 41, 178, 12, 82, 205, 3, 50,
      182, 243, 177, 141, 246, 46, 180, 201, 203, 147,
      164, 119, 120, 235, 44, 234, 173, 142, 214, 197,
      228, 210, 14, 153, 136, 5, 158, 78, 49, 145,
      250, 171, 239, 230, 139, 61, 57, 38, 247, 213,
      66, 138, 4, 185, 33, 166, 98, 84, 146, 53,
      151, 31, 161, 18, 174, 231, 76, 23, 137, 225,
      202, 191, 81, 152, 181, 64, 130, 80, 74, 183,
      91, 170, 106, 144, 55, 248, 113, 189, 89, 232,
      99, 123, 96, 25, 10, 126, 198, 212, 220, 133,
      143, 115, 105, 167, 22, 92, 51, 9, 72, 236,
      221, 172, 21, 116, 255, 60, 193, 207, 244, 242,
      109, 52, 104, 97, 63, 42, 47, 68, 107, 48,
      35, 111, 129, 62, 93, 211, 15, 254, 245, 187,
      17, 36, 204, 85, 206, 6, 8, 20, 77, 237,
      7, 56, 73, 125, 71, 227, 159, 131, 79, 160,
      200, 117, 16, 28, 65, 156, 176, 40, 240, 209,
      59, 102, 58, 184, 252, 226, 83, 149, 45, 101,
      112, 215, 157, 195, 11, 134, 124, 188, 229, 114,
      118, 150, 128, 29, 186, 32, 13, 249, 251, 103,
      219, 86, 253, 30, 155, 54, 122, 108, 217, 43,
      0, 27, 140, 100, 34, 26
    )

    // Per-position key of the chunks in the encoded string table
    private val CHUNK_KEY = intArrayOf(30, 92, 109, 60, 106, 57, 62)

    /**
     * Filled by init from the chunk blobs; decodeString reads entries from here by slot.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache of decoded entries, the same size as encodedStrings, filled lazily by decodeString.
     */
    private val decodedStrings: Array<String?>
    private val logger: Logger

    init {
      // Each blob holds length-prefixed chunks; the first chunk of each blob has a fixed length
      val table = arrayOfNulls<String>(17)
      // Next free slot in the table; each decoded chunk takes one slot.
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 14
      var index = -1
      var secondBlob = false
      while (true) {
        index++
        val chunk = blob.substring(index, index + chunkLength).toCharArray()
        for (pos in chunk.indices) {
          // Each character is XORed with 8 XOR the key at its position modulo 7, so the eighth
          // character reuses the first key.
          chunk[pos] = (chunk[pos].code xor (8 xor CHUNK_KEY[pos % 7])).toChar()
        }
        // Chunks are interned, so equal entries share one instance.
        table[count++] = String(chunk).intern()
        index += chunkLength
        if (index < blobLength) {
          // After a chunk, the character at the current index gives the length of the next chunk;
          // the loop then skips past that length character.
          chunkLength = blob[index].code
          continue
        }
        // After the second blob is used up the table is complete; otherwise the loop switches to
        // the second blob and reads its first chunk with a fixed length.
        if (secondBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = 'G'.code
        index = -1
        secondBlob = true
      }
      encodedStrings = table
      decodedStrings = arrayOfNulls(17)
      logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)
    }

    // Decodes an entry of the string table once and caches it
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot comes from index XOR seed XOR a constant, masked to 16 bits; the result must fall
      // below 17 or the array access throws.
      val slot = (index xor seed xor 0xffffdca0.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The first encoded character, masked to a byte, picks a shift from the table; the same
        // shift is taken from both key bytes.
        val shift = DECODE_TABLE[chars[0].code and 0xff]
        val mixed = key xor seed
        // The low byte of key XOR seed, minus the shift, wrapped into 0..255; for example a low
        // byte of 10 and a shift of 30 give -20, which wraps to 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Same as the even key, but from the second byte of key XOR seed.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // The next key is the current key rotated right by 3 within 8 bits, XORed with the
            // character just decoded; for example key 8 rotates to 1, and decoded character 65
            // then gives 64.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        // Stored once per slot, so later calls with the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    // Reads a timestamp through a reflectively resolved method
    private fun readTimestamp(methodKey: Long, seed: Long): Long {
      val arguments = ReflectionBridge.arguments()
      // The method is looked up from the key and seed; it is then called statically with the
      // bridge's argument array and its result is cast to Long.
      val method = ReflectionBridge.resolve(methodKey, seed)
      try {
        return method.invoke(null, *arguments) as Long
      }
      catch (e: InvocationTargetException) {
        // Unwraps the reflective wrapper so callers see the exception the method itself threw.
        throw e.targetException
      }
    }
  }

  /**
   * The guest's connection, stored by onGuestConnected; onGuestDisconnected asserts it is
   * non-null.
   */
  private var wire: ConnectionWire? = null
  var lastTransportInfo: TransportInfo? = null
  private var sessionId: String? = null
  private var sessionClient: LobbyClient? = null
  /**
   * Set once at construction and again after the connect reports finish; the disconnect duration
   * is measured from whichever value is current.
   */
  private var guestConnectedTimestamp: Long = readTimestamp(-533923094345216396L, 18747673016809L)

  fun onGuestConnected() {
    val connectionManager = ServerConnections.getInstance(projectSession.project).connectionManager()
    val guestHandle = connectionManager.clients().findClient(projectSession.clientId)
    val session = CwmSession.getInstance(projectSession.project)
    // Stored here because the disconnect path reads the session id from this field rather than
    // asking the session again.
    sessionId = session.sessionId()
    wire = guestHandle.connection().wire()
    lastTransportInfo = wire?.transportInfo()

    sessionClient = session.services()?.clientProvider()?.client()
    // A missing lobby client is logged as an error only outside runs from sources; the lobby
    // reports later return early in that case.
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) {
      logger.error(decodeString(-479585130 - 16716, 479585130 + 38821, 29657228773352L.toInt()))
    }

    // Reports run in order: usage statistics, then lobby, then the timestamp reset, then the
    // session statistics manager is told a guest connected.
    coroutineScope.launchChildBackground {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(connectionManager)
      // Resetting the timestamp after the lobby report means time spent reporting is left out of
      // the connection duration.
      guestConnectedTimestamp = readTimestamp(-4024960571068039481L, 133473872890202L)
      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    val connectionManager = ServerConnections.getInstance(projectSession.project).connectionManager()

    // The reason is one of two logged strings, chosen by whether the wire's current state is a
    // closed connection.
    val disconnectReason = if (wire!!.state().value is ClosedConnectionState)
      decodeString(1796052210 - 37674, -1796052210 + 33394, 105813313248619L.toInt())
    else
      decodeString(1796052210 - 37667, 1796052210 - 33384, 105813313248619L.toInt())

    val currentTimestamp = readTimestamp(-2588040400149402890L, 105813313248619L)
    // Elapsed value used as milliseconds; reportGuestDisconnectedFus turns it into whole minutes.
    val clientConnectionDurationInMillis = currentTimestamp - guestConnectedTimestamp

    val statsManager = projectSession.project.service<CwmSessionStatisticsManager>()
    // Read before the background launch, so the reported count is taken at disconnect time and not
    // when the report runs.
    val currentGuestsCount = statsManager.currentGuestsCount

    val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)

    // Without a session id nothing is reported and guestDisconnected is not called on the session
    // statistics manager; only an error is logged.
    sessionId?.let { sessionIdValue ->
      coroutineScope.launchChildBackground {
        reportGuestDisconnectedLobby(connectionManager, clientConnectionDurationInMillis, disconnectReason)
        reportGuestDisconnectedFus(clientConnectionDurationInMillis, currentGuestsCount, user, sessionIdValue)
        projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
      }
    } ?: logger.error(decodeString(1796052210 - 37668, -1796052210 + 24717, 105813313248619L.toInt()))
  }

  /**
   * Uses the transport info stored at connect time, not the wire's current one, and catches every
   * throwable so a failure only logs a warning.
   */
  private suspend fun reportGuestDisconnectedLobby(connectionManager: GuestConnectionManager, clientConnectionDurationInMillis: Long, disconnectReason: String) {
    try {
      lastTransportInfo?.let { transportInfo ->
        val inboundTransport = wire as? InboundWire
        val inboundContext = inboundTransport?.sessionToken()
        val connectedClientMoniker = inboundContext?.let { getUserMoniker(it) }
        val connectedUserSubject = inboundContext?.userSubject()
        val connectionInfo = connectionManager.installInfo(transportInfo)
        onClientDisconnectedLobby(
          transportInfo.transportType(), connectionInfo.anonymizedInstallId(), clientConnectionDurationInMillis,
          connectedClientMoniker, disconnectReason, connectedUserSubject
        )
      } ?: logger.error(decodeString(-131594280 - 22773, 131594280 + 26744, 107172450562629L.toInt()))
    }
    catch (t: Throwable) {
      logger.warn(decodeString(-131594280 - 22774, 131594280 + 28868, 107172450562629L.toInt()) + t.message, t)
    }
  }

  private suspend fun reportGuestConnectedLobby(connectionManager: GuestConnectionManager) {
    try {
      // Looks the guest's wire up again instead of reading the stored field; a guest that is no
      // longer found throws, which the catch turns into a warning.
      val connectionInfo = connectionManager.clients().findClient(projectSession.clientId).connection().wire()

      val transportInfo = connectionInfo.transportInfo()
      // A wire without transport info is logged as an error and nothing is sent to the lobby.
      if (transportInfo == null) {
        logger.error(decodeString(-988136730 - 6260, 988136730 - 6936, 71877265850075L.toInt()))
        return
      }

      val inboundTransport = connectionInfo as? InboundWire
      val inboundContext = inboundTransport?.sessionToken()
      val connectedClientMoniker = inboundContext?.let { getUserMoniker(it) }
      val connectedUserSubject = inboundContext?.userSubject()
      val transportConnectionInfo = connectionManager.installInfo(transportInfo)
      onClientConnectedLobby(transportInfo.transportType(), transportConnectionInfo.anonymizedInstallId(), connectedClientMoniker, connectedUserSubject)
    }
    catch (t: Throwable) {
      logger.warn(decodeString(-988136730 - 6261, -988136730 + 5511, 71877265850075L.toInt()) + t.message, t)
    }
  }

  private fun reportGuestConnectedFus() {
    try {
      // The count passed on is the number of guest sessions in the project at the time this report
      // runs.
      val sessions = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST)
      val permissionsModel = CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)

      // A null session id or null transport info throws at the assertions, which the catch below
      // logs as a warning.
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        CwmSession.getInstance(projectSession.project).sessionId()!!,
        projectSession.clientId, sessions.size,
        permissionsModel.toStatisticsData(), lastTransportInfo!!.transportType(),
        UnattendedHostManager.getInstance().isUnattendedMode
      )
    }
    catch (t: Throwable) {
      logger.warn(decodeString(-681301860 - 35507, 681301860 + 40336, 13018727203141L.toInt()) + t.message, t)
    }
  }

  private fun reportGuestDisconnectedFus(clientConnectionDurationInMillis: Long, currentGuests: Int, user: RdUserModel, sessionId : String) {
    try {
      // The duration is truncated to whole minutes; for example 150000 ms becomes 150 seconds and
      // then 2 minutes.
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        ClientId(user.userId.clientIdValue), currentGuests,
        (clientConnectionDurationInMillis / 1000 / 60).toInt()
      )
    }
    catch (t: Throwable) {
      logger.warn(decodeString(-1888718700 - 5865, 1888718700 - 1459, 11362077213958L.toInt()) + t.message, t)
    }
  }

  /**
   * Returns without reporting when no lobby client was found at connect time.
   */
  private suspend fun onClientConnectedLobby(transportType: TransportType, clientAnonymizedInstallId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decodeString(-1718589840 - 44407, 1718589840 + 46650, 134953886049367L.toInt()))
      }
      return
    }
    // The lobby call runs through runWithRetries with 2.0 and 3; the non-null assertion holds
    // because the null case returned above.
    CwmSession.runWithRetries(2.0, 3) {
      sessionClient!!.reportClientConnected(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  /**
   * Mirrors onClientConnectedLobby for the disconnect, also passing the duration and the chosen
   * reason.
   */
  private suspend fun onClientDisconnectedLobby(
    transportType: TransportType, clientAnonymizedInstallId: String, clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?, disconnectReason: String, disconnectedUserSubject: String?,
  ) {
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decodeString(1946520570 + 42863, 1946520570 + 31440, 117753171800006L.toInt()))
      }
      return
    }
    // Same runWithRetries settings as the connect report.
    CwmSession.runWithRetries(2.0, 3) {
      sessionClient!!.reportClientDisconnected(
        transportType, clientConnectionDurationInMillis, disconnectReason,
        clientAnonymizedInstallId, disconnectedClientMoniker, disconnectedUserSubject
      )
    }
  }
}
