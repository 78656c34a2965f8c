/*
 * Implements the client side of the host RPC API. Each public method builds a request object for
 * the server URI taken from the config and sends it through invokeRaw, which decodes the response
 * body into the expected type using RpcJson. invokeTyped wraps that path in translateHttpError, so
 * a 404 becomes RpcNotFoundException while no user token is set; token exchange and the fallback
 * connect and disconnect calls use invokeRaw directly. Connect, disconnect and heartbeat require a
 * HostRpcConfig, and token exchange requires a TokenRpcConfig. Error and log messages come from
 * decodeString, which decodes entries of a table unpacked once in the companion's init and caches
 * each result.
 */
package com.intellij.cwm.rpc

import com.intellij.cwm.remote.rpc.requests.ConnectRequest
import com.intellij.cwm.remote.rpc.requests.DisconnectRequest
import com.intellij.cwm.remote.rpc.requests.FallbackConnectRequest
import com.intellij.cwm.remote.rpc.requests.FallbackDisconnectRequest
import com.intellij.cwm.remote.rpc.requests.FetchRequest
import com.intellij.cwm.remote.rpc.requests.HeartbeatRequest
import com.intellij.cwm.remote.rpc.requests.RpcCallRequest
import com.intellij.cwm.remote.rpc.requests.RpcRequest
import com.intellij.cwm.remote.rpc.requests.TokenExchangeRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ConnectParams
import com.jetbrains.codeWithMe.model.ConnectionTransport
import com.jetbrains.codeWithMe.model.DisconnectParams
import com.jetbrains.codeWithMe.model.FallbackConnectParams
import com.jetbrains.codeWithMe.model.FallbackDisconnectParams
import com.jetbrains.codeWithMe.model.FetchParams
import com.jetbrains.codeWithMe.model.FetchResult
import com.jetbrains.codeWithMe.model.HeartbeatParams
import com.jetbrains.codeWithMe.model.IdentityValue
import com.jetbrains.codeWithMe.model.RpcCallParams
import com.jetbrains.codeWithMe.model.RpcCallResult
import com.jetbrains.codeWithMe.model.RpcJson
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import kotlinx.serialization.decodeFromString

import java.io.IOException
import java.net.URI

/**
 * delegate supplies the server URL and, depending on its concrete type, the TLS or token settings;
 * the same object is also handed to RpcClientBase.
 */
internal class CwmRpcClient(private val delegate: RpcConfig) : RpcClientBase(delegate), CwmRpcApi {

    /**
     * A new URI is parsed from the configured URL on every call, so each request uses whatever the
     * config returns at that moment; a malformed URL makes the URI constructor throw
     * URISyntaxException.
     */
    override fun getServerUri(): URI = URI(delegate.serverUrl())

