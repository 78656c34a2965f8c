/*
 * Sends session connect, disconnect, user-info, command, generic request and one-time-token calls
 * to the URI taken from the client context. Each call builds a request object and passes its path,
 * query, method, body, headers and timeout to the inherited send, together with a matching
 * response handler. Connect and disconnect first send a full form and, on an IOException, resend a
 * reduced form. An HTTP 404 from a full form becomes a ConnectionException. Messages for require
 * checks and logging come from a companion that unpacks masked strings once at class load and
 * decodes each one into a cache on first use.
 */
package com.intellij.cwm.connection

import com.intellij.cwm.connection.client.requests.ConnectRequest
import com.intellij.cwm.connection.ConnectionRequest
import com.intellij.cwm.connection.client.requests.OneTimeTokenRequest
import com.intellij.cwm.connection.client.requests.ReconnectRequest
import com.intellij.cwm.connection.client.requests.SendCommandRequest
import com.intellij.cwm.connection.client.requests.SendRequest
import com.intellij.cwm.connection.client.requests.SimpleConnectRequest
import com.intellij.cwm.connection.client.requests.SimpleDisconnectRequest
import com.intellij.cwm.connection.client.requests.UserInfoRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.protocol.ClientFactory
import com.jetbrains.codeWithMe.protocol.ClientMoniker
import com.jetbrains.codeWithMe.protocol.ClientRequest
import com.jetbrains.codeWithMe.protocol.ClientResponse
import com.jetbrains.codeWithMe.protocol.CommandRequest
import com.jetbrains.codeWithMe.protocol.CommandResponse
import com.jetbrains.codeWithMe.protocol.ConnectionInfo
import com.jetbrains.codeWithMe.protocol.OneTimeTokenResponse
import com.jetbrains.codeWithMe.protocol.ReconnectInfo
import com.jetbrains.codeWithMe.protocol.SimpleConnectionInfo
import com.jetbrains.codeWithMe.protocol.SimpleDisconnectInfo
import com.jetbrains.codeWithMe.protocol.Transport
import com.jetbrains.codeWithMe.protocol.UserInfo
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * The class keeps no state besides the context, and each request re-reads context.url() through
 * getUri.
 */
internal class ConnectionClient(private val context: ClientContext) : AbstractConnector(context), ConnectionListener
{
    // This throws URISyntaxException when context.url() is not a valid URI. In connect and
    // disconnect the call sits inside the try, so the Throwable branch logs that exception instead
    // of letting it escape.
    @Throws(URISyntaxException::class)
    override fun getUri(): URI = URI(context.url())

    override fun connect(
      transport: Transport,
      connectionClientId: String,
      connectedClientMoniker: String?,
      connectedUserSubject: String?
    ) {
        // toInt keeps only the low 32 bits of the literal. decryptString mixes this key with the
        // id and seed arguments, so the three must stay paired.
        val stringKey = 94739927878648L.toInt()
        // require throws IllegalArgumentException when the context is not a SessionContext, and
        // only then runs the message lambda. The check also smart-casts context, so clientId and
        // verboseUserInfo can be called below.
        require(context is SessionContext) {
            decryptString(-1539286080 - -(-32229 and 0xFFFF), -1539286080 - -32528, stringKey)
        }

        try {
            // Null moniker or subject strings stay null rather than being wrapped in
            // ClientMoniker.
            val connectRequest = ConnectRequest(
              uri = getUri(),
              connectRequest = ConnectionInfo(
                clientId = context.clientId(),
                verboseUserInfo = context.verboseUserInfo(),
                transport = transport,
                connectionClientId = connectionClientId,
                clientMoniker = connectedClientMoniker?.let { ClientMoniker(it) },
                userSubject = connectedUserSubject?.let { ClientMoniker(it) }
              )
            )
            try {
                // The value from .first is discarded, so connect relies only on send returning
                // without an exception.
                send(
                  path = connectRequest.path().value,
                  query = connectRequest.query(),
                  method = connectRequest.method(),
                  body = connectRequest.body(),
                  headers = connectRequest.headers(),
                  handler = ConnectResponseHandler(ClientFactory.create()),
                  responseClass = ConnectionResponse::class,
                  tmo = connectRequest.timeoutMs()
                ).first
            }
            catch (ex: ErrorHttpResponseException) {
                // Only 404 is turned into ConnectionException, keeping the presentable message and
                // the original exception as cause. Every other status code is rethrown unchanged.
                when (ex.responseCode) {
                    404 -> {
                        throw ConnectionException(ex.presentableMessage, ex)
                    }
                    else -> throw ex
                }
            }
        }
        catch (ex: IOException) {
            // The fallback send below runs inside this catch, so an exception it throws is not
            // caught by the Throwable branch and leaves connect.
            LOG.info(decryptString(-1539286080 - -(-32228 and 0xFFFF), -1539286080 - -22640, stringKey), ex)
            // On an I/O failure the simpler request form is sent instead
            val fallbackRequest = SimpleConnectRequest(getUri(), SimpleConnectionInfo(transport, connectionClientId))
            // The reduced form carries only the transport and the connection client id, with no
            // client id, user info, moniker or subject.
            send(
              path = fallbackRequest.path().value,
              query = fallbackRequest.query(),
              method = fallbackRequest.method(),
              body = fallbackRequest.body(),
              headers = fallbackRequest.headers(),
              handler = SimpleConnectResponseHandler(ClientFactory.create()),
              responseClass = ConnectionResponse::class,
              tmo = fallbackRequest.timeoutMs()
            )
        }
        catch (ex: Throwable) {
            // Any other failure is logged as a warning and swallowed, so connect then returns
            // normally. This includes the 404 ConnectionException, unless that type is itself an
            // IOException.
            LOG.warn(decryptString(-1539286080 - -(-32227 and 0xFFFF), -1539286080 - -(-26783 and 0xFFFF), stringKey), ex)
        }
    }

