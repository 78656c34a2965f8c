/*
 * Reports one guest's connection and disconnection to two sinks, the usage-statistics logger and
 * the lobby session client, and updates the project-wide session statistics. onGuestConnected
 * stores the guest's wire, transport info, session id and lobby client in fields, then, in a
 * background child coroutine, reports to usage statistics, then to the lobby, records the connect
 * time and counts the guest in. onGuestDisconnected reads those fields, so it relies on
 * onGuestConnected having run first, then reports to the lobby, then to usage statistics, and
 * counts the guest out. Each reporting helper catches every Throwable and logs a warning, and
 * lobby calls go through runWithRetries. Log texts come from decryptString, which decodes entries
 * of a static table on first use.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.lobby.LobbySessionClient
import com.intellij.cwm.plugin.connection.BackendSessionService
import com.intellij.cwm.plugin.connection.runWithRetries
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.host.ProjectHostService
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.protocol.TransportType
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.InterruptedConnectionState
import com.jetbrains.rd.platform.codeWithMe.connection.session.SessionWire
import com.jetbrains.rd.platform.codeWithMe.connection.transport.info.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.util.getUserMoniker
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.ConnectionManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope

/**
 * Reports and stores in active session guests connections. There will be an instance of this class for every new connected guest.
 */
internal class CwmGuestsConnectionStatisticsManager(private val projectSession: ClientProjectSession, private val coroutineScope: CoroutineScope): LifetimedService() {
    /**
     * Set by onGuestConnected. onGuestDisconnected dereferences it with !!, and the lobby
     * disconnect report casts it to SessionWire to reach the session token.
     */
    private var wire: ClientWire? = null
    /**
     * Captured at connect time. The disconnect lobby report returns early when it is null; the
     * connect usage-statistics report dereferences it with !!, and the resulting exception is
     * caught there.
     */
    var lastTransportInfo: TransportInfo? = null

    /**
     * Null at disconnect time makes onGuestDisconnected log an error and skip all of its
     * reporting, including the session statistics update.
     */
    private var sessionId: String? = null
    /**
     * When null, both lobby reports log an error (except when running from sources) and do nothing
     * else.
     */
    private var sessionClient: LobbySessionClient? = null

    companion object {
        /**
         * Filled once in the companion init block, in the order the segments are decoded.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Lazy cache parallel to encryptedStrings, indexed by the same slot. It has the same size,
         * so every slot that decryptString computes has to fall within 0..16.
         */
        private val decryptedStrings = arrayOfNulls<String>(17)

        init {
            val strings = arrayOfNulls<String>(17)
            // The first segment fills from index 0 and returns the next free index, and the second
            // segment continues from there, so both share one array without overlap.
            val count = decodeSegment("", 14, 84, strings, 0)
            decodeSegment("", 'G'.code, 89, strings, count)
            encryptedStrings = strings
        }

        private val logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)

        /**
         * Splits an encoded segment into length-prefixed chunks, unmasks every chunk and stores it from [start] on.
         * Returns the next free index of [target].
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Each chunk is read, unmasked, interned and stored at target[count]. The character
            // right after a chunk gives the next chunk's length. For firstLength 14, the first
            // chunk is chars 0–13, char 14 holds the next length L, and the next chunk is chars
            // 15..14+L.
            var count = start
            var position = -1
            var length = firstLength
            while (true) {
                // Because position starts at -1, this increment lands on 0 for the first chunk,
                // and it steps over the length character before every later chunk.
                position++
                val chars = data.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // The mask cycles every seven characters. For i = 8, i % 7 is 1, so that
                    // character is xored with key xor segmentMask(1).
                    chars[i] = (chars[i].code xor (key xor segmentMask(i % 7))).toChar()
                }
                target[count++] = String(chars).intern()
                position += length
                // Decoding stops once a chunk ends at or past the end of data, so the last chunk
                // has no trailing length character.
                if (position >= data.length) {
                    return count
                }
                length = data[position].code
            }
        }

        /**
         * Only 0..6 reach this, because the caller passes i % 7. The else branch therefore covers
         * index 6.
         */
        private fun segmentMask(index: Int): Int = when (index) {
            0 -> 37
            1 -> 71
            2 -> 118
            3 -> 121
            4 -> 111
            5 -> 58
            else -> 110
        }

