/*
 * Records when a guest joins and leaves a shared project session. It reports each event to two
 * places: the lifecycle usage logger and a lobby session client. onGuestConnected stores the wire,
 * transport info, session id and lobby client in fields, then starts an IO coroutine that sends
 * the connect reports and stamps the connect time. onGuestDisconnected reads those fields back, so
 * it relies on onGuestConnected having run first on the same instance. Each report catches and
 * logs its own exceptions, and log texts come from a companion string table that is decoded on
 * demand and cached.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.lobby.LobbyMonikers
import com.intellij.cwm.plugin.common.lobby.LobbySessionClient
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.license.ClientGuard
import com.intellij.cwm.plugin.license.tryFus
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.cwm.plugin.services.CwmService
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.n.m
import com.jetbrains.codeWithMe.n.ne
import com.jetbrains.rd.platform.codeWithMe.W.J
import com.jetbrains.rd.platform.codeWithMe.W.W.W.D
import com.jetbrains.rd.platform.codeWithMe.W.W.x
import com.jetbrains.rd.platform.codeWithMe.W.n.U
import com.jetbrains.rd.platform.codeWithMe.W.s
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.W.Q
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance serves one client project session; coroutineScope runs the reports in the
 * background so the connect and disconnect callers do not wait on them.
 */
