/*
 * Client for a remote session endpoint: it connects, disconnects, refreshes, relays client
 * messages and resource queries, and exchanges one-time tokens over HTTP. Each call builds a
 * request object from the parsed endpoint URI and protocol metadata, then sends it through the
 * inherited HttpClientBase request call with a JSON decoder from ProtocolJson. Connect and
 * disconnect retry with a reduced fallback request after an IOException, and they log other
 * failures instead of throwing. A private wrapper turns 404 answers into
 * EndpointNotFoundException, but only when HttpClientBase.activeRequests() returns null. The
 * companion holds an encoded string table that is decoded lazily for log and precondition
 * messages.
 */
package com.intellij.cwm.remote.client

import com.intellij.cwm.remote.client.requests.ConnectRequest
import com.intellij.cwm.remote.client.requests.DisconnectRequest
import com.intellij.cwm.remote.client.requests.FallbackConnectRequest
import com.intellij.cwm.remote.client.requests.FallbackDisconnectRequest
import com.intellij.cwm.remote.client.requests.OneTimeTokenRequest
import com.intellij.cwm.remote.client.requests.RefreshSessionRequest
import com.intellij.cwm.remote.client.requests.RemoteRequest
import com.intellij.cwm.remote.client.requests.ResourceRequest
import com.intellij.cwm.remote.client.requests.SendMessageRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.protocol.ClientMessage
import com.jetbrains.codeWithMe.protocol.ClientMessageResponse
import com.jetbrains.codeWithMe.protocol.ConnectMeta
import com.jetbrains.codeWithMe.protocol.ConnectionTransport
import com.jetbrains.codeWithMe.protocol.DisconnectMeta
import com.jetbrains.codeWithMe.protocol.FallbackConnectMeta
import com.jetbrains.codeWithMe.protocol.FallbackDisconnectMeta
import com.jetbrains.codeWithMe.protocol.Identity
import com.jetbrains.codeWithMe.protocol.ProtocolJson
import com.jetbrains.codeWithMe.protocol.ResourceQuery
import com.jetbrains.codeWithMe.protocol.ResourceReply
import com.jetbrains.codeWithMe.protocol.SessionRefreshMeta
import com.jetbrains.codeWithMe.protocol.TokenExchangeResult

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

import kotlinx.serialization.decodeFromString

/**
 * The endpoint is cast to EndpointDescriptor for the base class, so construction fails with
 * ClassCastException if it is not one. The subtype checks in the methods below test it against
 * SessionEndpoint or OneTimeTokenEndpoint.
 */
internal class RemoteSessionClient(private val endpoint: RemoteEndpoint) : HttpClientBase(endpoint as EndpointDescriptor), RemoteSessionApi {

    /**
     * Nothing is cached, so each read parses endpoint.address again and can throw
     * URISyntaxException each time.
     */
    @get:Throws(URISyntaxException::class)
    override val uri: URI
        get() = URI(endpoint.address)