        /**
         * Decodes the stored string selected by [index] and [key] once and caches the result.
         */
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of index xor key xor 0x11b6 are kept. The result is used
            // directly as an array index, so it must land within 0..16.
            val slot = (index xor key xor 0x11b6) and 0xffff
            // Decoding happens only on the first request for a slot; later calls return the
            // cached, interned string.
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The first character's low byte, passed through the substitution table, gives the
                // offset subtracted from both rolling keys.
                val offset = substitution(chars[0].code and 0xff)
                val mixed = seed xor key
                // The even key is the low byte of seed xor key minus the offset, wrapped into
                // 0..255. For a low byte of 10 and an offset of 30, -20 becomes 236.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd key is built the same way from the second byte of seed xor key.
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate rolling keys. After each character, its key
                // is rotated right by 3 within 8 bits and xored with the just-decoded character,
                // so each output depends on the earlier characters of the same parity. For a key
                // of 1, the rotation gives 32, which is then xored with that character.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }

        /**
         * The caller masks its argument with 0xff, so input is always 0..255. Values 0..254 are
         * listed one by one, and the else branch is reached only by 255.
         */
        private fun substitution(value: Int): Int = when (value) {
            0 -> 13; 1 -> 103; 2 -> 157; 3 -> 135; 4 -> 65; 5 -> 41; 6 -> 62; 7 -> 126
            8 -> 175; 9 -> 225; 10 -> 254; 11 -> 27; 12 -> 177; 13 -> 60; 14 -> 77; 15 -> 39
            16 -> 186; 17 -> 235; 18 -> 134; 19 -> 121; 20 -> 108; 21 -> 9; 22 -> 226; 23 -> 172
            24 -> 43; 25 -> 7; 26 -> 174; 27 -> 212; 28 -> 168; 29 -> 167; 30 -> 95; 31 -> 17
            32 -> 68; 33 -> 149; 34 -> 156; 35 -> 2; 36 -> 99; 37 -> 34; 38 -> 142; 39 -> 185
            40 -> 49; 41 -> 252; 42 -> 5; 43 -> 80; 44 -> 171; 45 -> 131; 46 -> 159; 47 -> 81
            48 -> 201; 49 -> 218; 50 -> 217; 51 -> 133; 52 -> 8; 53 -> 33; 54 -> 208; 55 -> 97
            56 -> 236; 57 -> 117; 58 -> 198; 59 -> 229; 60 -> 29; 61 -> 14; 62 -> 112; 63 -> 83
            64 -> 231; 65 -> 205; 66 -> 244; 67 -> 202; 68 -> 110; 69 -> 122; 70 -> 46; 71 -> 76
            72 -> 143; 73 -> 111; 74 -> 32; 75 -> 125; 76 -> 147; 77 -> 40; 78 -> 102; 79 -> 178
            80 -> 12; 81 -> 3; 82 -> 203; 83 -> 232; 84 -> 66; 85 -> 200; 86 -> 215; 87 -> 96
            88 -> 246; 89 -> 58; 90 -> 37; 91 -> 238; 92 -> 170; 93 -> 93; 94 -> 54; 95 -> 56
            96 -> 15; 97 -> 124; 98 -> 145; 99 -> 249; 100 -> 227; 101 -> 155; 102 -> 4; 103 -> 0
            104 -> 158; 105 -> 182; 106 -> 89; 107 -> 138; 108 -> 53; 109 -> 216; 110 -> 234; 111 -> 166
            112 -> 90; 113 -> 163; 114 -> 224; 115 -> 79; 116 -> 132; 117 -> 240; 118 -> 16; 119 -> 204
            120 -> 141; 121 -> 210; 122 -> 179; 123 -> 71; 124 -> 22; 125 -> 115; 126 -> 38; 127 -> 11
            128 -> 211; 129 -> 230; 130 -> 1; 131 -> 85; 132 -> 150; 133 -> 165; 134 -> 72; 135 -> 221
            136 -> 104; 137 -> 18; 138 -> 192; 139 -> 207; 140 -> 101; 141 -> 47; 142 -> 61; 143 -> 70
            144 -> 161; 145 -> 21; 146 -> 92; 147 -> 28; 148 -> 86; 149 -> 91; 150 -> 209; 151 -> 184
            152 -> 233; 153 -> 19; 154 -> 196; 155 -> 35; 156 -> 191; 157 -> 237; 158 -> 75; 159 -> 242
            160 -> 52; 161 -> 188; 162 -> 50; 163 -> 88; 164 -> 120; 165 -> 48; 166 -> 23; 167 -> 164
            168 -> 136; 169 -> 67; 170 -> 176; 171 -> 25; 172 -> 6; 173 -> 45; 174 -> 128; 175 -> 82
            176 -> 31; 177 -> 57; 178 -> 42; 179 -> 193; 180 -> 189; 181 -> 98; 182 -> 152; 183 -> 55
            184 -> 247; 185 -> 87; 186 -> 245; 187 -> 63; 188 -> 197; 189 -> 36; 190 -> 105; 191 -> 190
            192 -> 148; 193 -> 183; 194 -> 162; 195 -> 137; 196 -> 59; 197 -> 213; 198 -> 94; 199 -> 100
            200 -> 73; 201 -> 255; 202 -> 214; 203 -> 84; 204 -> 222; 205 -> 160; 206 -> 114; 207 -> 24
            208 -> 113; 209 -> 173; 210 -> 151; 211 -> 51; 212 -> 199; 213 -> 251; 214 -> 241; 215 -> 123
            216 -> 180; 217 -> 30; 218 -> 153; 219 -> 127; 220 -> 206; 221 -> 253; 222 -> 140; 223 -> 64
            224 -> 78; 225 -> 69; 226 -> 228; 227 -> 250; 228 -> 107; 229 -> 223; 230 -> 154; 231 -> 243
            232 -> 248; 233 -> 239; 234 -> 146; 235 -> 169; 236 -> 130; 237 -> 118; 238 -> 119; 239 -> 181
            240 -> 109; 241 -> 26; 242 -> 116; 243 -> 220; 244 -> 139; 245 -> 106; 246 -> 10; 247 -> 44
            248 -> 187; 249 -> 195; 250 -> 74; 251 -> 20; 252 -> 129; 253 -> 219; 254 -> 144
            else -> 194
        }
    }

    /**
     * Starts at construction time and is overwritten in the connect coroutine after both connect
     * reports finish. Durations are therefore measured from that point, or from construction if
     * the disconnect comes first.
     */
    private var guestConnectedTimestamp: Long = System.currentTimeMillis();

    fun onGuestConnected() {
        val connectionManager = ProjectHostService.getInstance(projectSession.project).connectionManager
        val sessionService = BackendSessionService.getInstance(projectSession.project)
        // The guest's connection is looked up by its client id; its transport wire is what gets
        // stored below.
        val connection = connectionManager.clients.getConnection(projectSession.clientId)
        val wire = connection.transport.wire

        this.wire = wire
        // Read through the stored field, so a null transportInfo leaves lastTransportInfo null and
        // changes what the reports below do.
        this.lastTransportInfo = this.wire?.transportInfo
        this.sessionId = sessionService.sessionId
        this.sessionClient = sessionService.session?.lobbySession?.client

        // A missing lobby client is logged but does not stop the connect flow. The lobby report
        // later skips itself.
        if (this.sessionClient == null) {
            @Suppress("TestOnlyProblems")
            if (!PluginManagerCore.isRunningFromSources()) {
                logger.error(decryptString(659264349, 659290322, 140149737095913L.toInt()))
            }
        }

        // Runs off the caller's thread. The usage-statistics report comes first and reads
        // lastTransportInfo set above, and the timestamp is stored only after the lobby call,
        // retries included, has returned.
        coroutineScope.launchChildBackground {
            // FUS
            reportGuestConnectedFus()

            // Lobby
            reportGuestConnectedLobby(connectionManager)

            // storing connection timestamp to report GuestDisconnected event on disconnect event
            guestConnectedTimestamp = System.currentTimeMillis()

            // Update session statistics
            projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
        }
    }

    fun onGuestDisconnected() {
        val connectionManager = ProjectHostService.getInstance(projectSession.project).connectionManager
        // The reason depends on whether the wire's current state is InterruptedConnectionState.
        // The !! throws here if onGuestConnected never stored a wire.
        val disconnectReason = if (wire!!.state.value is InterruptedConnectionState) {
            decryptString(-409291323, -409300656, 21173779473520L.toInt())
        } else {
            decryptString(-409291326, 409302480, 21173779473520L.toInt())
        }
        // Example: connected at 1,000,000 ms and disconnected at 1,125,000 ms gives 125,000 ms.
        val clientConnectionDurationInMillis = System.currentTimeMillis() - guestConnectedTimestamp
        // The guest count and guest model are captured synchronously, before the coroutine later
        // calls guestDisconnected.
        val currentGuestsCount = projectSession.project.service<CwmSessionStatisticsManager>().getCurrentGuestsCount()
        val guest = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
        val sessionId = sessionId
        // Returns before launching, so neither sink nor the session statistics hear about this
        // disconnect.
        if (sessionId == null) {
            logger.error(decryptString(-409291325, 409273901, 21173779473520L.toInt()))
            return
        }

        // Lobby first, then usage statistics, then the session counters, all with the values
        // captured above.
        coroutineScope.launchChildBackground {
            // Lobby
            reportGuestDisconnectedLobby(connectionManager, clientConnectionDurationInMillis, disconnectReason)

            // FUS
            reportGuestDisconnectedFus(clientConnectionDurationInMillis, currentGuestsCount, guest, sessionId)

            // Update session statistics
            projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
        }
    }

    /**
     * Report lobby event ClientDisconnected.
     */
    private suspend fun reportGuestDisconnectedLobby(
        connectionManager: ConnectionManager,
        clientConnectionDurationInMillis: Long,
        disconnectReason: String?
    ) {
        // Any failure, including one from describeClient or the retried lobby call, becomes a
        // warning with the exception message appended.
        try {
            val lastTransportInfo = this.lastTransportInfo
            if (lastTransportInfo == null) {
                logger.error(decryptString(-1230809078, 1230824056, 40710764186042L.toInt()))
                return
            }
            // A wire that is not a SessionWire leaves the moniker and user subject null, and they
            // are sent as null.
            val transport = this.wire as? SessionWire

            val holder = transport?.sessionToken
            val disconnectedClientMoniker = holder?.let { getUserMoniker(it) }
            val disconnectedUserSubject = holder?.userSubject

            // The descriptor supplies the anonymized install id sent to the lobby.
            val clientDescriptor = connectionManager.describeClient(lastTransportInfo)
            onClientDisconnectedLobby(
                transportType = lastTransportInfo.transportType,
                clientAnonymizedInstallId = clientDescriptor.anonymizedInstallId,
                clientConnectionDurationInMillis = clientConnectionDurationInMillis,
                disconnectedClientMoniker = disconnectedClientMoniker,
                disconnectReason = disconnectReason,
                disconnectedUserSubject = disconnectedUserSubject
            )
        }
        catch (e: Throwable) {
            logger.warn(decryptString(-1230809077, 1230813515, 40710764186042L.toInt()) + e.message, e)
        }
    }

    /**
     * Report lobby event ClientConnected.
     */
    private suspend fun reportGuestConnectedLobby(connectionManager: ConnectionManager) {
        try {
            // Looks the wire up again from the connection manager instead of using the stored
            // field, so a replaced connection would be reported here.
            val transportInfo = connectionManager.clients.getConnection(projectSession.clientId).transport.wire
            val lastTransportInfo = transportInfo.transportInfo
            if (lastTransportInfo == null) {
                logger.error(decryptString(707893071, -707899707, 37414168004336L.toInt()))
                return
            }
            val transport = transportInfo as? SessionWire

            val holder = transport?.sessionToken
            val connectedClientMoniker = holder?.let { getUserMoniker(it) }
            val connectedUserSubject = holder?.userSubject

            val clientDescriptor = connectionManager.describeClient(lastTransportInfo)
            onClientConnectedLobby(
                transportType = lastTransportInfo.transportType,
                clientAnonymizedInstallId = clientDescriptor.anonymizedInstallId,
                connectedClientMoniker = connectedClientMoniker,
                connectedUserSubject = connectedUserSubject
            )
        }
        catch (e: Throwable) {
            logger.warn(decryptString(707893068, 707906980, 37414168004336L.toInt()) + e.message, e)
        }
    }

    /**
     * Report FUS event CwmGuestConnected
     */
    private fun reportGuestConnectedFus() {
        try {
            // The count covers all guest sessions of the project at report time, this guest
            // included if its session is registered.
            val clientSessions = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST)

            // Both !! dereferences throw when the session id or transport info is missing; the
            // catch below turns that into a warning.
            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
                sessionId = BackendSessionService.getInstance(projectSession.project).sessionId!!,
                newGuestClientId = projectSession.clientId,
                currentGuestsCount = clientSessions.size,
                permissions = CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession).toStatisticsData(),
                transportType = lastTransportInfo!!.transportType,
                unattendedModeHost = UnattendedHostManager.getInstance().isUnattendedMode
            )
        }
        catch (e: Throwable) {
            logger.warn(decryptString(1974717603, 1974706746, 100813447093529L.toInt()) + e.message, e)
        }
    }

    /**
     * Report FUS event CwmGuestDisconnected
     */
    private fun reportGuestDisconnectedFus(clientConnectionDurationInMillis: Long, currentGuests: Int, guest: RdUserModel, sessionId: String?) {
        try {
            // Integer division truncates, so 179,999 ms reports 2 minutes and anything under
            // 60,000 ms reports 0.
            val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
                sessionId = sessionId,
                guestClientId = ClientId(guest.userId.clientIdValue),
                currentGuestsCount = currentGuests,
                guestSessionDurationInMinutes = clientConnectionDurationInMinutes
            )
        }
        catch (e: Throwable) {
            logger.warn(decryptString(-1722827004, -1722833978, 26914837212863L.toInt()) + e.message, e)
        }
    }


    private suspend fun onClientConnectedLobby(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        connectedClientMoniker: String?,
        connectedUserSubject: String?
    ) {
        // The null check uses a local copy, but the retried block reads the field again with !!,
        // so it relies on the field not being cleared in between.
        val sessionClient = sessionClient
        if (sessionClient == null) {
            @Suppress("TestOnlyProblems")
            if (!PluginManagerCore.isRunningFromSources()) {
                logger.error(decryptString(-722556582, -722557735, 11243501828322L.toInt()))
            }
            return
        }

        // The lobby notification is repeated according to runWithRetries with the arguments 2.0
        // and 3; a final failure propagates to the caller's catch.
        BackendSessionService.runWithRetries(2.0, 3) {
            this.sessionClient!!.onClientConnected(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
        }
    }

    private suspend fun onClientDisconnectedLobby(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        clientConnectionDurationInMillis: Long,
        disconnectedClientMoniker: String?,
        disconnectReason: String?,
        disconnectedUserSubject: String?
    ) {
        // Same guard as the connect path: with no lobby client, it logs (except when running from
        // sources) and returns.
        val sessionClient = sessionClient
        if (sessionClient == null) {
            @Suppress("TestOnlyProblems")
            if (!PluginManagerCore.isRunningFromSources()) {
                logger.error(decryptString(-1571311499, -1571302710, 87194854728140L.toInt()))
            }
            return
        }

        // Retried like the connect notification. The parameters are passed by name because the
        // lobby method's order differs from this method's.
        BackendSessionService.runWithRetries(2.0, 3) {
            this.sessionClient!!.onClientDisconnected(
                transportType = transportType,
                clientConnectionDurationInMillis = clientConnectionDurationInMillis,
                disconnectReason = disconnectReason,
                clientAnonymizedInstallId = clientAnonymizedInstallId,
                disconnectedClientMoniker = disconnectedClientMoniker,
                disconnectedUserSubject = disconnectedUserSubject
            )
        }
    }
}
