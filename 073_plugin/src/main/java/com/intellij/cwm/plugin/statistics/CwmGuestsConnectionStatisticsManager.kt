/*
 * Reports a guest's connection and disconnection in a shared project session to two sinks: the
 * usage-statistics logger and the lobby session client. onGuestConnected stores the session id,
 * the guest's wire, its transport info and the lobby session client in fields. It then reports to
 * both sinks on an IO coroutine, stamps the connect time and notifies CwmSessionStatisticsManager.
 * onGuestDisconnected reads those fields, so onGuestConnected must run first; it computes the
 * connection length and reports the disconnect from a child background coroutine. Log messages
 * come from an encoded string table that the companion decodes lazily and caches.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.lobby.CodeWithMeSessionClient
import com.intellij.cwm.plugin.common.lobby.UserIdResolver
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.host.services.ProjectSessionService
import com.intellij.cwm.plugin.license.ClientLobbyState
import com.intellij.cwm.plugin.license.ClientSessionRegistry
import com.intellij.cwm.plugin.license.communicateWithObserversAboutFailures
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.UserInfo
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ServerWire
import com.jetbrains.rd.platform.codeWithMe.connection.lobby.LobbyWire
import com.jetbrains.rd.platform.codeWithMe.connection.transport.TransportType
import com.jetbrains.rd.platform.codeWithMe.connection.transport.info.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.ServerConnectionManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance is tied to a single ClientProjectSession. Its mutable fields are plain vars,
 * written by onGuestConnected and read later by the disconnect path and the lobby reporters, some
 * of them inside launched coroutines.
 */