    // This follows connect step for step but reports a finished connection: the duration and the
    // reason are sent in both the full ReconnectRequest and the reduced fallback.
    override fun disconnect(
      transport: Transport,
      connectionTimeMs: Long,
      disconnectReason: String,
      connectionClientId: String,
      disconnectedClientMoniker: String?,
      disconnectedUserSubject: String?
    ) {
        // This key differs from connect's key, so the id and seed values in this method decode
        // correctly only with it.
        val stringKey = 105234266727428L.toInt()
        require(context is SessionContext) {
            decryptString(1021952790 - 4329, 1021952790 + 282, stringKey)
        }

        try {
            val disconnectRequest = ReconnectRequest(
              uri = getUri(),
              reconnectRequest = ReconnectInfo(
                clientId =  context.clientId(),
                userInfo =  context.verboseUserInfo(),
                transport = transport,
                connectionTime = connectionTimeMs,
                disconnectReason = disconnectReason,
                connectionClientId = connectionClientId,
                clientMoniker = disconnectedClientMoniker?.let { ClientMoniker(it) },
                userSubject = disconnectedUserSubject?.let { ClientMoniker(it) }
              )
            )
            try {
                send(
                  path = disconnectRequest.path().value,
                  query = disconnectRequest.query(),
                  method = disconnectRequest.method(),
                  body = disconnectRequest.body(),
                  headers = disconnectRequest.headers(),
                  handler = ReconnectResponseHandler(ClientFactory.create()),
                  responseClass = ConnectionResponse::class,
                  tmo = disconnectRequest.timeoutMs()
                ).first
            }
            catch (ex: ErrorHttpResponseException) {
                when (ex.responseCode) {
                    404 -> {
                        throw ConnectionException(ex.presentableMessage, ex)
                    }
                    else -> throw ex
                }
            }
        }
        catch (ex: IOException) {
            // As in connect, an exception from the fallback send escapes past the Throwable
            // branch.
            LOG.info(decryptString(1021952790 - 4328, 1021952790 - 11656, stringKey), ex)
            // On an I/O failure the simpler request form is sent instead
            val fallbackRequest = SimpleDisconnectRequest(
              getUri(),
              SimpleDisconnectInfo(transport, connectionTimeMs, disconnectReason, connectionClientId)
            )
            // The reduced form keeps the time, reason, transport and connection client id but
            // drops all identity fields.
            send(
              path = fallbackRequest.path().value,
              query = fallbackRequest.query(),
              method = fallbackRequest.method(),
              body = fallbackRequest.body(),
              headers = fallbackRequest.headers(),
              handler = SimpleDisconnectResponseHandler(ClientFactory.create()),
              responseClass = ConnectionResponse::class,
              tmo = fallbackRequest.timeoutMs()
            )
        }
        catch (ex: Throwable) {
            // Remaining failures, including the 404 mapping, are logged and swallowed.
            LOG.warn(decryptString(1021952790 - 4327, -1021952790 - -4416, stringKey), ex)
        }
    }

    // There is no context check and no fallback here. Failures other than the 404 mapping reach
    // the caller, and the result is the first component of what send returns.
    override fun sendCommand(request: CommandRequest): CommandResponse {
        val commandRequest = SendCommandRequest(
          uri = getUri(),
          request = request
        )
        return try {
            send(
              path = commandRequest.path().value,
              query = commandRequest.query(),
              method = commandRequest.method(),
              body = commandRequest.body(),
              headers = commandRequest.headers(),
              handler = CommandResponseHandler(ClientFactory.create()),
              responseClass = CommandResponse::class,
              tmo = commandRequest.timeoutMs()
            ).first
        }
        catch (ex: ErrorHttpResponseException) {
            when (ex.responseCode) {
                404 -> {
                    throw ConnectionException(ex.presentableMessage, ex)
                }
                else -> throw ex
            }
        }
    }