class CwmGuestsConnectionStatisticsManager(private val projectSession: ClientProjectSession,
                                           private val coroutineScope: CoroutineScope
) : LifetimedService() {
  /**
   * Set only by onGuestConnected; onGuestDisconnected dereferences it with !!, so calling
   * disconnect before connect throws a NullPointerException before anything is reported.
   */
  private var wire: s? = null
  /**
   * Captured once at connect time and reused by both the connect usage report and the disconnect
   * lobby report; it can stay null if the wire has no transport info.
   */
  var lastTransportInfo: D? = null
  /**
   * When this is still null at disconnect, onGuestDisconnected logs an error and returns without
   * reporting or notifying the session statistics manager.
   */
  private var sessionId: String? = null
  /**
   * Null means both lobby reports return early after an error log, while the usage reports still
   * go out.
   */
  private var sessionClient: LobbySessionClient? = null

  /**
   * Starts at construction time and is overwritten after the connect reports finish. Duration is
   * measured from that point: reports ending at 10,000 ms and a disconnect at 190,000 ms give
   * 180,000 ms.
   */
  private var guestConnectedTimestamp: Long = System.currentTimeMillis()

  fun onGuestConnected() {
    val connectionManager = CwmService.getInstance(projectSession.project).connectionManager()
    // The cast to Q throws ClassCastException for any other connection manager implementation; the
    // peer is looked up by this session's clientId.
    val rdPeer = (connectionManager as Q).n().W(projectSession.clientId)
    val clientGuard = ClientGuard.getInstance(projectSession.project)
    // Read here on the calling thread, before the coroutine starts, so the disconnect path has it
    // even if the guard's session changes later.
    sessionId = clientGuard.currentSessionId()
    val from = rdPeer.n()
    wire = from.n()
    lastTransportInfo = wire?.n()
    val lobbyState = clientGuard.lobbyState()
    sessionClient = lobbyState?.connection()?.sessionClient()

    // Outside a from-sources run this only logs an error; connect handling continues and the lobby
    // report later returns early.
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) {
      logger.error(decryptString(-456778950 - 50205, 456910020 - 63396, 55537765265278L.toInt()))
    }

    // Usage report first, then lobby report. Both are awaited in sequence before the timestamp and
    // the session-level notification.
    coroutineScope.launch(Dispatchers.IO) {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(connectionManager)

      // Set only after both reports return, so a disconnect that arrives earlier still measures
      // from construction time.
      guestConnectedTimestamp = System.currentTimeMillis()
      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    val connectionManager = CwmService.getInstance(projectSession.project).connectionManager()
    // Two table entries for the reason, chosen by whether the wire's current state value is a J.
    val disconnectReason = if (wire!!.n().value is J) {
      decryptString(1558160160 - 57477, -1558160160 + 42675, 76881472699129L.toInt())
    } else {
      decryptString(1558160160 - 57476, -1558160160 + 59546, 76881472699129L.toInt())
    }

    // Computed at call time, before the background job, so reporting delays do not inflate the
    // duration.
    val clientConnectionDurationInMillis = System.currentTimeMillis() - guestConnectedTimestamp

    // Read before guestDisconnected is called inside the coroutine below, so the count reflects
    // the state before that notification.
    val currentGuests = projectSession.project.service<CwmSessionStatisticsManager>().currentGuestsCount
    val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)

    // The early return also skips the marker reset at the end of this method.
    val sessionId = sessionId ?: run {
      logger.error(decryptString(1558160160 - 57475, -1558160160 + 58261, 76881472699129L.toInt()))
      return
    }

    // Lobby report first, then usage report, then the session-level notification, all in sequence
    // within one child job.
    coroutineScope.launchChildBackground {
      reportGuestDisconnectedLobby(connectionManager as Q, clientConnectionDurationInMillis, disconnectReason)
      reportGuestDisconnectedFus(clientConnectionDurationInMillis, currentGuests, user, sessionId)

      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
    }

    // Checks ClientGuard's marker but clears this companion's currentMarker to an empty string.
    if (ClientGuard.currentMarker != null) {
      currentMarker = ""
    }
  }

  /**
   * Uses the transport info stored at connect time instead of querying the wire again, because the
   * connection may already be gone; any failure becomes a warning.
   */
  private suspend fun reportGuestDisconnectedLobby(
    connectionManager: Q,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String?,
  ) {
    try {
      val d = lastTransportInfo
      if (d == null) {
        logger.error(decryptString(-1461168360 - 50981, 1461168360 + 34830, 72557716305812L.toInt()))
        return
      }

      // Moniker and subject are derived only when the wire is a U whose nested value is an m;
      // otherwise both are passed on as null.
      val clientId = (wire as? U)?.n()?.W() as? m
      val clientName = clientId?.let(LobbyMonikers::moniker)

      val userSubject = clientId?.m()

      // The install id is looked up from the connect-time transport info through the connection
      // manager.
      val installId = connectionManager.n(d).n()
      onClientDisconnectedLobby(
        d.n(), installId,
        clientConnectionDurationInMillis,
        clientName, disconnectReason, userSubject
      )
    }
    catch (e: Throwable) {
      logger.warn(decryptString(-1461168360 - 50982, -1461168360 - 49351, 72557716305812L.toInt()) + e.message, e)
    }
  }

  private suspend fun reportGuestConnectedLobby(
    connectionManager: Q
  ) {
    try {
      // Looks up the wire again through the same peer path as onGuestConnected rather than reading
      // the field, so the connect report does not depend on field order.
      val wire = connectionManager.n().W(projectSession.clientId).n().n()
      val transportInfo = wire.n()
      if (transportInfo == null) {
        logger.error(decryptString(-35257830 - 59222, -35257830 - 56022, 111626164724396L.toInt()))
        return
      }

      val clientId = (wire as? U)?.n()?.W() as? m
      val clientName = clientId?.let(LobbyMonikers::moniker)

      val userSubject = clientId?.m()

      // This value fills the clientAnonymizedInstallId parameter of the lobby call.
      val connectionId = connectionManager.n(transportInfo).n()
      onClientConnectedLobby(
        transportInfo.n(), connectionId,
        clientName, userSubject
      )
    }
    catch (e: Throwable) {
      logger.warn(decryptString(-35257830 - 59219, -35257830 - 63966, 111626164724396L.toInt()) + e.message, e)
    }
  }

  private fun reportGuestConnectedFus() {
    try {
      // Counts guest sessions of the project at report time, which may already include this guest.
      val ideSessionsCount = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val guestPermissions = CwmSharedPermissionManager.getInstance(projectSession.project)
        .getClientPermissionModel(projectSession)
        .toStatisticsData()

      // Both !! operands throw inside the try, so a missing session id or transport info drops
      // this report with a warning instead of failing the coroutine.
      CodeWithMeLifecycleLogger.onCwmGuestConnected(ClientGuard.getInstance(projectSession.project).currentSessionId()!!,
                                                    projectSession.clientId,
                                                    ideSessionsCount,
                                                    guestPermissions,
                                                    lastTransportInfo!!.n(),
                                                    UnattendedHostManager.getInstance().isUnattendedMode)
    }
    catch (e: Throwable) {
      logger.warn(decryptString(1792251180 + 22566, -1792251180 - 2890, 105984405247295L.toInt()) + e.message, e)
    }
  }

  private fun reportGuestDisconnectedFus(clientConnectionDurationInMillis: Long,
                                         currentGuests: Int,
                                         user: RdUserModel,
                                         sessionId: String) {
    try {
      // Integer division truncates: 179,999 ms gives 2 minutes, and anything under 60,000 ms gives
      // 0.
      val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()

      // The client id is rebuilt from the user model's clientIdValue instead of using
      // projectSession.clientId.
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId, ClientId(user.userId.clientIdValue), currentGuests, clientConnectionDurationInMinutes)
    }
    catch (e: Throwable) {
      logger.warn(decryptString(-2021361540 + 55845, -2021361540 + 35840, 119711602125517L.toInt()) + e.message, e)
    }
  }


  /**
   * Sends the connect event to the lobby through ClientGuard.tryFus, called with arguments 2.0 and
   * 3; without a lobby client it logs (outside source runs) and returns.
   */
  private suspend fun onClientConnectedLobby(
    transportType: x,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(1529849040 - 63805, 1529717970 + 56137, 56437400065020L.toInt()))
      }
      return
    }

    ClientGuard.tryFus(2.0, 3) {
      sessionClient!!.onClientConnected(
        transportType.toCodeWithMeTransport(),
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject
      )
    }
  }

  /**
   * Mirror of onClientConnectedLobby for disconnects, adding the duration in milliseconds and the
   * reason string.
   */
  private suspend fun onClientDisconnectedLobby(
    transportType: x,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String?,
    disconnectedUserSubject: String?
  ) {
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(696112770 - 5559, 696112770 - 1129, 81716743878821L.toInt()))
      }
      return
    }

    ClientGuard.tryFus(2.0, 3) {
      sessionClient!!.onClientDisconnected(
        transportType.toCodeWithMeTransport(),
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject
      )
    }
  }

  /**
   * Shared by all instances: the marker, the decoded string cache and the logger.
   */
  companion object {
    @JvmStatic
    var currentMarker: String? = null

    /**
     * Raw entries indexed by decryptString; filled once by the init block below.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache parallel to encodedStrings; a slot stays null until its entry is first decoded.
     */
    private val decodedStrings: Array<String?>

    // The string table is stored as two blobs of length-prefixed masked chunks
    init {
      currentMarker = ""
      // The table holds 17 entries; the init loop must produce no more, or the write past the end
      // throws.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 14
      var position = -1
      var mask = 100
      var lastPart = false
      // Each pass reads chunkLength chars starting one past position. Position starts at -1, so
      // the first chunk is [0,14); the char at index 14 then gives the next chunk's length L, and
      // that chunk is [15,15+L). When the first blob runs out, the loop switches to the second
      // blob with length 71 and mask 65, and stops at the end of the second blob.
      while (true) {
        position++
        strings[count++] = unmaskChunk(data.substring(position, position + chunkLength), mask)
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (lastPart) break
        data = ""
        dataLength = data.length
        chunkLength = 'G'.code
        position = -1
        mask = 65
        lastPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    private val logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)

    /**
     * The chunk must be non-empty, because the do-while touches index 0 before checking the size.
     */
    private fun unmaskChunk(chunk: String, mask: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        // The key repeats every 7 positions and is combined with the blob's mask. For example,
        // index 8 gives 8 % 7 = 1, key part 93, and with mask 100 the char is XORed with 100 xor
        // 93 = 57.
        val keyPart = when (index % 7) {
          0 -> 58
          1 -> 93
          2 -> 3
          3 -> 2
          4 -> 1
          5 -> 17
          else -> 127
        }
        chars[index] = (chars[index].code xor (mask xor keyPart)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes one entry of the string table and caches the result
    private fun decryptString(id: Int, key: Int, seed: Int): String {
      val index = (id xor seed xor 0x7861) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The offset is picked by the low byte of the entry's first char, read before that char is
        // itself decoded at position 0.
        val offset = when (chars[0].code and 0xff) {
          0 -> 22
          1 -> 109
          2 -> 89
          3 -> 253
          4 -> 115
          5 -> 10
          6 -> 38
          7 -> 65
          8 -> 75
          9 -> 239
          10 -> 85
          11 -> 129
          12 -> 44
          13 -> 210
          14 -> 116
          15 -> 177
          16 -> 217
          17 -> 134
          18 -> 59
          19 -> 168
          20 -> 163
          21 -> 20
          22 -> 9
          23 -> 86
          24 -> 80
          25 -> 232
          26 -> 224
          27 -> 200
          28 -> 99
          29 -> 216
          30 -> 88
          31 -> 205
          32 -> 169
          33 -> 47
          34 -> 170
          35 -> 179
          36 -> 17
          37 -> 50
          38 -> 172
          39 -> 176
          40 -> 110
          41 -> 127
          42 -> 233
          43 -> 225
          44 -> 193
          45 -> 58
          46 -> 46
          47 -> 114
          48 -> 144
          49 -> 57
          50 -> 63
          51 -> 1
          52 -> 157
          53 -> 150
          54 -> 131
          55 -> 53
          56 -> 121
          57 -> 19
          58 -> 204
          59 -> 206
          60 -> 28
          61 -> 13
          62 -> 236
          63 -> 186
          64 -> 149
          65 -> 31
          66 -> 37
          67 -> 12
          68 -> 67
          69 -> 194
          70 -> 5
          71 -> 128
          72 -> 25
          73 -> 81
          74 -> 215
          75 -> 111
          76 -> 78
          77 -> 113
          78 -> 218
          79 -> 105
          80 -> 102
          81 -> 254
          82 -> 140
          83 -> 125
          84 -> 33
          85 -> 158
          86 -> 93
          87 -> 250
          88 -> 0
          89 -> 166
          90 -> 97
          91 -> 197
          92 -> 91
          93 -> 49
          94 -> 21
          95 -> 240
          96 -> 156
          97 -> 6
          98 -> 231
          99 -> 123
          100 -> 203
          101 -> 234
          102 -> 146
          103 -> 79
          104 -> 154
          105 -> 84
          106 -> 124
          107 -> 180
          108 -> 212
          109 -> 171
          110 -> 41
          111 -> 207
          112 -> 136
          113 -> 199
          114 -> 223
          115 -> 143
          116 -> 252
          117 -> 2
          118 -> 152
          119 -> 147
          120 -> 226
          121 -> 94
          122 -> 138
          123 -> 246
          124 -> 27
          125 -> 183
          126 -> 141
          127 -> 87
          128 -> 45
          129 -> 120
          130 -> 181
          131 -> 214
          132 -> 42
          133 -> 126
          134 -> 195
          135 -> 238
          136 -> 249
          137 -> 60
          138 -> 237
          139 -> 66
          140 -> 220
          141 -> 106
          142 -> 95
          143 -> 107
          144 -> 104
          145 -> 54
          146 -> 243
          147 -> 173
          148 -> 164
          149 -> 229
          150 -> 178
          151 -> 245
          152 -> 32
          153 -> 235
          154 -> 151
          155 -> 159
          156 -> 242
          157 -> 16
          158 -> 8
          159 -> 71
          160 -> 36
          161 -> 3
          162 -> 227
          163 -> 35
          164 -> 118
          165 -> 190
          166 -> 77
          167 -> 251
          168 -> 96
          169 -> 191
          170 -> 90
          171 -> 72
          172 -> 187
          173 -> 133
          174 -> 160
          175 -> 221
          176 -> 201
          177 -> 15
          178 -> 51
          179 -> 122
          180 -> 188
          181 -> 112
          182 -> 192
          183 -> 103
          184 -> 248
          185 -> 101
          186 -> 56
          187 -> 39
          188 -> 100
          189 -> 4
          190 -> 189
          191 -> 92
          192 -> 82
          193 -> 48
          194 -> 26
          195 -> 196
          196 -> 135
          197 -> 175
          198 -> 162
          199 -> 165
          200 -> 219
          201 -> 255
          202 -> 52
          203 -> 61
          204 -> 202
          205 -> 213
          206 -> 23
          207 -> 40
          208 -> 24
          209 -> 108
          210 -> 139
          211 -> 184
          212 -> 76
          213 -> 69
          214 -> 11
          215 -> 30
          216 -> 241
          217 -> 211
          218 -> 132
          219 -> 148
          220 -> 119
          221 -> 244
          222 -> 174
          223 -> 43
          224 -> 74
          225 -> 68
          226 -> 161
          227 -> 155
          228 -> 209
          229 -> 247
          230 -> 142
          231 -> 29
          232 -> 230
          233 -> 222
          234 -> 18
          235 -> 73
          236 -> 83
          237 -> 55
          238 -> 182
          239 -> 137
          240 -> 62
          241 -> 70
          242 -> 34
          243 -> 185
          244 -> 7
          245 -> 198
          246 -> 208
          247 -> 153
          248 -> 167
          249 -> 228
          250 -> 145
          251 -> 98
          252 -> 64
          253 -> 130
          254 -> 14
          else -> 117
        }
        // The low byte of key xor seed drives even positions and the next byte drives odd
        // positions. Each has the offset subtracted modulo 256: a byte of 10 with offset 22 gives
        // -12 + 256 = 244.
        val mixedKey = key xor seed
        var evenKey = (mixedKey and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // After each char, its key is rotated right by 3 within 8 bits and XORed with the
            // decoded char, so each char depends on all earlier chars of the same parity. For
            // example, key 1 rotates to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interning lets repeated calls for the same slot return the same String instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Maps each constant of x to the ne constant with the same name; because the when has no else
     * branch, a new constant in x stops compilation until it is mapped here.
     */
    private fun x.toCodeWithMeTransport(): ne = when (this) {
      x.WsRelay -> ne.WsRelay
      x.TurnRelayQuic -> ne.TurnRelayQuic
      x.Peer2PeerQuic -> ne.Peer2PeerQuic
      x.DirectTcp -> ne.DirectTcp
      x.Unknown ->  ne.Unknown
    }
  }
}
