/*
 * Reports one guest's connection lifecycle for a project session to a lobby notifier and to usage
 * statistics. `startGuestSession` captures the connection, transport, session id and lobby
 * notifier into fields, then logs and notifies the connect in the background.
 * `reportSessionDuration` later reads those same fields, measures the time since construction and
 * sends the disconnect notification and log entry the same way. The companion holds a table of
 * encoded messages used for log text; entries are decoded lazily and cached by index.
 * `startGuestSession` must run before `reportSessionDuration`, which dereferences the stored
 * connection.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.lobby.ClientMonikers
import com.intellij.cwm.backend.lobby.LobbyGuestNotifier
import com.intellij.cwm.backend.session.GuestConnectionManager
import com.intellij.cwm.backend.session.join.LobbyJoinLinkData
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
import com.intellij.platform.split.connection.client.ClientConnection
import com.intellij.platform.split.connection.client.ClosedConnectionState
import com.intellij.platform.split.connection.client.protocol.HandshakeConnection
import com.intellij.platform.split.connection.client.transport.info.TransportInfo
import com.jetbrains.codeWithMe.client.ClientDescriptor
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connections.HostConnectionManager
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GuestConnectionService(
    private val session: ClientProjectSession,
    private val scope: CoroutineScope
) : LifetimedService() {

    /**
     * Set only by `startGuestSession`; `reportSessionDuration` force-unwraps it, so calling that
     * first throws a `NullPointerException`.
     */
    private var connection: ClientConnection? = null
    /**
     * Transport of the stored connection. `logGuestConnected` and `onClientDisconnected` read this
     * field rather than querying the manager again.
     */
    var clientConnection: TransportInfo? = null
    /**
     * Captured at start, so the disconnect report uses the id that was current when the guest
     * joined, even if the join link manager has moved on.
     */
    private var sessionId: String? = null
    /**
     * Stays null when the join link data is not lobby-based; both notify methods then log and skip
     * instead of notifying.
     */
    private var guestHandler: LobbyGuestNotifier? = null

    // Start mark of the guest connection, read through a reflectively resolved call
    private var startTime: Long

    /**
     * Resolves a static method through `ReflectiveCalls` and invokes it with a null receiver. The
     * returned `Long` becomes the baseline that `reportSessionDuration` subtracts from.
     */
    init {
        val arguments = ReflectiveCalls.callArguments()
        val method = ReflectiveCalls.lookupMethod(-7696293601278939452L, 100914843391165L)
        startTime = try {
            method.invoke(null, *arguments) as Long
        } catch (e: InvocationTargetException) {
            // Unwrapping rethrows the exception the invoked method itself raised, not the
            // reflection wrapper, so construction fails with the real cause.
            throw e.targetException
        }
    }

    /**
     * Reads all shared state on the calling thread before launching. The background work therefore
     * sees fields that were already populated.
     */
    fun startGuestSession() {
        val key = 121202325040809L
        val connectionManager = GuestConnectionManager.getInstance(session.project).connectionManager()
        // The manager is cast to `HostConnectionManager` without a check, so any other
        // implementation fails here with a `ClassCastException`.
        val clientState = (connectionManager as HostConnectionManager).clients().forClient(session.clientId)
        val backendJoinLinkManager = BackendJoinLinkManager.getInstance(session.project)
        sessionId = backendJoinLinkManager.currentSessionId
        connection = clientState.channel().connection()
        clientConnection = connection?.transport()
        guestHandler = (backendJoinLinkManager.joinLinkData as? LobbyJoinLinkData)?.lobbySession()?.guestNotifier()
        if (guestHandler == null) {
            // A missing notifier is only reported outside source runs and integration tests.
            // Either way, start-up continues.
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decode(1652038760, 1652035314, key.toInt()))
            }
        }

        // Logging runs before notification within one coroutine, so the statistics event is
        // attempted even if the lobby call later retries or fails.
        scope.launch(Dispatchers.IO) {
            logGuestConnected()
            onClientConnected(connectionManager)
        }
    }

    /**
     * Everything that could change after disconnect is read synchronously here: reason, end time,
     * guest count and user. Only the reporting itself is deferred.
     */
    fun reportSessionDuration() {
        val key = 38005880823765L
        val connectionManager = GuestConnectionManager.getInstance(session.project).connectionManager()
        // The reason depends on whether the stored connection's current state value is a
        // `ClosedConnectionState`. Two different table entries are selected for the two cases.
        val disconnectReason =
            if (connection!!.state().value is ClosedConnectionState) decode(284765461, -284778289, key.toInt())
            else decode(284765458, -284774842, key.toInt())
        val arguments = ReflectiveCalls.callArguments()
        val method = ReflectiveCalls.lookupMethod(-7036525975948352084L, key)
        val sessionEndTime = try {
            method.invoke(null, *arguments) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // Both marks come from the same reflective lookup pattern. For example, a start of 10000
        // and an end of 190000 give 180000 ms.
        val clientConnectionDurationInMillis = sessionEndTime - startTime
        val currentGuests = session.project.service<GuestCountService>().guestCount()
        val user = FollowMeManager.getInstance(session.project).getUser(session.clientId)
        val sessId = sessionId
        // Without a session id, the method logs an error and returns before launching. Neither the
        // lobby nor statistics hear of the disconnect.
        if (sessId == null) {
            LOG.error(decode(284765459, 284781277, key.toInt()))
            return
        }
        // Lobby notification precedes the statistics log. Each is wrapped in its own try, so a
        // failure in the first does not stop the second.
        scope.launchChildBackground {
            onClientDisconnected(
                connectionManager as HostConnectionManager,
                clientConnectionDurationInMillis,
                disconnectReason
            )
            logGuestDisconnected(clientConnectionDurationInMillis, currentGuests, user, sessId)
        }
    }

    /**
     * Rebuilds the guest's identity from the stored connection. If it is a `HandshakeConnection`
     * whose payload is a `ClientDescriptor`, moniker and user subject come from it; otherwise both
     * are passed as null.
     */
    private suspend fun onClientDisconnected(
        connectionManager: HostConnectionManager,
        clientConnectionDurationInMillis: Long,
        disconnectReason: String
    ) {
        val key = 13143805533095L
        try {
            val clientConnection = clientConnection
            if (clientConnection == null) {
                LOG.error(decode(-1205622430, -1205619894, key.toInt()))
                return
            }

            val clientDescriptor =
                (connection as? HandshakeConnection)?.handshake()?.payload() as? ClientDescriptor

            val disconnectedClientMoniker = clientDescriptor?.let { ClientMonikers.moniker(it) }

            val disconnectedUserSubject = clientDescriptor?.userSubject()

            val clientInfo = connectionManager.clientInfo(clientConnection)

            notifyClientDisconnected(
                clientConnection.transportType(),
                clientInfo.anonymizedInstallId(),
                clientConnectionDurationInMillis,
                disconnectedClientMoniker,
                disconnectReason,
                disconnectedUserSubject
            )
        }
        catch (throwable: Throwable) {
            LOG.warn(decode(-1205622429, -1205628418, key.toInt()) + throwable.message, throwable)
        }
    }


    /**
     * Unlike the disconnect path, this re-queries the client's channel from the manager instead of
     * using the fields stored by `startGuestSession`.
     */
    private suspend fun onClientConnected(
        connectionManager: HostConnectionManager
    ) {
        val key = 44211804606569L
        try {
            val clientState = connectionManager.clients().forClient(session.clientId)

            val clientConnection = clientState.channel().connection()
            val transport = clientConnection.transport()
            // A connection with no transport cannot yield a transport type or client info, so the
            // method logs and stops.
            if (transport == null) {
                LOG.error(decode(588718755, 588716764, key.toInt()))
                return
            }

            val clientDescriptor =
                (clientConnection as? HandshakeConnection)?.handshake()?.payload() as? ClientDescriptor

            val connectedClientMoniker = clientDescriptor?.let { ClientMonikers.moniker(it) }

            val connectedUserSubject = clientDescriptor?.userSubject()

            val clientInfo = connectionManager.clientInfo(transport)
            notifyClientConnected(
                transport.transportType(),
                clientInfo.anonymizedInstallId(),
                connectedClientMoniker,
                connectedUserSubject
            )
        } catch (throwable: Throwable) {
            LOG.warn(decode(588718752, -588741330, key.toInt()) + throwable.message, throwable)
        }
    }


    /**
     * The guest count comes from `ClientSessionsManager`'s guest sessions at the moment this runs,
     * which is after the launch in `startGuestSession`.
     */
    private fun logGuestConnected() {
        val key = 110749133389030L
        try {
            val clientProjectSession = session
            val currentGuests = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST).size
            val clientPermissionModel = CwmSharedPermissionManager.getInstance(session.project)
                .getClientPermissionModel(clientProjectSession)
            // This force-unwrap, and the one on `clientConnection` below, throw inside the try. A
            // missing id or transport therefore ends as a warning rather than a crash.
            val sessionKey = BackendJoinLinkManager.getInstance(session.project).currentSessionId!!

            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
                sessionKey,
                clientProjectSession.clientId,
                currentGuests,
                clientPermissionModel.toStatisticsData(),
                clientConnection!!.transportType(),
                AppMode.isRemoteDevHost()
            )
        } catch (throwable: Throwable) {
            LOG.warn(decode(893292073, -893305762, key.toInt()) + throwable.message, throwable)
        }
    }

    /**
     * `currentGuests` is the `GuestCountService` value taken in `reportSessionDuration`, not a
     * fresh count. The client id is rebuilt from the user model's id value.
     */
    private fun logGuestDisconnected(
        clientConnectionDurationInMillis: Long,
        currentGuests: Int,
        connectedUserSubject: RdUserModel,
        sessionKey: String
    ) {
        val key = 136621611593205L
        try {
            // Integer division truncates toward zero. For example, 179999 ms gives 179 s and then
            // 2 minutes, and any session under 60000 ms is logged as 0.
            val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
                sessionKey,
                ClientId(connectedUserSubject.userId.clientIdValue),
                currentGuests,
                clientConnectionDurationInMinutes
            )
        } catch (throwable: Throwable) {
            LOG.warn(decode(1298079547, 1298102803, key.toInt()) + throwable.message, throwable)
        }
    }

    /**
     * Both notify methods share this shape: a null notifier is logged (except in source runs and
     * integration tests) and skipped; otherwise the call runs inside `withExponentialRetry` with
     * arguments 2.0 and 3.
     */
    private suspend fun notifyClientConnected(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        connectedClientMoniker: String?,
        connectedUserSubject: String?
    ) {
        val key = 50627096866592L
        if (guestHandler == null) {
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decode(1977638381, -1977620745, key.toInt()))
            }
            return
        }
        withExponentialRetry(2.0, 3) {
            // The field is re-read on each attempt of the retry block, so the force-unwrap depends
            // on it staying non-null after the check above.
            guestHandler!!.notifyConnected(
                transportKind(transportType),
                clientAnonymizedInstallId,
                connectedClientMoniker,
                connectedUserSubject
            )
        }
    }

    private suspend fun notifyClientDisconnected(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        clientConnectionDurationInMillis: Long,
        disconnectedClientMoniker: String?,
        disconnectReason: String,
        disconnectedUserSubject: String?
    ) {
        val key = 139073497877986L
        if (guestHandler == null) {
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decode(1838153518, -1838134209, key.toInt()))
            }
            return
        }
        withExponentialRetry(2.0, 3) {
            // Duration is sent in raw milliseconds here, while the statistics log in
            // `logGuestDisconnected` uses whole minutes.
            guestHandler!!.notifyDisconnected(
                transportKind(transportType),
                clientConnectionDurationInMillis,
                disconnectReason,
                clientAnonymizedInstallId,
                disconnectedClientMoniker,
                disconnectedUserSubject
            )
        }
    }

    companion object {
        // Per-position masks used when unpacking the encoded message table
        private val PACK_MASKS = intArrayOf(47, 18, 24, 62, 37, 40, 83)

        // Offsets selected by the first character of an encoded message
        private val CHAR_OFFSETS = intArrayOf(
            32, 191, 224, 92, 155, 244, 147, 44, 255, 208,
            65, 106, 248, 143, 135, 201, 202, 17, 142, 78,
            245, 80, 91, 109, 87, 141, 227, 162, 5, 175,
            117, 232, 27, 215, 137, 82, 146, 181, 15, 40,
            2, 31, 243, 194, 7, 30, 121, 134, 124, 8,
            177, 158, 150, 20, 98, 48, 53, 164, 225, 73,
            222, 170, 230, 205, 99, 210, 149, 79, 113, 24,
            55, 252, 187, 186, 63, 49, 249, 176, 85, 104,
            156, 223, 89, 64, 128, 217, 114, 229, 204, 112,
            148, 157, 226, 33, 136, 174, 12, 9, 206, 178,
            34, 130, 19, 203, 6, 145, 220, 139, 81, 59,
            198, 18, 107, 45, 42, 196, 41, 10, 159, 237,
            118, 168, 68, 251, 96, 43, 38, 97, 239, 190,
            192, 154, 57, 83, 241, 250, 46, 23, 151, 238,
            61, 247, 13, 153, 76, 11, 193, 29, 171, 36,
            228, 37, 125, 161, 240, 126, 22, 1, 180, 47,
            52, 199, 93, 242, 70, 138, 235, 129, 236, 28,
            116, 200, 60, 160, 219, 94, 246, 35, 84, 102,
            77, 218, 253, 103, 39, 165, 195, 163, 123, 105,
            100, 50, 233, 56, 140, 110, 211, 216, 58, 213,
            172, 212, 115, 197, 62, 101, 25, 119, 95, 182,
            221, 188, 120, 179, 16, 51, 72, 71, 189, 144,
            0, 67, 111, 122, 26, 88, 132, 254, 131, 127,
            108, 166, 183, 152, 184, 21, 231, 90, 214, 234,
            185, 173, 74, 167, 86, 14, 133, 207, 69, 66,
            169, 54, 75, 4, 209, 3
        )

        /**
         * Built once, when the companion initialises. `decode` indexes into it by the index it
         * derives from its arguments.
         */
        private val encodedStrings: Array<String> = unpackStrings()
        /**
         * Cache parallel to `encodedStrings`. A null slot means the entry has not been decoded
         * yet.
         */
        private val decodedStrings = arrayOfNulls<String>(17)

        private val LOG = Logger.getInstance(GuestConnectionService::class.java)

        /**
         * Uses the enum's `toString`, so the lobby receives the constant's name as its transport
         * kind.
         */
        private fun transportKind(type: TransportType) = type.toString()

        /**
         * Entries from the second blob are appended after those of the first, so table indices run
         * continuously across both blobs.
         */
        private fun unpackStrings(): Array<String> {
            val strings = ArrayList<String>(17)
            unpackBlob("", '\u000e'.code, 66, strings)
            unpackBlob("", 'G'.code, 89, strings)
            return strings.toTypedArray()
        }

        // Blob layout: each entry is its characters followed by the length of the next entry
        private fun unpackBlob(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var start = 0
            var length = firstLength
            while (true) {
                val chars = blob.substring(start, start + length).toCharArray()
                for (position in chars.indices) {
                    chars[position] = (chars[position].code xor (key xor PACK_MASKS[position % 7])).toChar()
                }
                into.add(String(chars).intern())
                start += length
                if (start >= blob.length) return
                // The length of the next entry is a single character's code. The loop ends once
                // `start` reaches or passes the end of the blob.
                length = blob[start].code
                start++
            }
        }

        // Decodes an entry of the message table on first use and caches it
        private fun decode(selector: Int, seed: Int, key: Int): String {
            val index = (selector xor key xor 0xffffb2c3.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index].toCharArray()
            // The offset is chosen by the low byte of the still-encoded first character, so it
            // must be read before the loop rewrites that character.
            val offset = CHAR_OFFSETS[chars[0].code and 0xff]
            val mixed = seed xor key
            // Takes the low byte of `seed xor key` minus the offset, wrapped into 0..255. For
            // example, 50 - 200 = -150 becomes 106.
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            // Same as the even key, but from bits 8..15 of `mixed`. Even and odd positions are
            // thus decoded with independent keystreams.
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    // Rotates the 8-bit key right by 3, then XORs in the decoded character. For
                    // example, 1 becomes 32, and XOR 65 gives 97. Each key depends on all earlier
                    // same-parity characters, so decoding must run from the first character on.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Decoded text is interned and cached, so later calls with the same index return the
            // same instance without redoing the work.
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
