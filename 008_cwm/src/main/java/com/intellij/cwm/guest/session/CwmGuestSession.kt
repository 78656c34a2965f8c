/*
 * Tracks one guest's project session on the host, from connect to disconnect. start captures the
 * current connection, its handle, the session id and the backend notifier, then on an IO coroutine
 * resets the start time, logs a lifecycle statistics event and notifies the backend. onDisconnect
 * depends on start having run first. It takes a snapshot of the duration, guest count, user and
 * connection kind, then logs and notifies in a background child coroutine. Log messages and reason
 * strings come from decryptString, which decodes entries of a table that readStringTable builds
 * once, and caches them.
 */
package com.intellij.cwm.guest.session

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.core.guest.connection.CwmHost
import com.intellij.cwm.core.guest.join.NotifyingJoinLinkData
import com.intellij.cwm.core.notifications.GuestSessionNotifier
import com.intellij.cwm.core.notifications.getClientMoniker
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
import com.intellij.platform.split.connection.t.R
import com.intellij.platform.split.connection.t.S.M
import com.intellij.platform.split.connection.t.S.P
import com.intellij.platform.split.connection.t.m
import com.intellij.platform.split.connection.t.t.N.N
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.t.tf
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.t.r

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance per guest ClientProjectSession; scope owns every coroutine launched here.
 */
