/*
 * Tracks one guest's connection in a client project session and reports it to two places: the Code
 * With Me lifecycle usage logger and a lobby session client. onGuestConnected fills the fields
 * synchronously and then, on Dispatchers.IO, sends both connect reports, records the connect time
 * and notifies CwmSessionStatisticsManager. onGuestDisconnected reads those fields, so it must run
 * after onGuestConnected, because wire is dereferenced with !!. Each report catches any Throwable
 * and logs a warning, so a failed report never reaches the caller. Log messages come from a string
 * table decoded on demand, and timestamps are read through a reflectively resolved method.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.L.J
import com.intellij.cwm.plugin.L.j
import com.intellij.cwm.plugin.L.m
import com.intellij.cwm.plugin.U.o
import com.intellij.cwm.plugin.common.f.l
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.U.Y
import com.jetbrains.codeWithMe.U.fP
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.r
import com.jetbrains.rd.platform.codeWithMe.f.I
import com.jetbrains.rd.platform.codeWithMe.f.g
import com.jetbrains.rd.platform.codeWithMe.f.t.T
import com.jetbrains.rd.platform.codeWithMe.f.t.t.S
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.f.L
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException

class CwmGuestsConnectionStatisticsManager(private val projectSession: ClientProjectSession, private val coroutineScope: CoroutineScope) : LifetimedService() {
  /**
   * Set from the current session in onGuestConnected; later read for the disconnect reason and for
   * the relay peer in the disconnect lobby report.
   */
  private var wire: g? = null
  var lastTransportInfo: S? = null
  /**
   * Cached at connect time so the disconnect report uses the same id. If it is still null at
   * disconnect, nothing is reported.
   */
  private var sessionId: String? = null

  /**
   * Null when the host wire is not an m or its conductor yields no client; the lobby reports then
   * only log an error.
   */
  private var sessionClient: l? = null

  /**
   * First read at construction, then overwritten once the connect reports finish. A disconnect
   * before that point measures from construction time.
   */
  private var guestConnectedTimestamp: Long = readTimestamp(8783968986146017903L, 26058914166831L)

  fun onGuestConnected() {
    // Fetched here so the lobby report can look up the guest's wire and client instance again.
    val connectionManager = o.L.f(projectSession.project).f_2()
    val currentSession = (connectionManager as L).f().f(projectSession.clientId)
    val cwmSessionCommunicationManager = j.A_2.f(projectSession.project)
    sessionId = cwmSessionCommunicationManager.f_3()
    wire = currentSession.f().f()
    lastTransportInfo = wire?.f()
    val hostWire = cwmSessionCommunicationManager.f_2()
    val lobbyWire = hostWire as? m
    val conductor = lobbyWire?.U_3()
    sessionClient = conductor?.U()
    // A missing lobby client only logs an error outside of running from sources; the rest of the
    // method still runs.
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) {
      logger.error(decodeString(-1438913410, -1438933767, 56391481685536L.toInt()))
    }

    // Runs on IO so the caller is not blocked. The order is FUS report, lobby report, timestamp,
    // then the session statistics counter.
    coroutineScope.launch(Dispatchers.IO) {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(connectionManager)
      guestConnectedTimestamp = readTimestamp(2484741073049438706L, 114507736490930L)
      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    // Like the fields above, these values are read synchronously so the background job sees the
    // state as of this call.
    val connectionManager = o.L.f(projectSession.project).f_2()
    val key = 8112959824239L.toInt()
    val v4 = wire!!.f().value
    val disconnectReason = when {
      v4 is I -> decodeString(-233391312, 233392615, key)
      else -> decodeString(-233391305, 233395761, key)
    }
    val clientConnectionDurationInMillis = readTimestamp(-6870525372580181201L, 8112959824239L) - guestConnectedTimestamp
    val currentGuests = projectSession.project.service<CwmSessionStatisticsManager>().currentGuestsCount

    val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    val sessionId = this.sessionId
    // The local copy allows a smart cast. On null, the method returns before launching, so
    // guestDisconnected is never called for this guest.
    if (sessionId == null) {
      logger.error(decodeString(-233391306, -233385257, key))
      return
    }
    // Lobby report first, then FUS, then the session statistics counter is decremented.
    coroutineScope.launchChildBackground {
      reportGuestDisconnectedLobby(connectionManager as L, clientConnectionDurationInMillis, disconnectReason)
      reportGuestDisconnectedFus(clientConnectionDurationInMillis, currentGuests, user, sessionId)
      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
    }
  }

  /**
   * Uses the transport info captured at connect rather than reading it again. The moniker and
   * subject are only known when the wire is a relay r whose peer is a Y; otherwise both are passed
   * as null.
   */
  private suspend fun reportGuestDisconnectedLobby(connectionManager: L, clientConnectionDurationInMillis: Long, disconnectReason: String) {
    val key = 60038430725546L.toInt()
    try {
      val transportInfo = lastTransportInfo
      if (transportInfo == null) {
        logger.error(decodeString(-917106704, 917085276, key))
        return
      }

      val relayWire = wire as? com.jetbrains.rd.platform.codeWithMe.f.U.r
      val peer = relayWire?.f()?.U() as? Y
      val disconnectedClientMoniker: String? = if (peer != null) com.intellij.cwm.plugin.common.f.S.f(peer) else null
      val disconnectedUserSubject: String? = peer?.T()
      // The client instance is looked up by transport info, and its U() value goes out as the
      // anonymized install id.
      val clientInstance = connectionManager.f(transportInfo)
      onClientDisconnectedLobby(transportInfo.f(), clientInstance.U(), clientConnectionDurationInMillis, disconnectedClientMoniker, disconnectReason, disconnectedUserSubject)
    } catch (e: Throwable) {
      logger.warn(decodeString(-917106703, 917088575, key) + e.message, e)
    }
  }

  /**
   * Unlike the disconnect path, this looks up the guest's wire again through the connection
   * manager instead of using the wire field.
   */
  private suspend fun reportGuestConnectedLobby(connectionManager: L) {
    val key = 76564497185508L.toInt()
    try {
      val guestWire = connectionManager.f().f(projectSession.clientId).f().f()
      val transportInfo = guestWire.f()
      if (transportInfo == null) {
        logger.error(decodeString(-1884806991, -1884814804, key))
        return
      }

      val relayWire = guestWire as? com.jetbrains.rd.platform.codeWithMe.f.U.r
      val peer = relayWire?.f()?.U() as? Y
      val connectedClientMoniker: String? = if (peer != null) com.intellij.cwm.plugin.common.f.S.f(peer) else null
      val connectedUserSubject: String? = peer?.T()
      val clientInstance = connectionManager.f(transportInfo)
      onClientConnectedLobby(transportInfo.f(), clientInstance.U(), connectedClientMoniker, connectedUserSubject)
    } catch (e: Throwable) {
      logger.warn(decodeString(-1884806990, 1884793347, key) + e.message, e)
    }
  }

  private fun reportGuestConnectedFus() {
    try {
      // Counts the guest sessions of the project at the moment the coroutine runs.
      val clientCountOverall = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val clientPermissionModel = CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)
      // Reads the id again instead of using the field. A null here, or a null lastTransportInfo,
      // throws an NPE that the catch below turns into a warning.
      val sessionId = j.A_2.f(projectSession.project).f_3()!!
      CodeWithMeLifecycleLogger.onCwmGuestConnected(sessionId, projectSession.clientId, clientCountOverall, clientPermissionModel.toStatisticsData(), lastTransportInfo!!.f(), UnattendedHostManager.getInstance().isUnattendedMode)
    } catch (e: Throwable) {
      logger.warn(decodeString(-1598435, -1583240, 65974991029837L.toInt()) + e.message, e)
    }
  }

  /**
   * The ClientId is rebuilt from the user model found at disconnect, not taken from
   * projectSession.
   */
  private fun reportGuestDisconnectedFus(clientConnectionDurationInMillis: Long, currentGuests: Int, user: RdUserModel, sessionId: String) {
    try {
      // Integer division truncates: 185_000 ms gives 185 s, then 3 minutes.
      val durationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId, ClientId(user.userId.clientIdValue), currentGuests, durationInMinutes)
    } catch (e: Throwable) {
      logger.warn(decodeString(-1425350996, 1425355198, 85562913113341L.toInt()) + e.message, e)
    }

  }

  /**
   * Maps the transport to fP and sends the connect event through J.f. The !! inside the lambda
   * relies on the null check above.
   */
  private suspend fun onClientConnectedLobby(transportType: T, clientAnonymizedInstallId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    if (this.sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decodeString(-806422009, -806443328, 53050629611605L.toInt()))
      }

    } else {
      J.f(j.A_2, 2.0, 3) {
        sessionClient!!.f(transportType.toCodeWithMeTransport(), clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
      }
    }
  }

  /**
   * Mirrors onClientConnectedLobby for the disconnect event, which also passes the duration and
   * the reason.
   */
  private suspend fun onClientDisconnectedLobby(transportType: T, clientAnonymizedInstallId: String, clientConnectionDurationInMillis: Long, disconnectedClientMoniker: String?, disconnectReason: String, disconnectedUserSubject: String?) {
    if (this.sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decodeString(-1015535213, 1015541968, 130308292228032L.toInt()))
      }

    } else {
      J.f(j.A_2, 2.0, 3) {
        sessionClient!!.f(transportType.toCodeWithMeTransport(), clientConnectionDurationInMillis, disconnectReason, clientAnonymizedInstallId, disconnectedClientMoniker, disconnectedUserSubject)
      }
    }
  }

  companion object {
    /**
     * The init loop cycles through these seven values with index % 7.
     */
    private val segmentMasks = intArrayOf(81, 15, 39, 22, 6, 79, 126)

    /**
     * Holds 256 entries, indexed by the low byte of an entry's first character to get the decode
     * shift.
     */
    private val keyTable = intArrayOf(
      84, 219, 242, 107, 173, 217, 192, 248, 1, 239, 100, 64, 190, 196, 243, 51,
      147, 92, 210, 163, 151, 97, 3, 232, 204, 9, 249, 178, 182, 121, 50, 165,
      67, 202, 69, 188, 33, 34, 48, 145, 222, 12, 253, 106, 170, 186, 138, 157,
      115, 89, 141, 88, 105, 86, 17, 76, 4, 231, 153, 216, 8, 240, 93, 228,
      133, 61, 43, 14, 215, 180, 2, 198, 247, 55, 175, 161, 132, 108, 98, 119,
      80, 130, 220, 205, 63, 149, 223, 45, 68, 184, 111, 0, 203, 200, 224, 124,
      187, 144, 47, 118, 213, 62, 23, 35, 71, 113, 109, 134, 221, 104, 129, 158,
      126, 73, 15, 19, 77, 91, 225, 21, 171, 185, 191, 28, 199, 90, 136, 30,
      31, 94, 164, 214, 26, 72, 167, 235, 25, 66, 95, 194, 226, 234, 155, 127,
      250, 79, 11, 254, 122, 38, 150, 102, 211, 246, 139, 174, 233, 75, 5, 37,
      24, 81, 154, 99, 227, 193, 85, 44, 181, 131, 7, 36, 58, 22, 236, 195,
      177, 176, 166, 156, 110, 54, 83, 52, 123, 59, 87, 241, 143, 212, 103, 65,
      53, 218, 117, 159, 74, 245, 41, 238, 120, 27, 169, 189, 116, 114, 237, 160,
      172, 20, 146, 112, 208, 207, 140, 201, 39, 229, 82, 49, 78, 29, 179, 46,
      168, 13, 244, 255, 162, 135, 101, 6, 197, 128, 183, 16, 206, 60, 10, 142,
      137, 125, 252, 96, 18, 57, 42, 148, 40, 251, 32, 209, 56, 152, 230, 70
    )

    /**
     * Holds 17 slots filled by init. decryptedStrings is the matching lazy cache.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>
    private val logger: Logger

    init {
      // Splits the two encoded blocks into length-prefixed segments and unmasks each of them
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 14
      var mask = 92
      var position = -1
      var lastBlock = false
      while (true) {
        // position starts at -1, so this makes the first segment start at 0. After each segment,
        // position points at the character holding the next segment's length.
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the block mask combined with the cycling segment mask.
          chars[index] = (chars[index].code xor (mask xor segmentMasks[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        // When the first block is used up, the loop switches once to the second block with its own
        // starting length and mask, then stops.
        if (lastBlock) break
        data = ""
        dataLength = data.length
        segmentLength = 71
        position = -1
        mask = 121
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
      // Created in init because the field has no initializer.
      logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)
    }

    // Decodes an entry of the string table once and caches the result
    private fun decodeString(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits are kept. The result must fall in 0..16 or the array access throws.
      val index = (id xor key xor 0x1a5c) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The keys come from salt xor key. For example, with mixed 0x1234 and shift 0x40: the even
        // key is 0x34 - 0x40 = -12, which wraps to 244; the odd key is 0x12 - 0x40 = -46, which
        // wraps to 210.
        val shift = keyTable[chars[0].code and 0xff]
        val mixed = salt xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and XORs in the decoded character, so each output
            // depends on the characters before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    // Resolves the timestamp source by key and invokes it reflectively
    private fun readTimestamp(methodKey: Long, salt: Long): Long {
      // Both the argument array and the Method come from r.d. The call is static (null receiver)
      // and its result is cast to Long.
      val arguments = r.d()
      val method = r.d(methodKey, salt)
      try {
        return method.invoke(null, *arguments) as Long
      } catch (e: InvocationTargetException) {
        // Rethrows the exception the invoked method threw, not the reflection wrapper.
        throw e.targetException
      }
    }

    /**
     * Maps each T constant to the fP constant of the same name. Because the when is exhaustive,
     * adding a T constant needs a new branch here.
     */
    private fun T.toCodeWithMeTransport(): fP {
      return when (this@toCodeWithMeTransport) {
        T.WsRelay -> fP.WsRelay
        T.TurnRelayQuic -> fP.TurnRelayQuic
        T.Peer2PeerQuic -> fP.Peer2PeerQuic
        T.DirectTcp -> fP.DirectTcp
        T.Unknown -> fP.Unknown
      }
    }
  }

}
