/*
 * Sends session requests for a host or a guest to a lobby server at the configured API base URL.
 * When the host reports a client connecting or disconnecting, it first sends the richer request
 * carrying the host fingerprint and session update token. If that attempt throws an IOException,
 * it resends the older request without them, and logs and swallows any other failure. Session
 * info, join and remove go through postWithErrorResponseHandle, which turns an HTTP 404 into
 * LobbySessionNotFoundException. Log and error messages come from decodeString, which decodes
 * entries of the companion's tables once and caches them.
 */
package com.intellij.cwm.connection.lobby

import com.intellij.cwm.connection.lobby.request.ClientConnected2LobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientConnectedLobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientDisconnected2LobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientDisconnectedLobbyRequest
import com.intellij.cwm.connection.lobby.request.GetSessionTokenLobbyRequest
import com.intellij.cwm.connection.lobby.request.JoinSessionLobbyRequest
import com.intellij.cwm.connection.lobby.request.LobbyRequest
import com.intellij.cwm.connection.lobby.request.RemoveSessionLobbyRequest
import com.intellij.cwm.connection.lobby.request.SessionInfoLobbyRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest2
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest2
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.JoinResponse
import com.jetbrains.codeWithMe.lobby.RemoveSessionRequest
import com.jetbrains.codeWithMe.lobby.SessionAuthTokenResponse
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * Which calls are allowed depends on the runtime type of the configuration: host-only calls and
 * the guest token call each check it with require before sending anything.
 */