internal class CwmGuestSession(private val clientSession: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {
  // Captured upon connection, used for statistics
  var clientHandle: N? = null

  /**
   * Set in start and read later by onDisconnect and handleDisconnect, after the live connection
   * may already be gone.
   */
  private var clientConnection: R? = null
  /**
   * Copied from the join link manager in start; if it is still null at disconnect, onDisconnect
   * logs an error and skips both the statistics event and the notification.
   */
  private var sessionId: String? = null

  // Used for notifications about joined and left guests
  private var backendService: GuestSessionNotifier? = null
  /**
   * Initialised at construction, but start overwrites it inside its coroutine, so the reported
   * duration is counted from when that coroutine runs.
   */
  private var connectionStartTime = System.currentTimeMillis()

  fun start() {
    val connectionManager = CwmHost.getInstance(clientSession.project).connectionManager
    val currentConnection = (connectionManager as r).t().N(clientSession.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(clientSession.project)
    sessionId = joinLinkManager.currentSessionId
    clientConnection = currentConnection.t().t()
    clientHandle = clientConnection?.t()

    // A notifier is found only when the join link data is a NotifyingJoinLinkData with a non-null
    // holder; otherwise it stays null and both notify methods return without sending.
    backendService = (joinLinkManager.joinLinkData as? NotifyingJoinLinkData)?.notifierHolder?.notifier
    if (backendService == null) {
      // The missing-notifier error is raised only in normal runs; when running from sources or in
      // integration tests it is silently tolerated.
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decryptString(-1696832220 + 10796, -1696832220 + 31706, 50030377218437L.toInt()))
      }
    }
    // Connect statistics and notification run off the calling thread; logGuestConnected needs
    // clientHandle, which was set just above.
    scope.launch(Dispatchers.IO) {
      connectionStartTime = System.currentTimeMillis()
      logGuestConnected()
      handleConnect(connectionManager)
    }
  }

  fun onDisconnect() {
    val connectionManager = CwmHost.getInstance(clientSession.project).connectionManager
    // The connection kind decides which of two decoded strings becomes the disconnect reason
    // passed to handleDisconnect; the !! throws if start never set clientConnection.
    val clientConnectionType = if (clientConnection!!.t().value is m)
      decryptString(-581164380 - 43391, 581164380 + 43220, 117140356810737L.toInt())
    else
      decryptString(-581164380 - 43394, -581295450 + 64582, 117140356810737L.toInt())
    // Values are captured here, before launching, so the background work reports the state as it
    // was at disconnect time.
    val clientConnectionDurationInMillis = System.currentTimeMillis() - connectionStartTime
    val currentGuests = clientSession.project.service<GuestCountService>().getGuestCount()
    val user = FollowMeManager.getInstance(clientSession.project).getUser(clientSession.clientId)
    val lastSessionId = sessionId
    if (lastSessionId == null) {
      LOG.error(decryptString(-581164380 - 43393, -581164380 - 42753, 117140356810737L.toInt()))
      return
    }
    // Logging runs before notifying, and each catches its own failures, so a statistics error does
    // not stop the notification.
    scope.launchChildBackground {
      logGuestDisconnected(
        clientConnectionDurationInMillis,
        currentGuests,
        user,
        lastSessionId
      )
      handleDisconnect(
        connectionManager as r,
        clientConnectionDurationInMillis,
        clientConnectionType
      )
    }
  }

  /**
   * Looks the connection up again through the manager rather than using the cached field, then
   * sends the transport type, install id, moniker and user subject to notifyConnected.
   */
  private suspend fun handleConnect(connectionManager: r) {
    try {
      val connection = connectionManager.t().N(clientSession.clientId).t().t()
      val handle = connection.t()
      // Without a handle, neither the transport type nor the install id can be derived, so nothing
      // is sent.
      if (handle == null) {
        LOG.error(decryptString(868863030 - 22522, 868863030 - 46594, 80754843929314L.toInt()))
        return
      }
      // The moniker and user subject are optional: each safe cast that fails leaves them null, and
      // they are passed on as null.
      val connectionTransport = (connection as? P)?.t()?.let { (it as M).t() }
      val connectionProperties = (connectionTransport as? tf)
      val clientGeneratedPublicId = connectionProperties?.let { getClientMoniker(it) }
      val usedUserEmail = connectionProperties?.K()
      val clientInstallationId = connectionManager.t(handle).N()
      notifyConnected(
        handle.t(),
        clientInstallationId,
        clientGeneratedPublicId,
        usedUserEmail
      )
    }
    catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
      // Catches every Throwable, cancellation included, so a failed lookup or send surfaces only
      // as a warning instead of escaping the coroutine.
      LOG.warn(decryptString(868863030 - 22519, -868863030 + 26336, 80754843929314L.toInt()) + e.message, e)
    }
  }

  private suspend fun handleDisconnect(
    connectionManager: r,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String
  ) {
    try {
      // Uses the handle captured in start, because by now the connection manager may no longer
      // resolve this client.
      val cliendHandle = clientHandle
      if (cliendHandle == null) {
        LOG.error(decryptString(-810930090 - 61410, 810930090 + 54684, 135183284666021L.toInt()))
        return
      }
      val connectionTransport = (clientConnection as? P)?.t()?.let { (it as M).t() }
      val connectionProperties = (connectionTransport as? tf)
      val clientGeneratedPublicId = connectionProperties?.let { getClientMoniker(it) }
      val usedUserEmail = connectionProperties?.K()

      val clientInstallationId = connectionManager.t(cliendHandle).N()
      notifyDisconnected(
        cliendHandle.t(),
        clientInstallationId,
        clientConnectionDurationInMillis,
        clientGeneratedPublicId,
        disconnectReason,
        usedUserEmail
      )
    }
    catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
      LOG.warn(decryptString(-810930090 - 61409, -810930090 - 46314, 135183284666021L.toInt()) + e.message, e)
    }
  }

  /**
   * Returns early when no notifier was found; otherwise sending is wrapped in
   * withExponentialRetry, and anything that escapes it is caught and warned about by
   * handleConnect.
   */
  private suspend fun notifyConnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    if (backendService == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decryptString(-1622515530 - 58762, -1622515530 - 61192, 39628040652277L.toInt()))
      }
      return
    }

    withExponentialRetry(2.0, 3) {
      sendConnected(
        transportType,
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject
      )
    }
  }

  /**
   * Same guard and retry wrapping as notifyConnected, applied to the disconnect payload; escaping
   * errors are caught by handleDisconnect.
   */
  private suspend fun notifyDisconnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?
  ) {
    if (backendService == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decryptString(-522313950 - 38388, 522313950 + 19053, 129827749083126L.toInt()))
      }
      return
    }

    withExponentialRetry(2.0, 3) {
      sendDisconnected(
        transportType,
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject
      )
    }
  }

  @Suppress("SameParameterValue")
  private fun logGuestConnected() {
    try {
      // The guest count is read when the coroutine runs, so it already includes this session.
      val connectedGuestsCount = ClientSessionsManager.getProjectSessions(clientSession.project, ClientKind.GUEST).size
      val permissionStatisticData = CwmSharedPermissionManager.getInstance(clientSession.project)
        .getClientPermissionModel(clientSession).toStatisticsData()
      // Both !! dereferences here throw inside the try, so a missing session id or handle ends up
      // as a warning and not an error.
      val usedSessionId = BackendJoinLinkManager.getInstance(clientSession.project).currentSessionId!!
      CodeWithMeLifecycleLogger.onCwmGuestConnected(
        usedSessionId,
        clientSession.clientId,
        connectedGuestsCount,
        permissionStatisticData,
        clientHandle!!.t(),
        AppMode.isRemoteDevHost()
      )
    }
    catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
      LOG.warn(decryptString(1270592580 + 21841, 1270592580 + 23707, 46799234283342L.toInt()) + e.message, e)
    }
  }

  private fun logGuestDisconnected(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    lastSessionId: String
  ) {
    try {
      // Converts to whole minutes by integer division, which truncates: 150000 ms gives 150 s,
      // then 2 minutes.
      val sessionDuration = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      // The client id is rebuilt from the user model returned by FollowMeManager and not taken
      // from clientSession.
      val clientId = ClientId(user.userId.clientIdValue)
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        lastSessionId,
        clientId,
        currentGuests,
        sessionDuration,
      )
    }
    catch (@Suppress("IncorrectCancellationExceptionHandling") e: Throwable) {
      LOG.warn(decryptString(-816828240 - 55044, -816828240 - 49187, 118269697550198L.toInt()) + e.message, e)
    }
  }

  private fun sendConnected(
    transportType: TransportType,
    anonymizedClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // The !! relies on notifyConnected having already returned early when backendService is null.
    backendService!!.notifyGuestConnected(toNotifierTransport(transportType), anonymizedClientId, connectedClientMoniker, connectedUserSubject)
  }

  private fun sendDisconnected(
    transportType: TransportType,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String,
    anonymizedClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    backendService!!.notifyGuestDisconnected(toNotifierTransport(transportType), clientConnectionDurationInMillis, disconnectReason, anonymizedClientId, disconnectedClientMoniker, disconnectedUserSubject)
  }

  /**
   * Holds the shared string tables, their cache and the logger for all instances.
   */
  companion object {
    /**
     * Seven per-position masks; readStringTable picks one with i % 7.
     */
    private val STRING_XOR_KEYS = intArrayOf(24, 116, 121, 29, 47, 104, 124)

    /**
     * A 256-entry table indexed by the low byte of an entry's first char, so every char code
     * selects some entry.
     */
    private val STRING_SHIFTS = intArrayOf(
      127, 2, 155, 76, 116, 101, 57, 103, 82, 154, 181, 209, 73, 72, 44, 123,
      236, 43, 97, 65, 229, 167, 110, 6, 211, 238, 71, 186, 182, 22, 255, 31,
      90, 233, 138, 48, 252, 87, 122, 29, 131, 39, 63, 204, 92, 26, 105, 3,
      41, 171, 59, 194, 104, 126, 91, 212, 215, 109, 205, 35, 8, 67, 5, 149,
      185, 61, 216, 77, 78, 49, 184, 164, 100, 135, 1, 11, 7, 180, 81, 253,
      62, 218, 175, 54, 12, 93, 136, 10, 179, 121, 66, 223, 115, 197, 37, 133,
      70, 99, 251, 146, 193, 248, 30, 52, 134, 114, 245, 183, 227, 75, 140, 69,
      225, 192, 139, 159, 55, 125, 132, 89, 32, 16, 144, 42, 40, 74, 84, 145,
      153, 217, 112, 46, 18, 4, 113, 14, 83, 94, 166, 213, 108, 28, 162, 190,
      160, 157, 148, 95, 80, 221, 220, 250, 242, 178, 86, 13, 85, 158, 47, 21,
      33, 161, 38, 170, 177, 17, 151, 240, 234, 228, 237, 20, 219, 239, 25, 189,
      15, 169, 117, 0, 147, 102, 150, 51, 246, 137, 118, 254, 207, 124, 203, 130,
      210, 187, 142, 119, 198, 50, 244, 120, 165, 206, 98, 249, 27, 199, 106, 45,
      129, 173, 222, 231, 247, 68, 56, 191, 224, 235, 58, 156, 196, 64, 9, 163,
      195, 79, 34, 202, 111, 176, 60, 208, 200, 36, 241, 96, 19, 152, 107, 168,
      53, 143, 226, 243, 172, 230, 24, 88, 141, 214, 128, 188, 232, 23, 201, 174
    )

    private val encryptedStrings: Array<String?> = readStringTable()
    /**
     * Cache parallel to encryptedStrings with the same 17 slots; a filled slot is returned without
     * decoding again.
     */
    private val decryptedStrings = arrayOfNulls<String>(17)

    private val LOG = Logger.getInstance(CwmGuestSession::class.java)

    /**
     * The notifier receives the transport as its toString text.
     */
    private fun toNotifierTransport(transportType: TransportType): String = transportType.toString()

    // Splits the length-prefixed blobs into chunks and unmasks each chunk
    private fun readStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(17)
      var count = 0
      // Each triple gives a blob, the length of its first chunk and a per-blob key; entries from
      // both blobs fill the table in order through count.
      for ((blob, firstLength, key) in listOf(Triple("", 14, 29), Triple("", 71, 20))) {
        var position = 0
        var length = firstLength
        while (true) {
          val chars = blob.substring(position, position + length).toCharArray()
          var i = 0
          do {
            // Each char is XORed with the blob key combined with the position mask, so the same
            // char decodes differently at different positions.
            chars[i] = (chars[i].code xor (key xor STRING_XOR_KEYS[i % 7])).toChar()
            i++
          } while (i < chars.size)
          // Interning makes repeated equal entries share one String instance.
          table[count++] = String(chars).intern()
          position += length
          if (position >= blob.length) break
          // After the first chunk, each chunk is prefixed by one char whose code is its length;
          // that prefix is skipped before reading.
          length = blob[position].code
          position++
        }
      }
      return table
    }

    // Strings are stored encrypted and decoded on first use
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot is derived from index XOR seed XOR a constant, keeping the low 16 bits; callers
      // must pass values that land below 17, or the array access throws.
      val slot = (index xor seed xor 0x3ed7) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The shift is chosen by the entry's first encoded char, so the starting keys differ per
      // entry even when key and seed are the same.
      val shift = STRING_SHIFTS[chars[0].code and 0xff]
      val mixed = key xor seed
      // The low byte of key XOR seed seeds the even-position key, wrapped into 0..255: for example
      // 16 minus a shift of 40 gives -24, then 232.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of key XOR seed seeds the odd-position key, wrapped the same way.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each char, its key is rotated right by 3 within 8 bits (1 becomes 32) and XORed
          // with the decoded char, so chars must be decoded in order from index 0.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The interned result is stored in the cache before returning, so later calls for the same
      // slot skip decoding.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