    // Sends the regular connect request first; if that fails with an IOException the
    // fallback request is sent instead, any other failure is only logged.
    override fun connect(
        transport: ConnectionTransport,
        connectionClientId: String,
        connectedClientMoniker: String?,
        connectedUserSubject: String?
    ) {
        // The user token is read once here and decides below whether the client moniker is sent as
        // an identity.
        val userToken = RpcClientBase.userToken()
        // This check sits outside the try block, so a wrong config type reaches the caller as
        // IllegalArgumentException instead of being logged by the catch clauses.
        if (delegate !is HostRpcConfig) {
            throw IllegalArgumentException(decodeString(-450618660 - 24295, 450618660 + 18979, 115608085357018L.toInt()))
        }

        try {
            val uri = getServerUri()
            val tlsRootCaThumbprint = (delegate as HostRpcConfig).tlsRootCaThumbprint()
            val tlsClientCA = (delegate as HostRpcConfig).tlsClientCa()
            // The moniker becomes an identity only when no user token is set and a moniker was
            // given: a null token with a moniker yields an IdentityValue, while any non-null token
            // yields null.
            val oneTimeAssistentTokenForAccessingHost =
                if (userToken == null && connectedClientMoniker != null) IdentityValue(connectedClientMoniker) else null
            val oneTimeUserTokenForWorkingOnTheHost = connectedUserSubject?.let { IdentityValue(it) }
            val params = ConnectParams(
                tlsRootCaThumbprint, tlsClientCA, transport, connectionClientId,
                oneTimeAssistentTokenForAccessingHost,
                oneTimeUserTokenForWorkingOnTheHost,
            )

            val req = ConnectRequest(uri, params)
            // Routed through translateHttpError; the decoded empty response is discarded.
            invokeTyped<EmptyResponse>(req)
        }
        catch (ex: IOException) {
            LOG
                .info(decodeString(-450618660 - 24298, 450618660 + (-26308).toChar().code, 115608085357018L.toInt()), ex)
            // The fallback carries only the transport and client id, without TLS or identity
            // values. If it fails, the exception goes to the caller, because the sibling Throwable
            // clause does not cover code inside this catch.
            val req = FallbackConnectRequest(getServerUri(), FallbackConnectParams(transport, connectionClientId))
            invokeRaw<EmptyResponse>(req)
        }
        catch (t: Throwable) {
            LOG.warn(decodeString(-450618660 - 24297, -450618660 + -(-26389).toChar().code, 115608085357018L.toInt()), t)
        }
    }

    override fun disconnect(
        transport: ConnectionTransport,
        connectionTimeMs: Long,
        disconnectReason: String,
        connectionClientId: String,
        disconnectedClientMoniker: String?,
        disconnectedUserSubject: String?
    ) {
        // Mirrors connect: the same config check outside the try, the same identity rules and the
        // same IOException fallback, with connection time and reason added to both the full and
        // the fallback params.
        val userToken = RpcClientBase.userToken()
        if (delegate !is HostRpcConfig) {
            throw IllegalArgumentException(decodeString(-883936080 - -23271, 883936080 - (-24403).toChar().code, 51415937406386L.toInt()))
        }

        try {
            val uri = getServerUri()
            val tlsRootCaThumbprint = (delegate as HostRpcConfig).tlsRootCaThumbprint()
            val tlsClientCA = (delegate as HostRpcConfig).tlsClientCa()
            val oneTimeAssistentTokenForAccessingHost =
                if (userToken == null && disconnectedClientMoniker != null) IdentityValue(disconnectedClientMoniker) else null
            val oneTimeUserTokenForWorkingOnTheHost = disconnectedUserSubject?.let { IdentityValue(it) }
            val params = DisconnectParams(
                tlsRootCaThumbprint, tlsClientCA, transport, connectionTimeMs, disconnectReason, connectionClientId,
                oneTimeAssistentTokenForAccessingHost,
                oneTimeUserTokenForWorkingOnTheHost,
            )

            val req = DisconnectRequest(uri, params)
            invokeTyped<EmptyResponse>(req)
        }
        catch (ex: IOException) {
            LOG
                .info(decodeString(-883936080 - -23268, -883936080 - -22150, 51415937406386L.toInt()), ex)
            // As in connect, a failure of this fallback request propagates to the caller instead
            // of being logged.
            val req = FallbackDisconnectRequest(
                getServerUri(),
                FallbackDisconnectParams(transport, connectionTimeMs, disconnectReason, connectionClientId)
            )
            invokeRaw<EmptyResponse>(req)
        }
        catch (t: Throwable) {
            LOG.warn(decodeString(-883936080 - -23269, 883936080 - 19971, 51415937406386L.toInt()), t)
        }
    }

    /**
     * Unlike connect, disconnect and heartbeat, this needs no particular config subtype, and
     * nothing is caught here, so RpcNotFoundException and other failures reach the caller.
     */
    override fun handleRequest(request: RpcCallParams): RpcCallResult {
        val req = RpcCallRequest(getServerUri(), request)
        return invokeTyped<RpcCallResult>(req)
    }