    // This uses the same pattern as sendCommand for a generic ClientRequest and returns a
    // ClientResponse.
    override fun sendRequest(request: ClientRequest): ClientResponse {
        val sendRequest = SendRequest(
          uri = getUri(),
          request = request
        )
        return try {
            send(
              path = sendRequest.path().value,
              query = sendRequest.query(),
              method = sendRequest.method(),
              body = sendRequest.body(),
              headers = sendRequest.headers(),
              handler = SendResponseHandler(ClientFactory.create()),
              responseClass = ClientResponse::class,
              tmo = sendRequest.timeoutMs()
            ).first
        }
        catch (ex: ErrorHttpResponseException) {
            when (ex.responseCode) {
                404 -> {
                    throw ConnectionException(ex.presentableMessage, ex)
                }
                else -> throw ex
            }
        }
    }

    // A SessionContext is required as in connect, but there is no IOException fallback and no
    // catch-all, so I/O errors reach the caller.
    override fun sendUserInfo() {
        val stringKey = 107640529882082L.toInt()
        require(context is SessionContext) {
            decryptString(-59505780 - 26049, -59505780 - 6070, stringKey)
        }
        val userInfoRequest = UserInfoRequest(
          uri = getUri(),
          userInfo = UserInfo(
            clientId = context.clientId(),
            verboseUserInfo = context.verboseUserInfo()
          )
        )
        try {
            send(
              path = userInfoRequest.path().value,
              query = userInfoRequest.query(),
              method = userInfoRequest.method(),
              body = userInfoRequest.body(),
              headers = userInfoRequest.headers(),
              handler = UserInfoResponseHandler(ClientFactory.create()),
              responseClass = ConnectionResponse::class,
              tmo = userInfoRequest.timeoutMs()
            ).first
        }
        catch (ex: ErrorHttpResponseException) {
            when (ex.responseCode) {
                404 -> {
                    throw ConnectionException(ex.presentableMessage, ex)
                }
                else -> throw ex
            }
        }
    }

    // Here the guard needs ReconnectRequestSource rather than SessionContext, and nothing from the
    // context is used after it. Because there is no 404 translation, an ErrorHttpResponseException
    // of any code propagates.
    override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse {
        val stringKey = 51795206962448L.toInt()
        require(context is ReconnectRequestSource) {
            decryptString(2098692840 - (-26711 and 0xFFFF), 2098692840 - (-17434 and 0xFFFF), stringKey)
        }
        val connectRequest = OneTimeTokenRequest(
          uri = getUri(),
          oneTimeToken = oneTimeToken
        )
        return send(
          path = connectRequest.path().value,
          query = connectRequest.query(),
          method = connectRequest.method(),
          body = connectRequest.body(),
          headers = connectRequest.headers(),
          handler = OneTimeTokenResponseHandler(ClientFactory.create()),
          responseClass = OneTimeTokenResponse::class,
          tmo = connectRequest.timeoutMs()
        ).first
    }


    // inline with a reified TResp is what allows TResp::class and TypedResponseHandler<TResp>
    // inside a generic method. Each call site is expanded with its concrete type.
    private inline fun <reified TResp> sendTypedRequest(request: ConnectionRequest): TResp
    {
        return try {
            send(
              path = request.path().value,
              query = request.query(),
              method = request.method(),
              body = request.body(),
              headers = request.headers(),
              handler = TypedResponseHandler<TResp>(ClientFactory.create()),
              responseClass = TResp::class,
              tmo = request.timeoutMs()
            ).first
        }
        catch (ex: ErrorHttpResponseException) {
            when (ex.responseCode) {
                404 -> {
                    throw ConnectionException(ex.presentableMessage, ex)
                }
                else -> throw ex
            }
        }
    }

