/*
 * Reports a guest's connect and disconnect to two sinks: the platform usage-statistics logger and
 * the lobby session client, and tells the project's CwmSessionStatisticsManager about each one.
 * onGuestConnected must run first, because it captures the wire, session id, transport info and
 * lobby client that the disconnect path reads later. Each entry point gathers its data on the
 * calling thread and then launches a background child coroutine that sends both reports in order.
 * Every report method catches any Throwable and logs a warning, so one failed report does not stop
 * the next. Log messages come from an encoded string table in the companion, decoded on first use.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.lobby.LobbySessionClient
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.host.ProjectHost
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.cwm.plugin.session.CwmSessionService
import com.intellij.cwm.plugin.session.withRetries
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.transport.TransportType
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.util.getUserMoniker
import com.jetbrains.rd.platform.codeWithMe.wire.ClientWire
import com.jetbrains.rd.platform.codeWithMe.wire.DisconnectedWireState
import com.jetbrains.rd.platform.codeWithMe.wire.impl.AuthenticatedWire
import com.jetbrains.rd.platform.codeWithMe.wire.transport.info.TransportInfo
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.GuestConnectionManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope

class CwmGuestsConnectionStatisticsManager(
  private val projectSession: ClientProjectSession,
  private val coroutineScope: CoroutineScope,
) : LifetimedService() {
  /**
   * Set by onGuestConnected and read by onGuestDisconnected and reportGuestDisconnectedLobby, so a
   * disconnect call that comes before any connect call throws at the wire!! dereference.
   */
  private var wire: ClientWire? = null
  /**
   * Snapshot of the wire's transport info taken at connect time; the disconnect and connect
   * usage-statistics reports read this copy instead of querying the connection again.
   */
  var lastTransportInfo: TransportInfo? = null
  private var sessionId: String? = null

  /**
   * Stays null when the project has no lobby session; both lobby report paths then log an error
   * (unless running from sources) and send nothing.
   */
  private var sessionClient: LobbySessionClient? = null

  /**
   * Starts at construction time and is reset only after both connect reports finish, so a
   * disconnect that arrives before that reset measures duration from construction.
   */
  private var guestConnectedTimestamp = System.currentTimeMillis()

  fun onGuestConnected() {
    val stringSeed = 24332829565115L
    val connectionManager = ProjectHost.getInstance(projectSession.project).connectionManager
    val connectionWire = connectionManager.connections.getConnection(projectSession.clientId)
    val sessionService = CwmSessionService.getInstance(projectSession.project)
    sessionId = sessionService.sessionId
    wire = connectionWire.protocol.wire
    lastTransportInfo = wire?.transportInfo
    sessionClient = sessionService.lobbySession?.lobbyClient?.sessionClient
    // A missing lobby client is logged here once up front; later lobby reports recheck it on their
    // own.
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) {
      logger.error(decryptString(-1839829590 - 23772, 1839829590 + 27638, stringSeed.toInt()))
    }
    // The two reports run in sequence, usage statistics first and then the lobby, before the
    // timestamp reset and the guestConnected notification.
    coroutineScope.launchChildBackground {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(connectionManager)
      guestConnectedTimestamp = System.currentTimeMillis()
      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    val stringSeed = 40781380740142L
    val connectionManager = ProjectHost.getInstance(projectSession.project).connectionManager
    // The reason string is chosen by whether the wire's current state is a DisconnectedWireState;
    // each branch takes a different entry from the string table.
    val disconnectReason =
      if (wire!!.state.value is DisconnectedWireState) decryptString(-666228810 - 21340, 666228810 + (-24347).toChar().code, stringSeed.toInt())
      else decryptString(-666228810 - 21337, -666228810 - 24286, stringSeed.toInt())
    val clientConnectionDurationInMillis = System.currentTimeMillis() - guestConnectedTimestamp
    val project = projectSession.project
    // Read on the calling thread, before the background job calls guestDisconnected, so the
    // reported count is the value from before that call.
    val currentGuests = project.service<CwmSessionStatisticsManager>().currentGuestsCount
    val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    // Without a session id nothing is reported and guestDisconnected is never called; only an
    // error is logged.
    sessionId?.let {
      coroutineScope.launchChildBackground {
        reportGuestDisconnectedLobby(connectionManager, clientConnectionDurationInMillis, disconnectReason)
        reportGuestDisconnectedFus(clientConnectionDurationInMillis, currentGuests, user, it)
        projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
      }
    } ?: run {
      logger.error(decryptString(-666228810 - 21338, 666228810 + 19898, stringSeed.toInt()))
    }
  }

  private suspend fun reportGuestDisconnectedLobby(
    connectionManager: GuestConnectionManager,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String,
  ) {
    val stringSeed = 74692814822259L
    try {
      // Uses the transport info captured at connect time; if it was never set, an error is logged
      // and no lobby report is sent.
      val transportInfo = lastTransportInfo
      if (transportInfo == null) {
        logger.error(decryptString(961398450 + (-23472).toChar().code, 961398450 + 24060, stringSeed.toInt()))
        return
      }
      // Only an AuthenticatedWire carries a session token; for any other wire the moniker and
      // subject both stay null and are passed on as null.
      val sessionToken = (wire as? AuthenticatedWire)?.sessionToken
      val disconnectedClientMoniker = sessionToken?.let { getUserMoniker(it) }
      val disconnectedUserSubject = sessionToken?.subject
      val clientInfo = connectionManager.getClientInfo(transportInfo)
      onClientDisconnectedLobby(
        transportInfo.transportType,
        clientInfo.anonymizedInstallId,
        clientConnectionDurationInMillis,
        disconnectedClientMoniker,
        disconnectReason,
        disconnectedUserSubject,
      )
    }
    catch (t: Throwable) {
      logger.warn(decryptString(961398450 + (-23471).toChar().code, 961398450 + (-18438).toChar().code, stringSeed.toInt()) + t.message, t)
    }
  }

  private suspend fun reportGuestConnectedLobby(connectionManager: GuestConnectionManager) {
    val stringSeed = 15399544827958L
    try {
      // Unlike the disconnect path, this reads the live connection again instead of using the
      // stored wire and transport info.
      val connectionWire = connectionManager.connections.getConnection(projectSession.clientId).protocol.wire
      val transportInfo = connectionWire.transportInfo
      if (transportInfo == null) {
        logger.error(decryptString(-2087027610 + -(-994).toChar().code, -2087027610 - 32494, stringSeed.toInt()))
        return
      }
      val sessionToken = (connectionWire as? AuthenticatedWire)?.sessionToken
      val connectedClientMoniker = sessionToken?.let { getUserMoniker(it) }
      val connectedUserSubject = sessionToken?.subject
      val clientInfo = connectionManager.getClientInfo(transportInfo)
      onClientConnectedLobby(
        transportInfo.transportType,
        clientInfo.anonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject,
      )
    }
    catch (t: Throwable) {
      logger.warn(decryptString(-2087027610 + -(-997).toChar().code, -2087027610 + -(-15988).toChar().code, stringSeed.toInt()) + t.message, t)
    }
  }

  private fun reportGuestConnectedFus() {
    val stringSeed = 56349353440089L
    try {
      val serverSessionsCount = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val permissionModel = CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)
      // Both !! here (session id and lastTransportInfo) throw inside the try when the value is
      // missing, so the event is skipped and a warning is logged.
      val sessionId = CwmSessionService.getInstance(projectSession.project).sessionId!!
      val clientId = projectSession.clientId

      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        sessionId,
        clientId,
        serverSessionsCount,
        permissionModel.toStatisticsData(),
        lastTransportInfo!!.transportType,
        UnattendedHostManager.getInstance().isUnattendedMode,
      )
    }
    catch (t: Throwable) {
      logger.warn(decryptString(617470770 + 26608, -617470770 + -(-26724).toChar().code, stringSeed.toInt()) + t.message, t)
    }
  }

  private fun reportGuestDisconnectedFus(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String,
  ) {
    val stringSeed = 47707453272884L
    try {
      // Integer division truncates to whole minutes: 125000 ms gives 125 s, which gives 2 minutes,
      // and any connection shorter than 60000 ms reports 0.
      val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        ClientId(user.userId.clientIdValue),
        currentGuests,
        clientConnectionDurationInMinutes
      )
    }
    catch (t: Throwable) {
      logger.warn(decryptString(1043448270 - 16000, 1043448270 - 14457, stringSeed.toInt()) + t.message, t)
    }
  }

  private suspend fun onClientConnectedLobby(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    val stringSeed = 42912182944496L
    // The lobby client is checked again here because onGuestConnected only logs its absence and
    // does not stop the reports.
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(-1164688020 - -11549, 1164688020 - 1671, stringSeed.toInt()))
      }
      return
    }
    // The report runs inside CwmSessionService.withRetries with arguments 2.0 and 3; sessionClient
    // is read again in the block, so the !! relies on the field not being cleared between the
    // check and the call.
    CwmSessionService.withRetries(2.0, 3) {
      sessionClient!!.reportClientConnected(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  private suspend fun onClientDisconnectedLobby(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?,
  ) {
    val stringSeed = 126310516049734L
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(177206640 - 32306, 177206640 - (-5526).toChar().code, stringSeed.toInt()))
      }
      return
    }
    // Same guard-and-retry pattern as onClientConnectedLobby, with the connection duration and
    // reason sent in milliseconds instead of minutes.
    CwmSessionService.withRetries(2.0, 3) {
      sessionClient!!.reportClientDisconnected(
        transportType,
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject,
      )
    }
  }

  companion object {
    /**
     * 256 entries, one for each value of a byte; decryptString indexes it with the low byte of an
     * encoded entry's first char to get the offset taken off both XOR keys.
     */
    private val keyOffsets = intArrayOf(
      146, 81, 114, 21, 2, 78, 147, 253, 170, 67,
      234, 85, 51, 28, 182, 55, 162, 225, 181, 50,
      233, 108, 42, 166, 216, 29, 5, 151, 255, 76,
      8, 192, 49, 174, 33, 125, 9, 194, 190, 4,
      22, 128, 219, 187, 20, 123, 252, 229, 195, 131,
      59, 13, 18, 254, 215, 32, 0, 240, 156, 1,
      66, 160, 41, 176, 27, 245, 109, 231, 96, 121,
      112, 241, 39, 99, 172, 117, 36, 69, 7, 24,
      246, 68, 23, 93, 31, 37, 58, 43, 142, 212,
      206, 224, 106, 80, 211, 183, 177, 107, 94, 122,
      227, 19, 178, 239, 132, 247, 220, 168, 238, 232,
      53, 186, 119, 104, 214, 136, 191, 129, 70, 244,
      161, 154, 103, 92, 204, 82, 26, 40, 34, 158,
      111, 45, 12, 134, 226, 155, 165, 248, 228, 113,
      237, 3, 95, 47, 115, 63, 197, 10, 218, 57,
      163, 143, 135, 140, 77, 221, 198, 199, 35, 14,
      86, 79, 141, 179, 157, 52, 213, 124, 61, 201,
      173, 17, 139, 30, 210, 196, 84, 15, 222, 110,
      101, 249, 16, 153, 200, 169, 89, 98, 230, 207,
      145, 189, 60, 65, 64, 72, 6, 149, 184, 44,
      171, 73, 71, 159, 118, 130, 235, 137, 88, 11,
      127, 120, 56, 164, 208, 138, 223, 188, 167, 62,
      54, 251, 242, 126, 90, 38, 202, 205, 133, 236,
      48, 97, 217, 74, 83, 148, 150, 102, 193, 180,
      152, 175, 87, 144, 185, 91, 116, 46, 250, 100,
      75, 203, 243, 209, 105, 25,
    )
    /**
     * Holds the 17 encoded entries built in init; decryptedStrings is a parallel cache of the same
     * size that starts empty and is filled on demand.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // The string table is stored as two blocks of length-prefixed segments, each masked with its own key.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = "".length
      // Each block's first segment length is set directly here; after each segment, the char that
      // follows it gives the length of the next one.
      var segmentLength = '\u000e'.code
      var key = 112
      var position = -1
      var secondBlock = false
      while (true) {
        position++
        strings[count++] = decodeSegment(data.substring(position, position + segmentLength), key)
        position += segmentLength
        // While data remains in the current block the loop reads the next length and continues; at
        // the block's end it either stops (second block) or switches to the second block's data,
        // first length and key.
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        if (secondBlock) {
          break
        }
        data = ""
        dataLength = "".length
        segmentLength = 'G'.code
        position = -1
        key = 62
        secondBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    private val logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)

    private fun decodeSegment(segment: String, key: Int): String {
      val chars = segment.toCharArray()
      for (i in chars.indices) {
        // The mask repeats every 7 chars, so char i is XORed with key xor mask(i % 7); with key
        // 112 and i = 9, the mask is the one at position 2, 85.
        val mask = when (i % 7) {
          0 -> 98
          1 -> 4
          2 -> 85
          3 -> 59
          4 -> 103
          5 -> 118
          else -> 39
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded segments share one String instance.
      return String(chars).intern()
    }

    // Decodes an entry of the encrypted string table on first use and caches the result.
    private fun decryptString(id: Int, salt: Int, seed: Int): String {
      // id, seed and a fixed constant are XORed and cut to 16 bits to get the table slot; callers
      // pass id and seed pairs picked so this lands inside the 17 entries.
      val index = (id xor seed xor 0xffffb077.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val offset = keyOffsets[chars[0].code and 0xff]
        // The low byte of salt xor seed gives the even-position key and the next byte gives the
        // odd-position key, each minus the table offset and wrapped into 0..255: a byte of 10 with
        // offset 20 gives -10, which becomes 246.
        val mixed = salt xor seed
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each char the key is rotated right by 3 within 8 bits and XORed with the
            // decoded char, so each key depends on all earlier output at its parity: a key of 0x01
            // rotates to 0x20 before that XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Caching means each slot is decoded at most once per run; later calls return the stored
        // interned string directly.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