class LobbyServerSessionClientImpl(private val configuration: LobbyServerSessionClientConfigurations)
    : LobbyServerClientBase(configuration), LobbyServerSessionClient {

    /**
     * Every request in this class targets this one URI; a malformed base URL makes each call throw
     * URISyntaxException.
     */
    @Throws(URISyntaxException::class)
    override fun getSessionUrl(): URI = URI(configuration.apiBaseUrl)

    override fun clientConnected(
            transport: CodeWithMeTransport,
            connectionClientId: String,
            connectedClientMoniker: String?,
            connectedUserSubject: String?
    ) {
        // Runs outside the try, so a non-host configuration escapes to the caller as
        // IllegalArgumentException; the smart cast it gives is what allows reading hostFingerprint
        // and sessionUpdateToken below.
        require(configuration is HostLobbyServerClientConfiguration) {
            decodeString(-1022829589, 1022828345, 1022852393)
        }
        try {
            // The moniker and user subject are wrapped in HideableString only when present, so
            // null values stay null in the request.
            val request2 = ClientConnectedRequest2(
                    configuration.hostFingerprint,
                    configuration.sessionUpdateToken,
                    transport,
                    connectionClientId,
                    connectedClientMoniker?.let { HideableString(it) },
                    connectedUserSubject?.let { HideableString(it) }
            )

            val clientConnected = ClientConnected2LobbyRequest(getSessionUrl(), request2)
            // The type argument is given explicitly because the decoded empty response is
            // discarded.
            postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(clientConnected)
        } catch (e: IOException) {
            // Logged at info level because a retry follows; the retry drops the fingerprint,
            // token, moniker and subject.
            logger.info(decodeString(-1022829588, -1022823482, 1022852393), e)
            val clientConnected = ClientConnectedLobbyRequest(
                    getSessionUrl(),
                    ClientConnectedRequest(transport, connectionClientId))

            // Called directly, so a 404 here is not mapped to LobbySessionNotFoundException; any
            // exception from this retry leaves the method, because the Throwable clause below only
            // covers the try block.
            jsonPostRequest(
                    clientConnected.kind.description,
                    clientConnected.url,
                    clientConnected.method,
                    clientConnected.requestString,
                    clientConnected.allowedHttpErrorCodes,
                    { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) },
                    LobbyServerApi.EmptyResponse::class,
                    clientConnected.additionalHeaders
            )
        } catch (t: Throwable) {
            // Any other failure of the first attempt, including a 404 mapped to
            // LobbySessionNotFoundException, is logged and not rethrown.
            logger.warn(decodeString(-1022829587, -1022832490, 1022852393), t)
        }
    }

    override fun clientDisconnected(
            transport: CodeWithMeTransport,
            connectionTimeMs: Long,
            disconnectReason: String,
            connectionClientId: String,
            disconnectedClientMoniker: String?,
            disconnectedUserSubject: String?
    ) {
        // Same host-only precondition as clientConnected, checked before the try so it is not
        // swallowed.
        require(configuration is HostLobbyServerClientConfiguration) {
            decodeString(-465541927, 465558513, 465551889)
        }
        try {
            // Carries connection duration and reason in addition to the identifying fields;
            // nullable moniker and subject are wrapped only when non-null.
            val request2 = ClientDisconnectedRequest2(
                    configuration.hostFingerprint,
                    configuration.sessionUpdateToken,
                    transport,
                    connectionTimeMs,
                    disconnectReason,
                    connectionClientId,
                    disconnectedClientMoniker?.let { HideableString(it) },
                    disconnectedUserSubject?.let { HideableString(it) }
            )

            val clientDisconnected = ClientDisconnected2LobbyRequest(getSessionUrl(), request2)
            postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(clientDisconnected)
        } catch (e: IOException) {
            // The retry keeps transport, duration, reason and client id, but drops the host
            // credentials and the moniker and subject.
            logger.info(decodeString(-465541926, 465549241, 465551889), e)
            val clientDisconnected = ClientDisconnectedLobbyRequest(
                    getSessionUrl(),
                    ClientDisconnectedRequest(transport, connectionTimeMs, disconnectReason, connectionClientId))

            // As in clientConnected, errors from this retry propagate to the caller.
            jsonPostRequest(
                    clientDisconnected.kind.description,
                    clientDisconnected.url,
                    clientDisconnected.method,
                    clientDisconnected.requestString,
                    clientDisconnected.allowedHttpErrorCodes,
                    { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) },
                    LobbyServerApi.EmptyResponse::class,
                    clientDisconnected.additionalHeaders
            )
        } catch (t: Throwable) {
            // Non-IO failures of the first attempt end here without reaching the caller.
            logger.warn(decodeString(-465541925, 465546050, 465551889), t)
        }
    }

    /**
     * Available to any configuration; an unknown session surfaces as
     * LobbySessionNotFoundException.
     */
    override fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse {
        val sessionInfo = SessionInfoLobbyRequest(getSessionUrl(), request)
        return postWithErrorResponseHandle(sessionInfo)
    }

    /**
     * Returns the decoded JoinResponse; a 404 from the server becomes
     * LobbySessionNotFoundException.
     */
    override fun join(request: JoinRequest): JoinResponse {
        val join = JoinSessionLobbyRequest(getSessionUrl(), request)
        return postWithErrorResponseHandle(join)
    }

    override fun removeSession() {
        // Removal needs the host credentials, so only a host configuration may call it.
        require(configuration is HostLobbyServerClientConfiguration) {
            decodeString(1511722358, -1511738786, -1511740482)
        }
        val request = RemoveSessionLobbyRequest(getSessionUrl(), RemoveSessionRequest(
                configuration.hostFingerprint,
                configuration.sessionUpdateToken))
        // Unlike the connect notifications there is no fallback or catch here, so every failure
        // reaches the caller.
        postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(request)
    }

    override fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse {
        // Only a guest authorization configuration may exchange a one-time token.
        require(configuration is LobbyServerSessionGuestClientConfigurationForAuthorization) {
            decodeString(2093397280, -2093394751, -2093411346)
        }

        val request = GetSessionTokenLobbyRequest(getSessionUrl(), oneTimeToken)
        // Bypasses postWithErrorResponseHandle, so HTTP errors arrive as the original
        // ErrorHttpResponseException; only the decoded response, the first element of the returned
        // pair, is kept.
        return jsonPostRequest(
                request.kind.description,
                request.url,
                request.method,
                request.requestString,
                request.allowedHttpErrorCodes,
                { lobbyModelClientJsonFormat.decodeFromString<SessionAuthTokenResponse>(it) },
                SessionAuthTokenResponse::class,
                request.additionalHeaders
        ).first
    }

    /**
     * Inline with a reified type so both the JSON decoder and the KClass argument can name the
     * concrete response type.
     */
    private inline fun <reified TResp : Any> postWithErrorResponseHandle(request: LobbyRequest): TResp {
        return try {
            jsonPostRequest(
                    request.kind.description,
                    request.url,
                    request.method,
                    request.requestString,
                    request.allowedHttpErrorCodes,
                    { lobbyModelClientJsonFormat.decodeFromString<TResp>(it) },
                    TResp::class,
                    request.additionalHeaders
            ).first
        } catch (e: ErrorHttpResponseException) {
            // Only 404 is translated, keeping the server's presentable message and the original
            // exception as cause; every other response code is rethrown unchanged.
            if (e.responseCode != 404) throw e
            throw LobbySessionNotFoundException(e.presentableMessage, e)
        }
    }

    // Strings of this class are kept encoded and decoded on first use.
    private companion object {
        /**
         * Seven values, applied in turn by position within a segment (j % 7) during unpacking.
         */
        private val SEGMENT_MASKS = intArrayOf(45, 76, 98, 40, 21, 113, 32)

        /**
         * Holds 256 entries, so indexing by the low byte of a string's first char always stays in
         * range.
         */
        private val DECODE_OFFSETS = intArrayOf(
                130, 15, 213, 231, 165, 135, 164, 196, 199, 192,
                84, 121, 48, 35, 25, 194, 248, 105, 160, 128,
                43, 100, 8, 150, 245, 131, 99, 225, 26, 145,
                230, 1, 163, 151, 185, 78, 141, 206, 169, 223,
                221, 234, 184, 92, 134, 80, 19, 89, 250, 220,
                152, 129, 81, 20, 107, 167, 69, 0, 227, 71,
                235, 124, 118, 200, 186, 54, 214, 189, 126, 114,
                88, 183, 162, 226, 30, 207, 65, 177, 104, 36,
                249, 112, 103, 23, 119, 218, 47, 147, 96, 148,
                241, 222, 236, 27, 255, 133, 22, 91, 87, 188,
                5, 12, 208, 52, 136, 13, 31, 154, 209, 180,
                172, 86, 170, 253, 240, 16, 122, 24, 111, 171,
                74, 198, 242, 132, 219, 46, 63, 29, 125, 139,
                116, 212, 4, 168, 59, 137, 94, 57, 18, 143,
                179, 195, 109, 73, 191, 142, 224, 66, 144, 75,
                10, 51, 205, 110, 120, 61, 157, 238, 178, 182,
                9, 56, 244, 243, 203, 60, 70, 181, 216, 62,
                246, 237, 97, 140, 190, 58, 33, 138, 247, 204,
                174, 229, 254, 76, 155, 55, 28, 41, 215, 149,
                176, 40, 32, 123, 77, 202, 17, 158, 146, 251,
                232, 49, 34, 193, 117, 101, 108, 115, 175, 239,
                67, 37, 90, 187, 64, 38, 93, 3, 68, 85,
                159, 211, 98, 53, 11, 113, 95, 79, 166, 156,
                21, 102, 7, 42, 39, 161, 252, 228, 201, 50,
                2, 6, 72, 153, 14, 173, 45, 83, 210, 197,
                217, 233, 127, 106, 82, 44
        )

        /**
         * Parallel arrays with one slot per message: the packed text, and its decoded form, filled
         * on first request.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // Seventeen slots, matching the size of the decoded cache.
            val strings = arrayOfNulls<String>(17)
            val count = unpackSegments("", '\r'.code, 87, strings, 0)
            // Starts at the count returned by the first call, so the second run's segments follow
            // the first run's in the same array.
            unpackSegments("", '6'.code, 114, strings, count)
            encodedStrings = strings
            decodedStrings = arrayOfNulls(17)
        }

        // Each segment is preceded by its length; the first length is given separately.
        private fun unpackSegments(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Walks the data as length-prefixed runs, XORing each char with the key combined with
            // a rotating mask, and returns the next free index in target.
            var count = start
            var length = firstLength
            // Starts at -1 so the increment at the loop top lands on 0 for the first segment,
            // whose length has no prefix char; later, the increment skips the prefix char just
            // read.
            var position = -1
            while (true) {
                position++
                val chars = data.substring(position, position + length).toCharArray()
                var j = 0
                do {
                    // The per-char key is the call's key XOR SEGMENT_MASKS[j % 7], so chars 0 and
                    // 7 of a segment use the same mask.
                    chars[j] = (chars[j].code xor (key xor SEGMENT_MASKS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                target[count++] = String(chars).intern()
                position += length
                // After position += length, position points at the next segment's length char;
                // reaching the end stops the loop. For example with firstLength 3 the segment is
                // [0,3), the length is read at index 3 and the next segment starts at 4.
                if (position >= data.length) return count
                length = data[position].code
            }
        }

        private fun decodeString(indexKey: Int, seedKey: Int, callKey: Int): String {
            // Only the low 16 bits of the combined keys form the slot index.
            val index = (indexKey xor callKey xor 0xffffa6c1.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The table offset depends on the first stored char, so each entry gets its own
                // base shift.
                val offset = DECODE_OFFSETS[chars[0].code and 0xff]
                val seed = seedKey xor callKey
                // The low byte of the seed drives even positions and the second byte odd
                // positions; subtracting the offset can go negative, so 256 is added back, for
                // example 10 - 130 = -120 becomes 136.
                var evenKey = (seed and 0xff) - offset
                if (evenKey < 0) evenKey += 256
                var oddKey = ((seed and 0xffff) ushr 8) - offset
                if (oddKey < 0) oddKey += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each char the key is rotated right by 3 within a byte and XORed
                        // with the decoded char, so later keys depend on earlier output; for key
                        // 16 and decoded char 65, rotation gives 2 and the next key is 67.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stored so later calls with the same index return the cached string without
                // decoding again.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