    private companion object {
        /**
         * These seven values are applied cyclically by character position in unpackSegments. This
         * array must be declared above encryptedStrings, because companion properties initialize
         * in order and unpacking reads it.
         */
        private val SEGMENT_MASK = intArrayOf(76, 104, 126, 100, 86, 27, 25)

        /**
         * The table has 256 entries, so any character low byte masked to 0..255 is a valid index.
         */
        private val SUBSTITUTION = intArrayOf(
          47, 74, 132, 6, 212, 176, 11, 108, 43, 164,
          95, 165, 100, 158, 252, 75, 56, 247, 120, 44,
          38, 23, 102, 29, 201, 197, 183, 255, 219, 235,
          92, 103, 200, 68, 230, 178, 83, 90, 121, 179,
          207, 146, 248, 78, 31, 177, 249, 240, 124, 82,
          111, 127, 193, 159, 4, 25, 139, 110, 80, 30,
          173, 18, 101, 22, 119, 155, 223, 123, 48, 73,
          69, 217, 172, 154, 58, 156, 62, 109, 131, 210,
          94, 188, 13, 14, 76, 24, 54, 203, 196, 175,
          125, 37, 104, 115, 99, 227, 224, 85, 204, 189,
          140, 36, 46, 55, 8, 234, 166, 208, 226, 236,
          233, 64, 162, 65, 244, 190, 225, 180, 246, 89,
          26, 41, 229, 129, 32, 91, 112, 220, 39, 1,
          79, 160, 116, 106, 137, 67, 60, 144, 163, 206,
          141, 215, 59, 143, 195, 70, 185, 138, 211, 122,
          192, 51, 202, 87, 27, 181, 98, 250, 71, 66,
          149, 81, 135, 253, 167, 63, 52, 187, 3, 105,
          130, 228, 161, 168, 171, 7, 20, 97, 151, 17,
          152, 61, 113, 191, 2, 243, 254, 49, 205, 88,
          118, 157, 86, 40, 9, 218, 16, 45, 199, 142,
          42, 28, 182, 77, 170, 107, 194, 53, 222, 237,
          214, 50, 10, 114, 15, 241, 231, 213, 153, 150,
          34, 216, 245, 93, 5, 198, 84, 145, 96, 128,
          184, 133, 209, 221, 72, 232, 33, 251, 186, 117,
          126, 147, 148, 0, 19, 21, 134, 35, 238, 57,
          136, 239, 169, 174, 12, 242
        )

        /**
         * This is filled once when the companion initializes, and every decryptString call reads
         * from it.
         */
        private val encryptedStrings: Array<String?> = unpackEncryptedStrings()

        /**
         * This cache runs parallel to encryptedStrings and has the same size of 17. A slot stays
         * null until its string is first decoded, after which that interned instance is returned.
         */
        private val decryptedStrings = arrayOfNulls<String>(17)

        private fun unpackEncryptedStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(17)
            // The second call starts at the count the first one returns, so both blobs fill
            // consecutive slots of one array.
            var count = unpackSegments("", 13, 22, strings, 0)
            count = unpackSegments("", 54, 35, strings, count)
            return strings
        }

        // Splits a blob into length-prefixed segments, each masked with the given key
        private fun unpackSegments(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                val chars = blob.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // Each character is XORed with key XOR SEGMENT_MASK[i % 7]. With key 22, the
                    // first character uses 22 xor 76 = 90, and the eighth reuses 90 because 7 % 7
                    // is 0.
                    chars[i] = (chars[i].code xor (key xor SEGMENT_MASK[i % 7])).toChar()
                }
                // The call increments index after storing, so the returned value is always the
                // next free slot.
                target[index++] = String(chars).intern()
                position += length
                // Unpacking stops once the consumed length reaches the end of the blob.
                if (position >= blob.length) return index
                // The character after a segment is not data but the length of the next segment,
                // which is why position then steps past it.
                length = blob[position].code
                position++
            }
        }

        // Resolves an encoded string constant, caching the result
        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // The slot is id XOR key XOR a fixed constant, cut to 16 bits. Each id/key pair must
            // land in 0..16, or the array access throws.
            val index = (id xor key xor 0xffff9620.toInt()) and 0xffff
            // A cached slot is returned at once, so in a single thread the decode below runs at
            // most once per index.
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index]!!.toCharArray()
            // The low byte of the first encoded character picks a shift from SUBSTITUTION.
            val shift = SUBSTITUTION[chars[0].code and 0xff]
            val mixed = seed xor key
            // The starting keys come from the low and second bytes of seed XOR key, each lowered
            // by shift modulo 256. For example, a low byte of 10 with shift 20 gives -10, which
            // then becomes 246.
            var even = (mixed and 0xff) - shift
            if (even < 0) {
                even += 256
            }
            var odd = ((mixed and 0xffff) ushr 8) - shift
            if (odd < 0) {
                odd += 256
            }
            // Even positions use one running key and odd positions the other, so neighbouring
            // characters never share a key stream.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor even).toChar()
                    // The key is rotated right by 3 within 8 bits, then XORed with the decoded
                    // character and masked back to a byte. Each output therefore depends on all
                    // earlier characters of the same parity; for example, a key of 1 rotates to
                    // 32.
                    even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Interning lets every later lookup and equal string share one instance, which the
            // cache then holds.
            val result = String(chars).intern()
            decryptedStrings[index] = result
            return result
        }
    }
}