internal class CwmGuestsConnectionStatisticsManager(
  private val projectSession: ClientProjectSession,
  private val coroutineScope: CoroutineScope,
) : LifetimedService() {
  companion object {
    // Messages are kept encoded and decoded on first use.
    private val encryptedStrings: Array<String?> by lazy { unpackEncryptedStrings() }
    /**
     * Cache with one slot per table entry, also 17. decodeString fills a slot on first use, so
     * later calls with the same slot return the stored interned string without decoding again.
     */
    private val decodedStrings = arrayOfNulls<String>(17)

    private val logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)

    /**
     * One-to-one mapping from the platform transport enum to the lobby transport enum. Because the
     * when is exhaustive, adding a TransportType constant will not compile until it is mapped
     * here.
     */
    private fun TransportType.toCodeWithMeTransport(): CodeWithMeTransport {
      return when (this) {
        TransportType.DirectTcp -> CodeWithMeTransport.DirectTcp
        TransportType.Peer2PeerQuic -> CodeWithMeTransport.Peer2PeerQuic
        TransportType.TurnRelayQuic -> CodeWithMeTransport.TurnRelayQuic
        TransportType.WsRelay -> CodeWithMeTransport.WsRelay
        TransportType.Unknown -> CodeWithMeTransport.Unknown
      }
    }

    /**
     * Fills the 17-entry table from two packed sources. The first call starts at slot 0 and
     * returns the next free slot, and the second call continues from that slot. Their combined
     * chunk count must fit in 17 slots.
     */
    private fun unpackEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      val count = unpackChunks("", 14, 1, strings, 0)
      unpackChunks("", 71, 125, strings, count)
      return strings
    }

    // Each chunk is followed by a char holding the length of the next one.
    private fun unpackChunks(data: String, firstLength: Int, xorValue: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        // Each char is XORed with xorValue combined with a mask picked by the char's index within
        // the chunk. The mask therefore cycles every 7 chars and restarts at the start of each
        // chunk.
        val chars = data.substring(position, position + length).toCharArray()
        for (k in chars.indices) {
          chars[k] = (chars[k].code xor (xorValue xor chunkMask(k))).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        // Returns the next free slot once the data is used up, so a caller can append more entries
        // after it.
        if (position >= data.length) return count
        // The separator char's code gives the next chunk's length. The separator is then skipped
        // so that it is not decoded as content.
        length = data[position].code
        position++
      }
    }

    /**
     * Mask table with a period of 7, indexed by the char position within a chunk.
     */
    private fun chunkMask(position: Int): Int = when (position % 7) {
      0 -> 15; 1 -> 9; 2 -> 29; 3 -> 68; 4 -> 52; 5 -> 21
      else -> 127
    }

    /**
     * The slot index is index XOR the low 32 bits of methodKey XOR a constant, masked to 16 bits.
     * It must land in 0..16, or the array access throws.
     */
    private fun decodeString(index: Int, keyBits: Int, methodKey: Long): String {
      val seed = methodKey.toInt()
      val slot = (index xor seed xor 0xf28) and 0xffff
      decodedStrings[slot]?.let { return it }
      // Decodes a copy of the table entry, so the encoded table is never modified. The entry must
      // be non-null here.
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded char picks a shift through shiftFor. The shift is taken
      // from the encoded form, before the loop overwrites that char.
      val shift = shiftFor(chars[0].code and 0xff)
      val mixed = keyBits xor seed
      // Two 8-bit keys come from the low and high bytes of keyBits XOR seed, each reduced by the
      // shift and wrapped into 0..255. For example, mixed 0x1234 with shift 0x10 gives evenKey
      // 0x24 and oddKey 0x02.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate keys. After each char, its key is rotated right by 3
      // within 8 bits and XORed with the decoded char. Every output char therefore depends on all
      // earlier chars of the same parity.
      for (k in chars.indices) {
        if (k % 2 == 0) {
          chars[k] = (chars[k].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[k].code) and 0xff
        }
        else {
          chars[k] = (chars[k].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[k].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Stores the result so that later calls for this slot return at the early exit above.
      decodedStrings[slot] = decoded
      return decoded
    }

    /**
     * A byte-to-byte lookup. Any input not listed, including 255, falls through to the else
     * branch.
     */
    private fun shiftFor(value: Int): Int = when (value) {
      0 -> 64; 1 -> 10; 2 -> 205; 3 -> 240; 4 -> 16; 5 -> 188; 6 -> 176; 7 -> 157; 8 -> 253; 9 -> 123
      10 -> 109; 11 -> 32; 12 -> 206; 13 -> 61; 14 -> 80; 15 -> 51; 16 -> 9; 17 -> 7; 18 -> 208; 19 -> 4
      20 -> 249; 21 -> 122; 22 -> 37; 23 -> 181; 24 -> 155; 25 -> 133; 26 -> 12; 27 -> 153; 28 -> 141; 29 -> 58
      30 -> 115; 31 -> 193; 32 -> 30; 33 -> 106; 34 -> 70; 35 -> 88; 36 -> 196; 37 -> 165; 38 -> 1; 39 -> 15
      40 -> 21; 41 -> 14; 42 -> 227; 43 -> 68; 44 -> 251; 45 -> 185; 46 -> 57; 47 -> 243; 48 -> 222; 49 -> 254
      50 -> 225; 51 -> 246; 52 -> 83; 53 -> 67; 54 -> 184; 55 -> 203; 56 -> 23; 57 -> 78; 58 -> 173; 59 -> 27
      60 -> 72; 61 -> 62; 62 -> 170; 63 -> 135; 64 -> 92; 65 -> 29; 66 -> 166; 67 -> 71; 68 -> 86; 69 -> 0
      70 -> 223; 71 -> 186; 72 -> 242; 73 -> 105; 74 -> 2; 75 -> 241; 76 -> 220; 77 -> 204; 78 -> 235; 79 -> 40
      80 -> 101; 81 -> 202; 82 -> 11; 83 -> 97; 84 -> 130; 85 -> 213; 86 -> 218; 87 -> 50; 88 -> 19; 89 -> 22
      90 -> 117; 91 -> 95; 92 -> 120; 93 -> 229; 94 -> 215; 95 -> 214; 96 -> 198; 97 -> 190; 98 -> 41; 99 -> 108
      100 -> 26; 101 -> 46; 102 -> 183; 103 -> 199; 104 -> 84; 105 -> 177; 106 -> 90; 107 -> 252; 108 -> 96; 109 -> 169
      110 -> 207; 111 -> 17; 112 -> 179; 113 -> 94; 114 -> 231; 115 -> 116; 116 -> 237; 117 -> 189; 118 -> 139; 119 -> 25
      120 -> 167; 121 -> 178; 122 -> 69; 123 -> 159; 124 -> 132; 125 -> 172; 126 -> 154; 127 -> 145; 128 -> 250; 129 -> 144
      130 -> 34; 131 -> 75; 132 -> 43; 133 -> 59; 134 -> 247; 135 -> 175; 136 -> 119; 137 -> 31; 138 -> 138; 139 -> 128
      140 -> 239; 141 -> 76; 142 -> 168; 143 -> 150; 144 -> 81; 145 -> 210; 146 -> 13; 147 -> 47; 148 -> 124; 149 -> 182
      150 -> 143; 151 -> 85; 152 -> 42; 153 -> 238; 154 -> 211; 155 -> 255; 156 -> 245; 157 -> 212; 158 -> 228; 159 -> 33
      160 -> 158; 161 -> 54; 162 -> 104; 163 -> 53; 164 -> 56; 165 -> 55; 166 -> 52; 167 -> 209; 168 -> 236; 169 -> 174
      170 -> 131; 171 -> 216; 172 -> 99; 173 -> 221; 174 -> 118; 175 -> 110; 176 -> 142; 177 -> 197; 178 -> 163; 179 -> 89
      180 -> 194; 181 -> 103; 182 -> 48; 183 -> 49; 184 -> 45; 185 -> 171; 186 -> 149; 187 -> 6; 188 -> 24; 189 -> 217
      190 -> 244; 191 -> 91; 192 -> 73; 193 -> 44; 194 -> 230; 195 -> 18; 196 -> 161; 197 -> 8; 198 -> 79; 199 -> 134
      200 -> 200; 201 -> 98; 202 -> 100; 203 -> 180; 204 -> 87; 205 -> 232; 206 -> 137; 207 -> 226; 208 -> 20; 209 -> 114
      210 -> 3; 211 -> 125; 212 -> 5; 213 -> 60; 214 -> 160; 215 -> 74; 216 -> 111; 217 -> 66; 218 -> 156; 219 -> 234
      220 -> 126; 221 -> 195; 222 -> 28; 223 -> 248; 224 -> 127; 225 -> 192; 226 -> 107; 227 -> 219; 228 -> 93; 229 -> 140
      230 -> 191; 231 -> 147; 232 -> 112; 233 -> 77; 234 -> 65; 235 -> 164; 236 -> 151; 237 -> 102; 238 -> 233; 239 -> 82
      240 -> 129; 241 -> 39; 242 -> 152; 243 -> 201; 244 -> 113; 245 -> 63; 246 -> 187; 247 -> 36; 248 -> 162; 249 -> 146
      250 -> 136; 251 -> 148; 252 -> 38; 253 -> 121; 254 -> 224
      else -> 35
    }
  }

  /**
   * Set on connect from the wire. It is read by the connect usage report and the disconnect lobby
   * report. If it is null, the disconnect lobby report logs an error and sends nothing, and the
   * connect usage report throws into its own catch.
   */
  var lastTransportInfo: TransportInfo? = null

  /**
   * Starts at construction time and is reset inside the connect coroutine only after both connect
   * reports finish. Durations are therefore measured from when connect reporting completed.
   */
  private var guestConnectedTimestamp = System.currentTimeMillis()
  private var sessionClient: CodeWithMeSessionClient? = null
  /**
   * Must be set by onGuestConnected before onGuestDisconnected runs, because the disconnect path
   * dereferences it with !!.
   */
  private var wire: ClientWire? = null
  private var sessionId: String? = null

  fun onGuestConnected() {
    val connectionManager = ProjectSessionService.getInstance(projectSession.project).getCwmConnectionManager()
    val sessionRegistry = ClientSessionRegistry.getInstance(projectSession.project)

    val clientInstanceDescriptor = connectionManager.getClients().getClient(projectSession.clientId)

    // Captured now so the disconnect report uses the session id that was current at connect time.
    sessionId = sessionRegistry.clientSessionID
    wire = clientInstanceDescriptor.getWireHolder().getWire()
    lastTransportInfo = wire?.getTransportInfo()

    // A session client exists only while the lobby state is a ClientLobbyState. Otherwise it stays
    // null, an error is logged unless running from sources, and both lobby reporters later return
    // without reporting.
    sessionClient = (sessionRegistry.lobbyState as? ClientLobbyState)?.sessionClient?.getClient()
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) {
      logger.error(decodeString(929180203, -929200080, 55942878209281L))
    }

    // Order inside the coroutine: usage report, lobby report, timestamp reset, then the guest
    // counter. Each report catches its own failures, so one failure does not stop the later steps.
    coroutineScope.launch(Dispatchers.IO) {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(connectionManager)

      guestConnectedTimestamp = System.currentTimeMillis()

      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    val connectionManager = ProjectSessionService.getInstance(projectSession.project).getCwmConnectionManager()
    // The disconnect reason is one of two encoded messages, chosen by whether the wire state's
    // current value is a ServerWire.
    val disconnectReason = if (wire!!.getWireState().value is ServerWire) {
      decodeString(1500428875, -1500415605, 42100769863008L)
    }
    else {
      decodeString(1500428876, -1500422700, 42100769863008L)
    }

    // For example, a reset stamp of 1_000 ms and a disconnect at 181_000 ms give 180_000 ms, which
    // the usage report turns into 3 minutes.
    val clientConnectionDurationInMillis = System.currentTimeMillis() - guestConnectedTimestamp

    // Read here, before the background work calls guestDisconnected, so the reported count
    // reflects the state before that call.
    val guestsCount = projectSession.project.service<CwmSessionStatisticsManager>().getCurrentGuestsCount()
    val currentUser = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    // The local copy lets the null check smart-cast, and the coroutine uses the value as it is at
    // this moment.
    val sessionId = sessionId

    when {
      // Without a session id nothing is reported, and guestDisconnected is not called either.
      sessionId == null -> logger.error(decodeString(1500428877, 1500419405, 42100769863008L))
      else -> {
        // Lobby report first, then the usage report, then the counter update, all in one child
        // coroutine.
        coroutineScope.launchChildBackground {
          reportGuestDisconnectedLobby(connectionManager, clientConnectionDurationInMillis,
                                       disconnectReason)
          reportGuestDisconnectedFus(clientConnectionDurationInMillis, guestsCount, currentUser, sessionId)

          projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
        }
      }
    }
  }

  private suspend fun reportGuestDisconnectedLobby(
    connectionManager: ServerConnectionManager,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String,
  ) {
    // Any failure is logged as a warning with its message appended, so the usage report and the
    // counter update still run afterwards.
    try {
      val transportInfo = lastTransportInfo
      if (transportInfo == null) {
        logger.error(decodeString(-930296934, -930305663, 102674557879476L))
        return
      }

      // Shadows the field. Only a LobbyWire carries user info; for any other wire, the moniker and
      // subject are sent as null.
      val wire = (wire as? LobbyWire)
      val userInfo = wire?.userInfo?.getLocalUser() as? UserInfo
      val connectedClientMoniker = if (userInfo != null) UserIdResolver.getUniqueName(userInfo) else null
      val connectedUserSubject = if (userInfo != null) userInfo.getSubject() else null
      // The anonymized install id is looked up through the transport info saved at connect time.
      val clientInstanceDescriptor = connectionManager.getClientInstanceDescriptor(transportInfo)
      val clientAnonymizedInstallId = clientInstanceDescriptor.anonymizedInstallId

      onClientDisconnectedLobby(transportInfo.getTransport(), clientAnonymizedInstallId, clientConnectionDurationInMillis,
                                connectedClientMoniker, disconnectReason, connectedUserSubject)
    }
    catch (t: Throwable) {
      logger.warn(decodeString(-930296933, -930287707, 102674557879476L) + t.message, t)
    }
  }

  private suspend fun reportGuestConnectedLobby(connectionManager: ServerConnectionManager) {
    try {
      // Looks the wire up again through the connection manager rather than reusing the field.
      val clientWire = connectionManager.getClients().getClient(projectSession.clientId).getWireHolder().getWire()
      val transportInfo = clientWire.getTransportInfo()

      if (transportInfo == null) {
        logger.error(decodeString(-826289665, 826286429, 98195011002078L))
        return
      }

      val wire = (clientWire as? LobbyWire)
      val userInfo = wire?.userInfo?.getLocalUser() as? UserInfo
      val connectedClientMoniker = if (userInfo != null) UserIdResolver.getUniqueName(userInfo) else null
      val connectedUserSubject = if (userInfo != null) userInfo.getSubject() else null
      val clientInstanceDescriptor = connectionManager.getClientInstanceDescriptor(transportInfo)
      val clientAnonymizedInstallId = clientInstanceDescriptor.anonymizedInstallId

      onClientConnectedLobby(transportInfo.getTransport(), clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
    catch (t: Throwable) {
      logger.warn(decodeString(-826289668, -826288221, 98195011002078L) + t.message, t)
    }
  }

  private fun reportGuestConnectedFus() {
    try {
      // Counts the guest project sessions at the moment of reporting, which includes the guest
      // that just connected if its session is registered.
      val usersCount = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val permissionSet = CwmSharedPermissionManager.getInstance(projectSession.project)
        .getClientPermissionModel(projectSession).toStatisticsData()

      // A null session id or a null lastTransportInfo throws here. The catch turns that into a
      // warning, so the event is dropped.
      val sessionId = ClientSessionRegistry.getInstance(projectSession.project).clientSessionID!!
      CodeWithMeLifecycleLogger.onCwmGuestConnected(
        sessionId,
        projectSession.clientId,
        usersCount,
        permissionSet,
        lastTransportInfo!!.getTransport(),
        UnattendedHostManager.getInstance().isUnattendedMode()
      )
    }
    catch (t: Throwable) {
      logger.warn(decodeString(-547382148, -547369853, 32731398378328L) + t.message, t)
    }
  }

  private fun reportGuestDisconnectedFus(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String,
  ) {
    try {
      // Integer division truncates. For example, 119_999 ms gives 1 minute, and anything under
      // 60_000 ms gives 0.
      val connectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()

      // The client id is rebuilt from the user model's userId rather than taken from
      // projectSession.
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        ClientId(user.userId.clientIdValue),
        currentGuests,
        connectionDurationInMinutes
      )
    }
    catch (t: Throwable) {
      logger.warn(decodeString(-2088274819, 2088300967, 56579810884440L) + t.message, t)
    }
  }

  private suspend fun onClientConnectedLobby(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    // Same guard as in onGuestConnected: without a session client there is no lobby report, and
    // the error is logged only outside source runs.
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decodeString(-1699051137, 1699036584, 74859580917337L))
      }
      return
    }
    ClientSessionRegistry.communicateWithObserversAboutFailures(2.0, 3) {
      // The field is read again inside the block. It is assigned only in onGuestConnected.
      val sessionClient = sessionClient!!
      sessionClient.onClientConnected(transportType.toCodeWithMeTransport(), clientAnonymizedInstallId,
                                      connectedClientMoniker, connectedUserSubject)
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
    // Same null guard as onClientConnectedLobby. Note that the duration and reason come before the
    // install id in the call below.
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decodeString(144053238, 144060765, 53395177479377L))
      }
      return
    }
    ClientSessionRegistry.communicateWithObserversAboutFailures(2.0, 3) {
      val sessionClient = sessionClient!!
      sessionClient.onClientDisconnected(transportType.toCodeWithMeTransport(),
                                         clientConnectionDurationInMillis, disconnectReason, clientAnonymizedInstallId,
                                         disconnectedClientMoniker, disconnectedUserSubject)
    }
  }
}
