/*
 * Tracks one guest client's connection to a shared project and reports when it connects and
 * disconnects, both to a notifier taken from the join-link data and to the lifecycle usage
 * statistics. initialize stores the session id, the connection, its transport handle and the
 * notifier in fields. It then starts an IO task that restarts the clock, logs the connect and
 * sends the connect notice. reportGuestStatus later reads those fields, measures the connection
 * time and starts a background child that sends the disconnect notice and then logs it, so
 * initialize must run first. Log texts come from a string table in the companion, decoded lazily.
 */
package com.intellij.cwm.guest.session

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.auth.AuthHub
import com.intellij.cwm.backend.auth.joinlink.ConnectionLicense
import com.intellij.cwm.backend.license.ClientUtils
import com.intellij.cwm.backend.license.NotifierHandle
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
import com.intellij.platform.split.connection.B.B.B.v
import com.intellij.platform.split.connection.B.F.T
import com.intellij.platform.split.connection.B.F.y
import com.intellij.platform.split.connection.B.e
import com.intellij.platform.split.connection.B.w
import com.intellij.platform.split.connection.TransportType
import com.jetbrains.codeWithMe.B.BO
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.l.m
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance serves one guest project session; every coroutine it starts runs in the scope
 * passed in.
 */
class GuestSessionService(
  private val clientSession: ClientProjectSession,
  private val scope: CoroutineScope,
) : LifetimedService() {
  /**
   * Stays null until initialize runs, and also when the connection has no handle; handleDisconnect
   * logs an error and stops on null, while logConnected dereferences it with !!.
   */
  var transportHandle: v? = null
  private var connection: e? = null
  /**
   * Read once in initialize; when it is null, reportGuestStatus logs an error and schedules
   * nothing.
   */
  private var sessionId: String? = null
  /**
   * Non-null only when the join-link data is a ConnectionLicense whose details give a notifier;
   * when it is null, both notify methods skip sending.
   */
  private var notifier: NotifierHandle? = null
  /**
   * Set at construction but reset when the connect task starts, so the disconnect duration is
   * measured from that moment.
   */
  private var startTimeMillis: Long = System.currentTimeMillis()

  companion object {
    // Filled once when the class loads; decodedStrings caches results by the same slot, and both
    // tables have 17 entries.
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(17)
    private val log = Logger.getInstance(GuestSessionService::class.java)

    private fun transportName(transportType: TransportType): String = transportType.toString()

    // Builds the encoded string table from its packed segments.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      // The first call fills from index 0 and returns how many entries it wrote, so the second
      // call appends after them.
      val count = unpackSegments("", '\u000e'.code, 125, strings, 0)
      unpackSegments("", 'G'.code, 48, strings, count)
      return strings
    }

    // Each segment is preceded by its length; the first length is passed in.
    private fun unpackSegments(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        // Each character is XORed with the key combined with a mask that repeats every 7 positions
        // within the segment.
        val chars = blob.substring(index, index + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor segmentMask(i))).toChar()
        }
        into[count++] = String(chars).intern()
        index += length
        // A segment that ends at the blob's end finishes the pass; otherwise the next character
        // gives the length of the following segment.
        if (index >= blob.length) return count
        length = blob[index++].code
      }
    }

    private fun segmentMask(position: Int): Int = when (position % 7) {
      0 -> 74; 1 -> 7; 2 -> 117; 3 -> 105; 4 -> 32; 5 -> 12
      else -> 73
    }

    // Looks up an entry of the string table, decoding it on first use.
    private fun string(selector: Int, mix: Int, seed: Int): String {
      // The slot is the selector XOR the seed and a constant, cut to 16 bits; callers' arguments
      // must land in 0..16 or the array access throws.
      val slot = (selector xor seed xor 0x51c4) and 0xffff
      // A cached entry is returned as is, so each slot is decoded at most once.
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character picks the shift from a 256-entry table.
      val shift = when (chars[0].code and 0xff) {
        0 -> 141; 1 -> 202; 2 -> 103; 3 -> 216; 4 -> 92; 5 -> 135; 6 -> 252; 7 -> 148
        8 -> 80; 9 -> 229; 10 -> 36; 11 -> 196; 12 -> 234; 13 -> 43; 14 -> 243; 15 -> 204
        16 -> 34; 17 -> 247; 18 -> 133; 19 -> 162; 20 -> 211; 21 -> 160; 22 -> 224; 23 -> 139
        24 -> 24; 25 -> 81; 26 -> 152; 27 -> 13; 28 -> 41; 29 -> 99; 30 -> 85; 31 -> 161
        32 -> 37; 33 -> 5; 34 -> 95; 35 -> 51; 36 -> 18; 37 -> 245; 38 -> 199; 39 -> 44
        40 -> 54; 41 -> 40; 42 -> 231; 43 -> 123; 44 -> 35; 45 -> 203; 46 -> 140; 47 -> 240
        48 -> 82; 49 -> 165; 50 -> 220; 51 -> 169; 52 -> 126; 53 -> 134; 54 -> 55; 55 -> 50
        56 -> 223; 57 -> 26; 58 -> 83; 59 -> 225; 60 -> 127; 61 -> 1; 62 -> 173; 63 -> 183
        64 -> 42; 65 -> 68; 66 -> 170; 67 -> 11; 68 -> 137; 69 -> 184; 70 -> 253; 71 -> 190
        72 -> 241; 73 -> 116; 74 -> 209; 75 -> 213; 76 -> 233; 77 -> 107; 78 -> 210; 79 -> 246
        80 -> 222; 81 -> 239; 82 -> 219; 83 -> 87; 84 -> 138; 85 -> 105; 86 -> 197; 87 -> 122
        88 -> 217; 89 -> 132; 90 -> 200; 91 -> 167; 92 -> 129; 93 -> 2; 94 -> 10; 95 -> 115
        96 -> 20; 97 -> 59; 98 -> 93; 99 -> 201; 100 -> 205; 101 -> 79; 102 -> 248; 103 -> 71
        104 -> 4; 105 -> 15; 106 -> 149; 107 -> 27; 108 -> 235; 109 -> 74; 110 -> 9; 111 -> 8
        112 -> 146; 113 -> 255; 114 -> 111; 115 -> 177; 116 -> 7; 117 -> 28; 118 -> 147; 119 -> 179
        120 -> 251; 121 -> 151; 122 -> 175; 123 -> 215; 124 -> 145; 125 -> 104; 126 -> 131; 127 -> 166
        128 -> 114; 129 -> 66; 130 -> 119; 131 -> 189; 132 -> 142; 133 -> 181; 134 -> 98; 135 -> 124
        136 -> 96; 137 -> 171; 138 -> 198; 139 -> 194; 140 -> 63; 141 -> 57; 142 -> 58; 143 -> 86
        144 -> 221; 145 -> 94; 146 -> 109; 147 -> 108; 148 -> 23; 149 -> 110; 150 -> 191; 151 -> 16
        152 -> 226; 153 -> 6; 154 -> 207; 155 -> 97; 156 -> 32; 157 -> 150; 158 -> 75; 159 -> 84
        160 -> 163; 161 -> 144; 162 -> 33; 163 -> 182; 164 -> 17; 165 -> 214; 166 -> 112; 167 -> 102
        168 -> 143; 169 -> 52; 170 -> 208; 171 -> 206; 172 -> 250; 173 -> 65; 174 -> 185; 175 -> 232
        176 -> 89; 177 -> 228; 178 -> 77; 179 -> 168; 180 -> 21; 181 -> 91; 182 -> 236; 183 -> 164
        184 -> 70; 185 -> 193; 186 -> 0; 187 -> 56; 188 -> 157; 189 -> 174; 190 -> 101; 191 -> 218
        192 -> 195; 193 -> 153; 194 -> 227; 195 -> 45; 196 -> 61; 197 -> 156; 198 -> 128; 199 -> 136
        200 -> 238; 201 -> 39; 202 -> 154; 203 -> 121; 204 -> 106; 205 -> 244; 206 -> 72; 207 -> 172
        208 -> 100; 209 -> 117; 210 -> 118; 211 -> 76; 212 -> 31; 213 -> 254; 214 -> 90; 215 -> 46
        216 -> 130; 217 -> 237; 218 -> 25; 219 -> 19; 220 -> 14; 221 -> 29; 222 -> 69; 223 -> 48
        224 -> 230; 225 -> 113; 226 -> 38; 227 -> 88; 228 -> 192; 229 -> 249; 230 -> 53; 231 -> 30
        232 -> 67; 233 -> 159; 234 -> 242; 235 -> 120; 236 -> 186; 237 -> 73; 238 -> 64; 239 -> 12
        240 -> 49; 241 -> 60; 242 -> 180; 243 -> 158; 244 -> 47; 245 -> 188; 246 -> 178; 247 -> 155
        248 -> 3; 249 -> 62; 250 -> 187; 251 -> 78; 252 -> 176; 253 -> 22; 254 -> 212
        else -> 125
      }
      // Two running keys are built, even from the low byte of mix XOR seed and odd from its second
      // byte, each minus the shift and wrapped into 0..255; a byte of 10 with a shift of 50 gives
      // -40, then 216.
      val mixed = mix xor seed
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      // Even and odd positions use separate keys, and each key changes after every character it
      // decodes.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // The key rotates right by 3 within 8 bits and is then XORed with the character just
          // decoded, so 1 rotates to 32; every character depends on the ones before it of the same
          // parity, and decoding has to start at index 0.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is interned and cached, so later lookups return the same instance.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

  fun initialize() {
    // Only the low 32 bits of this seed reach string, through toInt.
    val seed = 22598725713751L
    // The same provider is handed to the connect task, which looks the connection up again through
    // it.
    val connectionManager = AuthHub.forProject(clientSession.project).provider
    val clientConnection = (connectionManager as m).B().l(clientSession.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(clientSession.project)
    sessionId = joinLinkManager.currentSessionId
    // connection may be null, and then transportHandle is null too.
    connection = clientConnection.B().B()
    transportHandle = connection?.B()
    notifier = (joinLinkManager.joinLinkData as? ConnectionLicense)?.details()?.notifier()
    // The missing notifier is reported only outside source runs and integration tests;
    // initialization goes on either way.
    if (notifier == null && !PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
      log.error(string(-1392225540 - -(-25707).toChar().code, 1392225540 - (-26973).toChar().code, seed.toInt()))
    }
    // Connect reporting runs on the IO dispatcher, off the caller's thread; logConnected runs
    // before handleConnect, and neither waits for the other's result beyond that order.
    scope.launch(Dispatchers.IO) {
      startTimeMillis = System.currentTimeMillis()
      logConnected()
      handleConnect(connectionManager)
    }
  }

  fun reportGuestStatus() {
    val seed = 61469506991448L
    val connectionManager = AuthHub.forProject(clientSession.project).provider
    // connection!! throws if initialize has not run or found no connection; one of two reason
    // strings is chosen by the runtime type of the connection's current value.
    val disconnectReason = if (connection!!.B().value is w)
      string(-65010720 - -(-24385).toChar().code, 65010720 - (-20084).toChar().code, seed.toInt())
    else
      string(-65010720 - -(-24392).toChar().code, -65010720 - -(-23307).toChar().code, seed.toInt())
    // The duration, guest count and user are taken now on the calling thread, so a delay before
    // the background task runs does not change them.
    val connectionDurationMillis = System.currentTimeMillis() - startTimeMillis
    val currentGuests = clientSession.project.service<GuestCountService>().currentGuestCount()
    val user = FollowMeManager.getInstance(clientSession.project).getUser(clientSession.clientId)
    // With no session id nothing is sent or logged, apart from this error.
    val currentSessionId = sessionId
                           ?: return log.error(string(-65010720 - -(-24391).toChar().code, 65010720 - (-11665).toChar().code, seed.toInt()))
    // handleDisconnect catches its own failures, so logDisconnected still runs after a failed
    // notice.
    scope.launchChildBackground {
      handleDisconnect(connectionManager as m, connectionDurationMillis, disconnectReason)
      logDisconnected(connectionDurationMillis, currentGuests, user, currentSessionId)
    }
  }

  /**
   * Looks the current connection up again through the provider instead of using the fields set by
   * initialize; a missing handle logs an error and sends nothing.
   */
  private suspend fun handleConnect(connectionManager: m) {
    val seed = 84568422807871L
    try {
      val clientConnection = connectionManager.B().l(clientSession.clientId)
      val currentConnection = clientConnection.B().B()
      val handle = currentConnection.B()
                   ?: return log.error(string(516677940 + (-14402).toChar().code, -516677940 + -(-10160).toChar().code, seed.toInt()))
      // Owner info comes only from a connection of type T whose extension yields a BO; otherwise
      // the moniker and subject are passed as null.
      val ownerInfo = (currentConnection as? T)?.B()?.let { ext -> (ext as y).l() } as? BO
      val clientMoniker = ownerInfo?.let { gwBoOwnerInfo -> ClientUtils.clientMoniker(gwBoOwnerInfo) }
      val userSubject = ownerInfo?.O()
      val clientInfo = connectionManager.B(handle)

      notifyConnected(
        handle.B(),
        clientInfo.v(),
        clientMoniker,
        userSubject,
      )
    }
    catch (t: Throwable) {
      // Any failure, including one from notifyConnected after its retry wrapper, ends up here as a
      // warning with the message appended.
      log.warn(string(516677940 + (-14403).toChar().code, 516677940 + (-20158).toChar().code, seed.toInt()) + t.message, t)
    }
  }

  /**
   * Uses transportHandle and connection as stored by initialize, unlike handleConnect, which looks
   * them up again.
   */
  private suspend fun handleDisconnect(connectionManager: m, clientConnectionDurationInMillis: Long, disconnectReason: String) {
    val seed = 16901042433955L
    try {
      val handle = transportHandle
                   ?: return log.error(string(346155870 - (-21251).toChar().code, 346155870 - (-18790).toChar().code, seed.toInt()))

      val ownerInfo = (connection as? T)?.B()?.let { ext -> (ext as y).l() } as? BO
      val clientMoniker = ownerInfo?.let { gwBoOwnerInfo -> ClientUtils.clientMoniker(gwBoOwnerInfo) }
      val userSubject = ownerInfo?.O()
      val clientInfo = connectionManager.B(handle)
      notifyDisconnected(
        handle.B(),
        clientInfo.v(),
        clientConnectionDurationInMillis,
        clientMoniker,
        disconnectReason,
        userSubject,
      )
    }
    catch (t: Throwable) {
      log.warn(string(346155870 - (-21250).toChar().code, -346155870 - -(-15224).toChar().code, seed.toInt()) + t.message, t)
    }
  }

  private fun logConnected() {
    val seed = 96490085310194L
    try {
      // Counts every guest session of the project at the moment of logging.
      val numberOfOtherGuests = ClientSessionsManager.getProjectSessions(clientSession.project, ClientKind.GUEST).size
      val permissionModel = CwmSharedPermissionManager.getInstance(clientSession.project)
        .getClientPermissionModel(clientSession)

      // Both the session id and transportHandle are dereferenced with !!; a null in either lands
      // in the catch below as a warning.
      val sessionId = BackendJoinLinkManager.getInstance(clientSession.project).currentSessionId!!
      CodeWithMeLifecycleLogger.onCwmGuestConnected(sessionId, clientSession.clientId, numberOfOtherGuests, permissionModel.toStatisticsData(), transportHandle!!.B(), AppMode.isRemoteDevHost())
    }
    catch (t: Throwable) {
      log.warn(string(-649976130 - 6020, 649976130 - 11509, seed.toInt()) + t.message, t)
    }
  }

  private fun logDisconnected(
    clientConnectionDurationInMillis: Long,
    numberOfOtherGuests: Int,
    user: RdUserModel,
    sessionId: String
  ) {
    val seed = 86834957245194L
    try {
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        ClientId(user.userId.clientIdValue),
        numberOfOtherGuests,
        ((clientConnectionDurationInMillis / 1000) / 60).toInt()
      )
    }
    catch (t: Throwable) {
      log.warn(string(-691525320 + -(-24971).toChar().code, -691525320 + -(-26591).toChar().code, seed.toInt()) + t.message, t)
    }
  }

  private suspend fun notifyConnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  )  {
    val seed = 102589270020727L
    // With no notifier there is nothing to call; the error is logged only outside source runs and
    // integration tests.
    if (notifier == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        log.error(string(-318893310 - -(-3909).toChar().code, -318762240 + -(-24521).toChar().code, seed.toInt()))
      }
      return
    }
    // The notifier call runs inside withExponentialRetry; whatever escapes it propagates to
    // handleConnect's catch.
    withExponentialRetry(2.0, 3) {
      notifier!!.onGuestConnected(
        transportName(transportType),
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
    disconnectedUserSubject: String?,
  )  {
    val seed = 25775033198863L
    if (notifier == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        log.error(string(934529100 - (-12408).toChar().code, 934529100 - (-9061).toChar().code, seed.toInt()))
      }
      return
    }
    withExponentialRetry(2.0, 3) {
      // The argument order differs from onGuestConnected: duration and reason come before the
      // install id.
      notifier!!.onGuestDisconnected(
        transportName(transportType),
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject,
      )
    }
  }
}