    override fun fetchResponse(request: FetchParams): FetchResult {
        val req = FetchRequest(getServerUri(), request)
        return invokeTyped<FetchResult>(req)
    }

    /**
     * Sends only the two TLS values, with no token or identity; any failure propagates to the
     * caller.
     */
    override fun heartbeat() {
        if (delegate !is HostRpcConfig) {
            throw IllegalArgumentException(decodeString(-221246160 - -(-18945).toChar().code, 221246160 - (-29515).toChar().code, 25190204381450L.toInt()))
        }

        val req = HeartbeatRequest(
            getServerUri(),
            HeartbeatParams((delegate as HostRpcConfig).tlsRootCaThumbprint(), (delegate as HostRpcConfig).tlsClientCa())
        )
        invokeTyped<EmptyResponse>(req)
    }

    override fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResult {
        val userToken = RpcClientBase.userToken()
        // Allowed only when no user token is set and the config is a TokenRpcConfig; any other
        // combination throws IllegalArgumentException.
        if (userToken == null && delegate is TokenRpcConfig) {
            val req = TokenExchangeRequest(getServerUri(), oneTimeToken)
            // Uses invokeRaw, so a 404 here is not turned into RpcNotFoundException; the first
            // element of invoke's result is returned.
            return invokeRaw<TokenExchangeResult>(req).first
        }
        else {
            throw IllegalArgumentException(decodeString(461104260 - (-25056).toChar().code, -461104260 - -(-16748).toChar().code, 61567895116871L.toInt()))
        }
    }

    private inline fun <reified TResp> invokeTyped(request: RpcRequest): TResp {
        // The token is read when the request is sent, not when the client is built, so the 404
        // translation follows the current token state.
        val bearerToken = RpcClientBase.userToken()
        return translateHttpError(bearerToken) {
            invokeRaw<TResp>(request).first
        }
    }

    // Sends the request without translating HTTP errors; the response body is decoded into TResp.
    private inline fun <reified TResp> invokeRaw(request: RpcRequest) =
        RpcJson.json().let { json ->
            invoke(
                request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
                { response: String -> json.decodeFromString<TResp>(response) }, TResp::class, request.options()
            )
        }

    // Turns a 404 response into RpcNotFoundException when no user token is set.
    private inline fun <T> translateHttpError(userToken: String?, block: () -> T): T {
        try {
            return block()
        }
        catch (ex: ErrorHttpResponseException) {
            // With a token set, or for any status other than 404, the original exception is
            // rethrown unchanged.
            if (userToken == null && ex.responseCode == 404) {
                throw RpcNotFoundException(ex.presentableMessage, ex)
            }
            else {
                throw ex
            }
        }
    }

