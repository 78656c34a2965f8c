/*
 * Tracks one guest's connection to a shared project session and reports its connect and disconnect
 * to usage statistics and to a notifier taken from the join link data. Building the service
 * records a start value; connect() then captures the session id, the split connection, its info
 * and the notifier, and launches an IO coroutine that handles and logs the connect.
 * reportConnectionStats() depends on that captured state, so it must run after connect(). It
 * measures the duration since construction and launches a background child job that handles and
 * logs the disconnect. Log and error texts come from an encoded string table in the companion,
 * which is decoded per slot on first use and then cached.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.core.notifier.ClientMonikers
import com.intellij.cwm.core.notifier.GuestNotifier
import com.intellij.cwm.core.session.BackendSessionHost
import com.intellij.cwm.core.session.join.SessionJoinLinkData
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.DirectConnectionState
import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.client.info.ConnectionInfo
import com.intellij.platform.split.connection.impl.proxy.ProxiedConnection
import com.intellij.platform.split.connection.impl.proxy.ProxyInfo
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.proxy.ConnectionProxy
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.ClientConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException

/**
 * Per-guest state lives in plain var fields that connect() writes and that coroutines launched
 * afterwards read, with no locking between them.
 */
class GuestConnectionService(
  private val projectSession: ClientProjectSession,
  private val scope: CoroutineScope
) : LifetimedService() {
  /**
   * Set in connect(); reportConnectionStats() dereferences it with !!, so calling that method
   * while this is still null throws a NullPointerException.
   */
  private var connection: SplitConnection? = null

  /**
   * Snapshot of the connection info taken in connect(). logGuestConnected() reads it with !!, and
   * handleDisconnect() uses it rather than asking the manager again.
   */
  var connectionInfo: ConnectionInfo? = null

  /**
   * Captured from the join link manager at connect time. When it is null, reportConnectionStats()
   * logs an error and launches nothing.
   */
  private var currentSessionId: String? = null

  /**
   * Null when the join link data is not a SessionJoinLinkData or provides no notifier. In that
   * case both notify methods return without reporting.
   */
  private var guestNotifier: GuestNotifier? = null

  /**
   * Baseline for the duration in reportConnectionStats(). It is set once when the service is
   * built, not in connect(), so the measured duration also covers any time before connect() runs.
   */
  private var connectStartMillis: Long

  init {
    // The start time comes from a reflectively resolved call
    val arguments = ReflectionHelper.invocationArguments()
    // The two numeric arguments only select the method to call. Its result is cast to Long, so a
    // method returning another type fails here with ClassCastException.
    val method = ReflectionHelper.lookupMethod(-1424039300838318902L, 50818420239848L)
    connectStartMillis = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflective wrapper so that callers see the exception the target method itself
      // threw.
      throw e.targetException
    }
  }

  /**
   * Gathers connection state synchronously, then hands the reporting to an IO coroutine in the
   * service scope, so this method returns before any notification happens.
   */
  fun connect() {
    val backendConnectionManager = BackendSessionHost.getInstance(projectSession.project).connectionManager()
    // The cast to ClientConnectionManager is needed for proxyHandlers(); any other manager type
    // throws ClassCastException at this point.
    val proxyHandler = (backendConnectionManager as ClientConnectionManager).proxyHandlers().forClient(projectSession.clientId)

    val joinLinkManager = BackendJoinLinkManager.getInstance(projectSession.project)
    currentSessionId = joinLinkManager.currentSessionId

    connection = proxyHandler.connectionHolder().connection()
    connectionInfo = connection?.connectionInfo()

    // Safe cast: any other kind of join link data yields null, which leaves the service without a
    // notifier.
    val joinLinkData = joinLinkManager.joinLinkData as? SessionJoinLinkData

    guestNotifier = joinLinkData?.notifierProvider()?.notifier()
    // A missing notifier is logged as an error only in packaged runs outside integration tests,
    // and connect() carries on either way.
    if (guestNotifier == null && !PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
      LOG.error(decryptString(1231328738, 1231325108, 48422692635175L.toInt()))
    }

    // handleConnect runs before logGuestConnected. Each catches its own Throwable, so a failure in
    // the first does not prevent the second.
    scope.launch(Dispatchers.IO) {
      handleConnect(backendConnectionManager)
      logGuestConnected()
    }
  }

  /**
   * Relies on connection, connectStartMillis and currentSessionId having been set by connect() and
   * by construction.
   */
  fun reportConnectionStats() {
    val backendConnectionManager = BackendSessionHost.getInstance(projectSession.project).connectionManager()
    // The connection type depends only on whether the current connection state is a
    // DirectConnectionState.
    val connectionType = if (connection!!.connectionInfo().value is DirectConnectionState)
      decryptString(1909621378, -1909637623, 102041742660934L.toInt())
    else
      decryptString(1909621381, 1909634929, 102041742660934L.toInt())
    // The current time comes from a reflectively resolved call
    val arguments = ReflectionHelper.invocationArguments()
    val method = ReflectionHelper.lookupMethod(-3129235129702669212L, 102041742660934L)
    val now = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Worked example: a start of 1_000 and a now of 61_000 give 60_000 ms, which
    // logGuestDisconnected later turns into 1 minute.
    val duration = now - connectStartMillis

    // The guest count is passed on as the currentGuests argument of logGuestDisconnected.
    val wasSharedContentRead = projectSession.project.service<GuestCountService>().guestCount()
    val currentUser = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    val sessionId = currentSessionId

    // Without a session id, this returns before launching, so neither disconnect handling nor
    // disconnect logging happens.
    if (sessionId == null) {
      LOG.error(decryptString(1909621380, 1909647285, 102041742660934L.toInt()))
      return
    }

    // All values are computed before the launch, so changes to the fields after this point do not
    // affect what the child job reports.
    scope.launchChildBackground {
      handleDisconnect(backendConnectionManager as ClientConnectionManager, duration, connectionType)
      logGuestDisconnected(duration, wasSharedContentRead, currentUser, sessionId)
    }
  }

  /**
   * Failures, including the !! on the session id or on connectionInfo, are caught and logged as a
   * warning with the throwable's message appended.
   */
  private fun logGuestConnected() {
    try {
      // Counts the guest sessions currently open on the project; the count is reported as
      // existingConnections.
      val existingConnections = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val permissionModel = CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        BackendJoinLinkManager.getInstance(projectSession.project).currentSessionId!!,
        projectSession.clientId,
        existingConnections,
        permissionModel.toStatisticsData(),
        connectionInfo!!.transportType(),
        AppMode.isRemoteDevHost()
      )
    }
    catch (t: Throwable) {
      LOG.warn(decryptString(-307046816, 307052407, 111797691646379L.toInt()) + t.message, t)
    }
  }

  private fun logGuestDisconnected(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String
  ) {
    try {
      // Integer division truncates toward zero: 119_999 ms gives 1 minute and 59_999 ms gives 0.
      val durationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        ClientId(user.userId.clientIdValue),
        currentGuests,
        durationInMinutes
      )
    }
    catch (t: Throwable) {
      LOG.warn(decryptString(1193472608, 1193444499, 109600168912298L.toInt()) + t.message, t)
    }
  }

  /**
   * Looks the connection up again through the manager instead of using the fields set in
   * connect(), then gathers proxy details to pass to the notifier.
   */
  private suspend fun handleConnect(connectionManager: ClientConnectionManager) {
    try {
      val proxyHandler = connectionManager.proxyHandlers().forClient(projectSession.clientId)
      val clientConnection = proxyHandler.connectionHolder().connection()
      val connectionInfo = clientConnection.connectionInfo()
      if (isNotTestMode) return
      if (connectionInfo == null) {
        LOG.error(decryptString(-43896447, -43885930, 14693039236687L.toInt()))
        return
      }

      // Only proxied connections carry proxy info; for any other connection the proxy stays null.
      val connectionConstructor = clientConnection as? ProxiedConnection
      val proxy = if (connectionConstructor == null) null else (connectionConstructor.proxyInfo() as ProxyInfo?)?.proxy()
      // Only a ConnectionProxy supplies a moniker and a subject; any other proxy type leaves both
      // null.
      val webEnvironmentConnectionProxy = proxy as? ConnectionProxy
      val proxyTargetId = if (isNotTestMode) null else webEnvironmentConnectionProxy?.let { ClientMonikers.of(it) }
      val gatewayId = if (isNotTestMode) null else webEnvironmentConnectionProxy?.subject()
      val connectedClient = connectionManager.connectedClient(connectionInfo)

      if (!isNotTestMode) {
        notifyConnected(connectionInfo.transportType(), connectedClient.anonymizedInstallId(), proxyTargetId, gatewayId)
      }
    }
    catch (t: Throwable) {
      LOG.warn(decryptString(-43896446, 43900051, 14693039236687L.toInt()) + t.message, t)
    }
  }

  /**
   * Follows the same steps as handleConnect, but reads the connection and connectionInfo fields
   * captured in connect() instead of querying the manager.
   */
  private suspend fun handleDisconnect(
    connectionManager: ClientConnectionManager,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String
  ) {
    try {
      // A local copy lets the null check below smart-cast a value that is a mutable field.
      val connectionInfo = connectionInfo
      if (isNotTestMode) return
      if (connectionInfo == null) {
        LOG.error(decryptString(-392928233, 392944535, 47991571624918L.toInt()))
        return
      }

      val connectionConstructor = connection as? ProxiedConnection
      val proxy = if (connectionConstructor == null) null else (connectionConstructor.proxyInfo() as ProxyInfo?)?.proxy()
      val webEnvironmentConnectionProxy = proxy as? ConnectionProxy
      val proxyTargetId = if (isNotTestMode) null else webEnvironmentConnectionProxy?.let { ClientMonikers.of(it) }
      val gatewayId = if (isNotTestMode) null else webEnvironmentConnectionProxy?.subject()
      val disconnectedClient = connectionManager.connectedClient(connectionInfo)

      if (!isNotTestMode) {
        notifyDisconnected(
          connectionInfo.transportType(),
          disconnectedClient.anonymizedInstallId(),
          clientConnectionDurationInMillis,
          proxyTargetId,
          disconnectReason,
          gatewayId
        )
      }
    }
    catch (t: Throwable) {
      LOG.warn(decryptString(-392928234, -392949957, 47991571624918L.toInt()) + t.message, t)
    }
  }

  /**
   * The moniker and subject may be null when the connection is not proxied through a
   * ConnectionProxy.
   */
  private suspend fun notifyConnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    if (!isTestMode) return

    // A missing notifier is logged as an error only outside source and integration-test runs;
    // otherwise it is skipped silently.
    if (guestNotifier == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decryptString(-478792222, -478798927, 20099968164395L.toInt()))
      }
      return
    }
    withExponentialRetry(2.0, 3) {
      // The field is read again inside the retry block after the null check above; only connect()
      // writes it.
      guestNotifier!!.reportConnected(
        transportTypeName(transportType),
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject
      )
    }
  }

  private suspend fun notifyDisconnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?
  ) {
    if (isNotTestMode) return

    if (guestNotifier == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decryptString(-1615911674, -1615900701, 34130489209550L.toInt()))
      }
      return
    }
    // The retry covers only the notifier call; the checks above run once.
    withExponentialRetry(2.0, 3) {
      guestNotifier!!.reportDisconnected(
        transportTypeName(transportType),
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject
      )
    }
  }

  /**
   * Holds the shared test-mode flag, the logger and the string tables used by every instance.
   */
  companion object {
    /**
     * Defaults to true. Because it lives in the companion, setTestMode changes it for all
     * instances at once.
     */
    private var testMode = true

    /**
     * Built once when the companion initialises, before any decryptString lookup can run.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()

    /**
     * Per-slot cache with the same 17 entries as the encoded table, so a slot outside 0..16 throws
     * ArrayIndexOutOfBoundsException.
     */
    private val decryptedStrings = arrayOfNulls<String>(17)

    private val LOG = Logger.getInstance(GuestConnectionService::class.java)

    @JvmStatic
    fun setTestMode(value: Boolean) {
      testMode = value
    }

    @JvmStatic
    val isTestMode: Boolean
      get() = testMode

    @JvmStatic
    val isNotTestMode: Boolean
      get() = !testMode

    /**
     * The notifier receives the transport type in its toString() form.
     */
    private fun transportTypeName(type: TransportType): String = type.toString()

    // Splits the packed source into length-prefixed chunks and unmasks each of them
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(17)
      var count = 0
      var source = ""
      var length = source.length
      // Length of the first chunk; each later length is read from the character that follows the
      // previous chunk.
      var chunkLength = 14
      // Mask base for the first source; the second pass switches it to 96.
      var key = 82
      var index = -1
      var lastPart = false
      while (true) {
        // Together with index += chunkLength below, this steps past the length character that
        // precedes each chunk after the first.
        index++
        val chars = source.substring(index, index + chunkLength).toCharArray()
        var pos = 0
        do {
          // Each character is XORed with key xor step, where step cycles through seven values by
          // position, so position 7 uses the same step as position 0.
          val step = when (pos % 7) {
            0 -> 85
            1 -> 64
            2 -> 95
            3 -> 52
            4 -> 110
            5 -> 26
            else -> 30
          }
          chars[pos] = (chars[pos].code xor (key xor step)).toChar()
          pos++
        } while (pos < chars.size)
        // Interned so that equal strings share one instance. count keeps growing across both
        // passes and must stay below 17.
        table[count++] = String(chars).intern()
        index += chunkLength
        // While characters remain, the one at index gives the next chunk's length and decoding
        // continues in the same source.
        if (index < length) {
          chunkLength = source[index].code
          continue
        }
        // When the source runs out the second time, decoding ends. The first time, it switches to
        // the second source with its own chunk length and key.
        if (lastPart) break
        source = ""
        length = source.length
        chunkLength = 71
        index = -1
        key = 96
        lastPart = true
      }
      return table
    }

    // Decodes an entry of the string table once and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The slot is derived from the three call arguments, keeping only the low 16 bits. For
      // example, if id xor key equals 0x57c7, the slot is 0.
      val slot = (id xor key xor 0x57c7) and 0xffff
      // Decoding happens only on the first request for a slot; later calls return the cached
      // interned string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The shift is looked up from a table keyed by the low byte of the first encoded
        // character; byte 255 falls to the else branch.
        val shift = when (chars[0].code and 0xff) {
          0 -> 201
          1 -> 166
          2 -> 53
          3 -> 10
          4 -> 242
          5 -> 84
          6 -> 41
          7 -> 182
          8 -> 71
          9 -> 5
          10 -> 250
          11 -> 89
          12 -> 46
          13 -> 119
          14 -> 107
          15 -> 51
          16 -> 241
          17 -> 32
          18 -> 100
          19 -> 210
          20 -> 75
          21 -> 177
          22 -> 168
          23 -> 12
          24 -> 165
          25 -> 29
          26 -> 102
          27 -> 105
          28 -> 66
          29 -> 133
          30 -> 135
          31 -> 129
          32 -> 124
          33 -> 189
          34 -> 8
          35 -> 187
          36 -> 198
          37 -> 212
          38 -> 247
          39 -> 13
          40 -> 109
          41 -> 150
          42 -> 228
          43 -> 181
          44 -> 234
          45 -> 54
          46 -> 76
          47 -> 185
          48 -> 113
          49 -> 203
          50 -> 128
          51 -> 213
          52 -> 202
          53 -> 191
          54 -> 117
          55 -> 101
          56 -> 196
          57 -> 6
          58 -> 147
          59 -> 24
          60 -> 111
          61 -> 78
          62 -> 205
          63 -> 85
          64 -> 99
          65 -> 157
          66 -> 163
          67 -> 193
          68 -> 95
          69 -> 130
          70 -> 192
          71 -> 144
          72 -> 221
          73 -> 200
          74 -> 21
          75 -> 146
          76 -> 30
          77 -> 3
          78 -> 44
          79 -> 70
          80 -> 25
          81 -> 65
          82 -> 38
          83 -> 121
          84 -> 23
          85 -> 87
          86 -> 91
          87 -> 39
          88 -> 36
          89 -> 42
          90 -> 249
          91 -> 68
          92 -> 236
          93 -> 37
          94 -> 180
          95 -> 123
          96 -> 223
          97 -> 208
          98 -> 251
          99 -> 183
          100 -> 235
          101 -> 160
          102 -> 74
          103 -> 178
          104 -> 188
          105 -> 4
          106 -> 126
          107 -> 27
          108 -> 79
          109 -> 161
          110 -> 139
          111 -> 60
          112 -> 170
          113 -> 169
          114 -> 116
          115 -> 33
          116 -> 132
          117 -> 216
          118 -> 143
          119 -> 63
          120 -> 118
          121 -> 20
          122 -> 158
          123 -> 112
          124 -> 15
          125 -> 153
          126 -> 19
          127 -> 120
          128 -> 92
          129 -> 35
          130 -> 176
          131 -> 199
          132 -> 52
          133 -> 214
          134 -> 253
          135 -> 186
          136 -> 211
          137 -> 127
          138 -> 73
          139 -> 31
          140 -> 58
          141 -> 190
          142 -> 171
          143 -> 184
          144 -> 246
          145 -> 122
          146 -> 248
          147 -> 90
          148 -> 138
          149 -> 125
          150 -> 195
          151 -> 59
          152 -> 134
          153 -> 136
          154 -> 93
          155 -> 159
          156 -> 61
          157 -> 222
          158 -> 14
          159 -> 103
          160 -> 48
          161 -> 227
          162 -> 9
          163 -> 145
          164 -> 17
          165 -> 218
          166 -> 154
          167 -> 82
          168 -> 114
          169 -> 220
          170 -> 131
          171 -> 140
          172 -> 81
          173 -> 80
          174 -> 244
          175 -> 28
          176 -> 156
          177 -> 173
          178 -> 207
          179 -> 217
          180 -> 137
          181 -> 83
          182 -> 96
          183 -> 47
          184 -> 0
          185 -> 1
          186 -> 2
          187 -> 106
          188 -> 254
          189 -> 104
          190 -> 18
          191 -> 252
          192 -> 110
          193 -> 215
          194 -> 224
          195 -> 149
          196 -> 226
          197 -> 167
          198 -> 22
          199 -> 49
          200 -> 43
          201 -> 225
          202 -> 7
          203 -> 40
          204 -> 69
          205 -> 50
          206 -> 11
          207 -> 206
          208 -> 45
          209 -> 34
          210 -> 86
          211 -> 245
          212 -> 108
          213 -> 64
          214 -> 172
          215 -> 229
          216 -> 152
          217 -> 219
          218 -> 231
          219 -> 141
          220 -> 72
          221 -> 209
          222 -> 232
          223 -> 26
          224 -> 94
          225 -> 62
          226 -> 174
          227 -> 55
          228 -> 237
          229 -> 255
          230 -> 97
          231 -> 155
          232 -> 16
          233 -> 151
          234 -> 230
          235 -> 77
          236 -> 238
          237 -> 162
          238 -> 67
          239 -> 98
          240 -> 179
          241 -> 115
          242 -> 164
          243 -> 56
          244 -> 239
          245 -> 88
          246 -> 233
          247 -> 57
          248 -> 194
          249 -> 175
          250 -> 142
          251 -> 204
          252 -> 197
          253 -> 148
          254 -> 240
          else -> 243
        }
        // Combining seed with key gives one value whose low byte seeds the even-position mask and
        // whose second byte seeds the odd-position mask.
        val mixed = seed xor key
        var even = (mixed and 0xff) - shift
        // Wraps the subtraction back into 0..255: a low byte of 16 with a shift of 201 gives -185,
        // which becomes 71.
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        // Even and odd positions keep separate running masks, so the two interleaved character
        // streams are decoded independently.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // Rotates the mask right by three bits within eight bits (for example, 1 becomes 32),
            // then mixes in the character just decoded. An error in one character therefore
            // carries into every later character of the same parity.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      // The slot was filled above if it was empty, so the !! sees a value here.
      return decryptedStrings[slot]!!
    }
  }
}