    /**
     * Uses the primary ConnectRequest first and falls back to FallbackConnectRequest only on
     * IOException. Apart from that fallback path and the precondition, failures are logged and not
     * thrown.
     */
    override fun connect(transport: ConnectionTransport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
        // Only the null check on this value matters here: a non-null result drops the client
        // moniker from the metadata.
        val ownSession = HttpClientBase.activeRequests()
        // This check is outside the try, so a wrong endpoint type throws IllegalArgumentException
        // to the caller and is not logged.
        require(endpoint is SessionEndpoint) { decryptString(1450601656, -1450587913, 125401610727495L.toInt()) }

        try {
            val uri = this.uri
            val sessionConnectionId = (endpoint as SessionEndpoint).sessionConnectionId
            val token = (endpoint as SessionEndpoint).token
            // The moniker is sent only when both ownSession is null and a moniker was given. The
            // user subject below depends only on its own argument.
            var connectedClientMoniker_ = if (ownSession != null || connectedClientMoniker == null)
                null
            else
                Identity(connectedClientMoniker)
            var connectedUserSubject_ = if (connectedUserSubject == null)
                null
            else
                Identity(connectedUserSubject)

            val meta = ConnectMeta(
                sessionConnectionId,
                token,
                transport,
                connectionClientId,
                connectedClientMoniker_,
                connectedUserSubject_
            )
            val request = ConnectRequest(uri, meta)
            // The result is discarded; only the absence of an exception counts as success.
            invokeRequest<EmptyResponse>(request)
        } catch (ex: IOException) {
            // Inside this catch, uri refers to the property again, because the local from the try
            // block is out of scope, so the address is parsed once more.
            val request: RemoteRequest
            LOG.info(decryptString(1450601663, -1450602531, 125401610727495L.toInt()), ex)

            // The fallback metadata carries only the transport and client id. It has no session
            // id, token or identities.
            request = FallbackConnectRequest(uri, FallbackConnectMeta(transport, connectionClientId))
            val json = ProtocolJson.get()
            // This calls the base request directly, so a 404 here is not turned into
            // EndpointNotFoundException. An exception thrown inside this catch block also escapes
            // the method, because the sibling Throwable clause does not cover it.
            invokeRequest(
                request.route.url,
                request.path,
                request.method,
                request.body,
                request.headers,
                { json.decodeFromString<EmptyResponse>(it) },
                EmptyResponse::class,
                request.options
            )
        } catch (ex: Throwable) {
            // Catches everything else raised in the try block, including URISyntaxException from
            // parsing the address, and swallows it after a warning.
            LOG.warn(decryptString(1450601662, 1450601613, 125401610727495L.toInt()), ex)
        }
    }

    /**
     * Follows the same steps as connect: check, primary DisconnectRequest, fallback on
     * IOException, and a logged warning for other failures. It also adds the connection time and
     * the disconnect reason to both metadata forms.
     */
    override fun disconnect(
        transport: ConnectionTransport,
        connectionTimeMs: Long,
        disconnectReason: String,
        connectionClientId: String,
        disconnectedClientMoniker: String?,
        disconnectedUserSubject: String?
    ) {
        // As in connect, a non-null result suppresses the disconnected client moniker.
        val ownSession = HttpClientBase.activeRequests()
        // This check is outside the try, so IllegalArgumentException reaches the caller.
        require(endpoint is SessionEndpoint) { decryptString(825171834, 825185256, 28601012405135L.toInt()) }

        try {
            val uri = this.uri
            val sessionConnectionId = (endpoint as SessionEndpoint).sessionConnectionId
            val token = (endpoint as SessionEndpoint).token
            var disconnectedClientMoniker_ = if (ownSession != null || disconnectedClientMoniker == null)
                null
            else
                Identity(disconnectedClientMoniker)
            var disconnectedUserSubject_ = if (disconnectedUserSubject == null)
                null
            else
                Identity(disconnectedUserSubject)

            val meta = DisconnectMeta(
                sessionConnectionId,
                token,
                transport,
                connectionTimeMs,
                disconnectReason,
                connectionClientId,
                disconnectedClientMoniker_,
                disconnectedUserSubject_
            )
            val request = DisconnectRequest(uri, meta)
            invokeRequest<EmptyResponse>(request)
        } catch (ex: IOException) {
            val request: RemoteRequest
            LOG.info(decryptString(825171833, 825174106, 28601012405135L.toInt()), ex)

            // The fallback keeps the timing, the reason and the client id, but drops the session
            // id, the token and the identities.
            request = FallbackDisconnectRequest(
                uri,
                FallbackDisconnectMeta(transport, connectionTimeMs, disconnectReason, connectionClientId)
            )
            val json = ProtocolJson.get()
            // Errors from this fallback call propagate to the caller, and a 404 keeps its original
            // exception type.
            invokeRequest(
                request.route.url,
                request.path,
                request.method,
                request.body,
                request.headers,
                { json.decodeFromString<EmptyResponse>(it) },
                EmptyResponse::class,
                request.options
            )
        } catch (ex: Throwable) {
            // Catches everything else raised in the try block, including a bad address, and
            // swallows it after the warning.
            LOG.warn(decryptString(825171832, -825176600, 28601012405135L.toInt()), ex)
        }
    }