    companion object {
        /**
         * Seven per-position masks used by unpack, cycled by character index modulo 7.
         */
        private val CHUNK_MASKS = intArrayOf(89, 104, 61, 63, 65, 26, 39)

        /**
         * Has 256 entries, indexed by the low byte of a string's first encoded character in
         * decodeString; the chosen value is subtracted from both starting keys.
         */
        private val SHIFT_TABLE = intArrayOf(
            71, 110, 135, 101, 39, 128, 235, 191, 241, 69,
            44, 34, 155, 25, 183, 247, 90, 58, 123, 9,
            193, 89, 52, 184, 137, 42, 233, 190, 230, 185,
            202, 237, 254, 207, 113, 153, 37, 124, 55, 78,
            6, 168, 245, 91, 201, 198, 242, 181, 21, 3,
            125, 205, 195, 208, 238, 53, 240, 225, 82, 66,
            76, 48, 12, 200, 102, 145, 23, 166, 31, 147,
            105, 133, 57, 5, 88, 50, 246, 250, 139, 30,
            187, 170, 112, 4, 63, 36, 74, 151, 138, 248,
            80, 232, 220, 28, 65, 116, 224, 27, 15, 100,
            83, 173, 178, 0, 130, 54, 134, 10, 136, 148,
            129, 22, 149, 214, 93, 61, 11, 162, 210, 229,
            114, 96, 167, 180, 158, 253, 234, 8, 161, 227,
            106, 109, 84, 226, 186, 144, 111, 172, 131, 211,
            154, 46, 169, 194, 104, 60, 143, 251, 141, 217,
            81, 18, 219, 120, 59, 17, 32, 16, 24, 38,
            163, 107, 98, 7, 64, 77, 99, 68, 188, 252,
            221, 216, 152, 73, 127, 67, 122, 165, 95, 228,
            118, 189, 72, 215, 222, 62, 239, 43, 174, 119,
            94, 92, 243, 56, 132, 140, 45, 40, 2, 182,
            218, 47, 115, 157, 203, 146, 20, 49, 192, 79,
            142, 117, 33, 179, 213, 249, 176, 196, 156, 70,
            150, 108, 13, 159, 26, 236, 244, 160, 171, 204,
            35, 19, 206, 75, 231, 14, 175, 41, 121, 103,
            87, 177, 29, 199, 223, 86, 209, 126, 255, 85,
            164, 197, 212, 51, 97, 1
        )

        // Encoded string table used by decodeString, and the cache of decoded entries.
        private val encryptedStrings: Array<String?>
        /**
         * Cache parallel to encryptedStrings; a slot stays null until decodeString first fills it.
         */
        private val decodedStrings: Array<String?>

        init {
            // Both arrays have 17 slots and decodeString indexes them directly, so every computed
            // index must fall below 17.
            val strings = arrayOfNulls<String>(17)
            val count = unpack("", 13, 42, strings, 0)
            // The second call starts at the index the first one returned, so its chunks are
            // appended after the first blob's.
            unpack("", 54, 99, strings, count)
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(17)
        }

        // Splits a packed blob into length-prefixed chunks (the first chunk's length is given)
        // and unmasks each chunk into the next slot of out.
        private fun unpack(packed: String, firstLength: Int, mask: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var pos = 0
            var length = firstLength
            while (true) {
                val chars = packed.substring(pos, pos + length).toCharArray()
                var j = 0
                do {
                    // Each character is XORed with mask xor CHUNK_MASKS[j % 7]; for example,
                    // position 8 uses CHUNK_MASKS[1], so the pattern repeats every seven
                    // characters.
                    chars[j] = (chars[j].code xor (mask xor CHUNK_MASKS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                out[index++] = String(chars).intern()
                pos += length
                if (pos >= packed.length) {
                    // Returns the next free slot so that a later call can keep filling the same
                    // array.
                    return index
                }
                // After a chunk, the next character's code gives the length of the following
                // chunk; that character is then skipped.
                length = packed[pos].code
                pos++
            }
        }

        private fun decodeString(key: Int, seed: Int, salt: Int): String {
            // The slot is the low 16 bits of key xor salt xor a fixed constant; seed plays no part
            // in choosing it.
            val index = (key xor salt xor 0xffffda2c.toInt()) and 0xffff
            // After the first decode of a slot, later calls return the cached string without
            // repeating the work.
            decodedStrings[index]?.let { return it }

            val chars = encryptedStrings[index]!!.toCharArray()
            // shift is taken from the first encoded character before the loop overwrites it.
            val shift = SHIFT_TABLE[chars[0].code and 0xff]
            val mixed = seed xor salt
            // Even positions start from the low byte of seed xor salt and odd positions from its
            // second byte; both are lowered by shift and wrapped into 0..255, so a low byte of 10
            // with a shift of 40 gives -30 and then 226.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // The next key rotates the current one right by three within eight bits and
                    // XORs in the decoded character, so each output depends on all earlier
                    // characters of the same parity; for example, a key of 1 rotates to 32 before
                    // the XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                }
                else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Interned and stored so that later lookups of this slot hit the early return above.
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