    /**
     * No endpoint type check is made here. Errors propagate, with a 404 mapped by the private
     * wrapper.
     */
    override fun sendRequest(request: ClientMessage): ClientMessageResponse {
        val messageRequest = SendMessageRequest(uri, request)
        return invokeRequest(messageRequest)
    }

    /**
     * Same flow as sendRequest, but the reply is decoded as ResourceReply.
     */
    override fun sendResourceRequest(request: ResourceQuery): ResourceReply {
        val resourceRequest = ResourceRequest(uri, request)
        return invokeRequest(resourceRequest)
    }

    /**
     * Unlike connect and disconnect, there is no catch here, so every failure reaches the caller.
     */
    override fun refreshSession() {
        require(endpoint is SessionEndpoint) { decryptString(-829506282, -829492860, 201033966051L.toInt()) }

        val meta = SessionRefreshMeta((endpoint as SessionEndpoint).sessionConnectionId, (endpoint as SessionEndpoint).token)

        val refreshRequest = RefreshSessionRequest(uri, meta)
        invokeRequest<EmptyResponse>(refreshRequest)
    }

    /**
     * Allowed only when activeRequests() is null and the endpoint takes one-time tokens. Otherwise
     * require throws IllegalArgumentException.
     */
    override fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResult {
        val ownSession = HttpClientBase.activeRequests()
        require(ownSession == null && endpoint is OneTimeTokenEndpoint) { decryptString(-501492128, 501511175, 92938295806611L.toInt()) }

        val tokenRequest = OneTimeTokenRequest(uri, oneTimeToken)
        val json = ProtocolJson.get()
        // This bypasses the private wrapper, so a 404 stays an ErrorHttpResponseException, and
        // only the first element of the base result is returned.
        return invokeRequest(
            tokenRequest.route.url,
            tokenRequest.path,
            tokenRequest.method,
            tokenRequest.body,
            tokenRequest.headers,
            { json.decodeFromString<TokenExchangeResult>(it) },
            TokenExchangeResult::class,
            tokenRequest.options
        ).first
    }

    // A 404 answer is reported as EndpointNotFoundException, any other HTTP error is rethrown as is.
    private inline fun <reified TResp : Any> invokeRequest(request: RemoteRequest): TResp {
        // Read before the call, so the 404 mapping depends on the state at the moment the request
        // starts.
        val ownSession = HttpClientBase.activeRequests()
        return try {
            val json = ProtocolJson.get()
            // The reified type supplies both the decoder lambda and the class token, and the
            // caller gets the first element of the base result.
            invokeRequest(
                request.route.url,
                request.path,
                request.method,
                request.body,
                request.headers,
                { json.decodeFromString<TResp>(it) },
                TResp::class,
                request.options
            ).first
        } catch (ex: ErrorHttpResponseException) {
            if (ownSession == null && ex.responseCode == 404) throw EndpointNotFoundException(ex.presentableMessage, ex)
            throw ex
        }
    }

    companion object {
        /**
         * Holds 256 entries, one for each possible low byte of an entry's first character, and
         * decryptString reads it by that byte.
         */
        private val KEY_OFFSETS = intArrayOf(
            205, 74, 148, 110, 55, 127, 75, 96, 62, 70, 236, 100, 56, 90, 31, 177,
            198, 191, 44, 190, 92, 173, 237, 254, 139, 66, 204, 27, 183, 178, 135, 159,
            45, 15, 141, 149, 104, 179, 160, 211, 124, 123, 130, 195, 38, 34, 67, 53,
            71, 247, 166, 136, 101, 29, 144, 224, 36, 208, 222, 171, 140, 226, 7, 154,
            220, 57, 6, 102, 20, 111, 221, 12, 89, 13, 215, 58, 91, 223, 194, 26,
            232, 84, 76, 145, 203, 19, 86, 46, 238, 241, 250, 147, 39, 209, 153, 246,
            105, 78, 51, 133, 189, 119, 125, 14, 16, 185, 137, 170, 85, 1, 229, 161,
            114, 21, 37, 188, 11, 108, 186, 168, 106, 103, 93, 128, 131, 95, 24, 158,
            219, 239, 174, 126, 88, 162, 231, 165, 129, 77, 225, 18, 49, 42, 163, 200,
            218, 40, 249, 164, 35, 54, 81, 206, 99, 63, 207, 117, 64, 176, 83, 187,
            193, 142, 192, 214, 94, 201, 156, 184, 5, 216, 4, 87, 134, 32, 155, 17,
            41, 113, 251, 151, 167, 240, 227, 52, 8, 61, 157, 2, 60, 150, 146, 22,
            175, 79, 97, 248, 234, 197, 50, 48, 0, 118, 255, 230, 182, 122, 9, 10,
            132, 82, 3, 199, 30, 98, 235, 68, 28, 43, 172, 138, 33, 47, 212, 72,
            59, 202, 152, 115, 80, 120, 228, 107, 196, 143, 181, 109, 121, 169, 213, 252,
            245, 253, 65, 233, 242, 73, 180, 244, 243, 69, 112, 210, 217, 23, 116, 25
        )

        /**
         * Filled by init with 17 slots and read by decryptString.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Starts with every slot null. decryptString fills a slot on first use and returns the
         * cached string after that.
         */
        private val decryptedStrings: Array<String?>

        // Unpacks the length-prefixed segments of two encoded blocks into the string table.
        init {
            // The table size must match decryptedStrings, because both are indexed by the same
            // slot.
            val decoded = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var dataLength = "".length
            // The length of the first segment comes from the code of a character literal. Later
            // lengths are read from the data itself.
            var segmentLength = '\r'.code
            // Starts at -1 so that the increment at the top of the loop lands on index 0. After
            // the first segment, the increment also steps over the length character just read.
            var position = -1
            var seed = 119
            var lastBlock = false
            // The loop runs over the first block, then switches once to the second block with a
            // new length and seed. After the second block it stops.
            while (true) {
                position++
                val chars = data.substring(position, position + segmentLength).toCharArray()
                var index = 0
                do {
                    // The mask cycles with period 7 over the segment's character positions and is
                    // combined with the block's seed.
                    val mask = when (index % 7) {
                        0 -> 48
                        1 -> 68
                        2 -> 64
                        3 -> 83
                        4 -> 98
                        5 -> 34
                        else -> 93
                    }
                    // Each character is XORed with seed xor mask, so a different seed per block
                    // yields different outputs for the same input.
                    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
                    index++
                } while (index < chars.size)
                // Interning makes equal decoded strings share one instance.
                decoded[count++] = String(chars).intern()
                position += segmentLength
                // While data remains, the character at position holds the next segment's length.
                // The continue then reuses the same block's seed.
                if (position < dataLength) {
                    // the next segment's length precedes it
                    segmentLength = data[position].code
                    continue
                }
                // The second pass sets lastBlock, so reaching the end of a block a second time
                // exits the loop.
                if (lastBlock) break
                data = ""
                dataLength = "".length
                segmentLength = '6'.code
                position = -1
                seed = 57
                lastBlock = true
            }
            encryptedStrings = decoded
            decryptedStrings = arrayOfNulls(17)
        }

        // Decodes a table entry once and caches it; even and odd characters use separate rolling keys.
        private fun decryptString(index: Int, key: Int, seed: Int): String {
            // The slot comes only from index and seed; key does not affect which entry is chosen.
            // The result must fall within 0..16, or the array access throws.
            val slot = (index xor seed xor 0x5cfc) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // Uses the low byte of the stored first character as an index into KEY_OFFSETS, so
                // the offset depends on the entry itself.
                val offset = KEY_OFFSETS[chars[0].code and 0xff]
                val mixed = key xor seed
                // Uses the low byte of key xor seed minus the offset, wrapped back into 0..255.
                // For example, 10 minus 200 gives -190, and adding 256 gives 66.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Uses the second byte of key xor seed, with the same subtraction and wrap as the
                // even key.
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions each keep their own key. Each key advances only on its
                // own positions.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 and XORs it with the character just
                        // decoded. Each later even character therefore depends on the decoded text
                        // before it.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Caching means each slot is decoded only once. Later calls with different key
                // arguments still return the first result.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
