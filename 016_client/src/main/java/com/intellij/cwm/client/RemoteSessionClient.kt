/*
 * Sends session lifecycle calls and messages for a remote development connection over HTTP. Each
 * call builds a request wrapper from the connection's URL and passes it through one shared send
 * helper. connect and disconnect need a ProxyConnection for its session and host ids. When the
 * first attempt throws an IOException they retry once with a smaller payload, and they log other
 * failures instead of rethrowing them. sendRequest, sendQuery and refresh report a 404 as
 * EndpointNotFoundException, while exchangeToken needs a TokenExchangeConnection. Log and error
 * texts come from a cached decoder backed by tables that are filled when the class is initialised.
 */
package com.intellij.cwm.client

import com.intellij.cwm.client.requests.ConnectFallbackRequest
import com.intellij.cwm.client.requests.ConnectRequest
import com.intellij.cwm.client.requests.DisconnectFallbackRequest
import com.intellij.cwm.client.requests.DisconnectRequest
import com.intellij.cwm.client.requests.ExchangeTokenRequest
import com.intellij.cwm.client.requests.RefreshRequest
import com.intellij.cwm.client.requests.RequestWrapper
import com.intellij.cwm.client.requests.SendQueryWrapper
import com.intellij.cwm.client.requests.SendRequestWrapper
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.protocol.BasicConnectPayload
import com.jetbrains.codeWithMe.protocol.BasicDisconnectPayload
import com.jetbrains.codeWithMe.protocol.ClientIdentity
import com.jetbrains.codeWithMe.protocol.ConnectPayload
import com.jetbrains.codeWithMe.protocol.DisconnectPayload
import com.jetbrains.codeWithMe.protocol.QueryRequest
import com.jetbrains.codeWithMe.protocol.QueryResponse
import com.jetbrains.codeWithMe.protocol.RefreshPayload
import com.jetbrains.codeWithMe.protocol.Serialization
import com.jetbrains.codeWithMe.protocol.SessionRequest
import com.jetbrains.codeWithMe.protocol.SessionResponse
import com.jetbrains.codeWithMe.protocol.TokenExchangeResponse
import com.jetbrains.codeWithMe.protocol.Transport
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

class RemoteSessionClient(private val connection: ClientConnection) : ConnectionBase(connection), RemoteService {
  /**
   * The URI is parsed again from connection.url() on every call, because nothing is cached here.
   */
  @Throws(URISyntaxException::class)
  override fun getUri(): URI = URI(connection.url())

  override fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // The cast is checked before the try block, so a connection of another kind fails with
    // IllegalArgumentException from requireNotNull instead of being logged and swallowed.
    val proxyConnection = connection as? ProxyConnection
    requireNotNull(proxyConnection) { decodeString(185011878, 185017872, 185024239) }
    try {
      val url = getUri()
      // Both identities are optional: a null argument leaves the matching payload field null.
      val clientMoniker = connectedClientMoniker?.let { moniker -> ClientIdentity(moniker) }
      val userSubject = connectedUserSubject?.let { it ->  ClientIdentity(it) }
      val request = ConnectPayload(proxyConnection.sessionId(), proxyConnection.hostId(), transport, connectionClientId, clientMoniker, userSubject)
      // The reply is decoded as EmptyResponse and discarded. Only the exception path matters to
      // the caller.
      executeRequest<EmptyResponse>(ConnectRequest(url, request))

    }
    catch (e: IOException) {
      // An IOException from the full request leads to one attempt with the basic payload. If that
      // attempt fails too, its exception leaves connect, because the later catch clause covers
      // only the try block.
      ConnectionBase.logger().info(decodeString(185011873, 185022068, 185024239), e)
      // Fall back to the basic connect payload that carries only the transport and the client id
      invokeRequest<EmptyResponse>(ConnectFallbackRequest(getUri(), BasicConnectPayload(transport, connectionClientId)))
    }
    catch (e: Throwable) {
      // Any other failure of the first attempt is logged as a warning and not rethrown. This
      // includes URISyntaxException from getUri, which is not an IOException.
      ConnectionBase.logger().warn(decodeString(185011872, -185018539, 185024239), e)
    }
  }

  override fun disconnect(
    transport: Transport, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String,
    disconnectedClientMoniker: String?, disconnectedUserSubject: String?,
  ) {
    val proxyConnection = connection as? ProxyConnection
    // As in connect, only a ProxyConnection is accepted, and the check runs outside the try block.
    requireNotNull(proxyConnection) { decodeString(-56594855, 56617888, -56599014) }
    try {
      val url = getUri()
      val clientMoniker = disconnectedClientMoniker?.let { it -> ClientIdentity(it) }
      val userSubject = disconnectedUserSubject?.let { it -> ClientIdentity(it) }
      // Unlike the basic payload used on fallback, the full payload adds the session and host ids
      // and the optional identities. Both payloads carry connectionTimeMs and disconnectReason.
      val request = DisconnectPayload(proxyConnection.sessionId(), proxyConnection.hostId(), transport, connectionTimeMs, disconnectReason, connectionClientId, clientMoniker, userSubject)
      executeRequest<EmptyResponse>(DisconnectRequest(url, request))
    }
    catch (e: IOException) {
      // Same retry rule as connect: one basic attempt, whose own failure propagates to the caller.
      ConnectionBase.logger().info(decodeString(-56594854, -56590550, -56599014), e)
      // Fall back to the basic disconnect payload without moniker and subject
      invokeRequest<EmptyResponse>(DisconnectFallbackRequest(getUri(), BasicDisconnectPayload(transport, connectionTimeMs, disconnectReason, connectionClientId)))
    }
    catch (e: Throwable) {
      ConnectionBase.logger().warn(decodeString(-56594853, 56622493, -56599014), e)
    }
  }

  override fun sendRequest(request: SessionRequest): SessionResponse {
    val url = getUri()
    // There is no catch or fallback here, so every error reaches the caller, with a 404 mapped by
    // executeRequest.
    return executeRequest(SendRequestWrapper(url, request))
  }

  override fun sendQuery(request: QueryRequest): QueryResponse {
    val url = getUri()
    return executeRequest(SendQueryWrapper(url, request))
  }

  override fun refresh() {
    val proxyConnection = connection as? ProxyConnection
    // refresh needs the session and host ids, so it rejects other connection types the same way,
    // and it has no fallback.
    requireNotNull(proxyConnection) { decodeString(2087340878, -2087334217, 2087353101) }
    executeRequest<EmptyResponse>(RefreshRequest(getUri(), RefreshPayload(proxyConnection.sessionId(), proxyConnection.hostId())))
  }

  override fun exchangeToken(oneTimeToken: String): TokenExchangeResponse {
    if (connection is TokenExchangeConnection) {
      val request = ExchangeTokenRequest(getUri(), oneTimeToken)
      // invokeRequest is called directly, so this call skips the 404 mapping that executeRequest
      // applies.
      return invokeRequest<TokenExchangeResponse>(request).first
    }
    else {
      // Other connection types get IllegalArgumentException, the same type that requireNotNull
      // throws in the other methods.
      throw IllegalArgumentException(decodeString(-2029333293, 2029332225, -2029329258))
    }
  }

  // A 404 answer is reported as EndpointNotFoundException, other HTTP errors are rethrown as they are
  private inline fun <reified TResp : Any> executeRequest(request: RequestWrapper): TResp {
    try {
      // invokeRequest returns a pair-like result, and only its first component is kept.
      return invokeRequest<TResp>(request).first
    }
    catch (e: ErrorHttpResponseException) {
      if (e.responseCode == 404) {
        // The original exception is kept as the cause, and its presentable message is reused.
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  /**
   * All HTTP details come from the wrapper: endpoint path, base URL, method, body, headers and
   * options. The function must be inline with a reified TResp so the lambda can decode the JSON
   * reply into TResp and TResp::class can be passed alongside.
   */
  private inline fun <reified TResp : Any> invokeRequest(request: RequestWrapper) =
    sendHttpRequest(request.endpoint().path(), request.baseUrl(), request.httpMethod(), request.body(), request.headers(),
                    { Serialization.json().decode<TResp>(it) }, TResp::class, request.options())

  companion object {
    // Seven values, cycled by character position modulo 7 in the first decoding layer of
    // unpackStrings.
    private val CHUNK_KEYS = intArrayOf(106, 68, 71, 19, 122, 32, 40)

    // Holds 256 entries, one for every low byte of a stored string's first character, and gives
    // the amount subtracted from both key bytes in decodeString.
    private val SHIFT_TABLE = intArrayOf(
      25, 61, 239, 183, 159, 134, 126, 23, 125, 62,
      122, 94, 121, 160, 178, 148, 149, 248, 77, 78,
      224, 154, 130, 56, 215, 12, 3, 87, 135, 172,
      109, 236, 242, 120, 81, 100, 188, 46, 195, 144,
      137, 214, 7, 93, 132, 30, 180, 34, 216, 211,
      107, 142, 174, 206, 39, 67, 161, 47, 175, 203,
      202, 102, 194, 103, 176, 213, 75, 108, 110, 116,
      186, 11, 88, 40, 162, 240, 207, 35, 228, 65,
      217, 52, 246, 250, 221, 243, 13, 8, 9, 192,
      105, 187, 51, 235, 91, 58, 146, 231, 66, 141,
      115, 158, 44, 6, 37, 82, 140, 150, 33, 190,
      241, 184, 139, 111, 85, 124, 53, 222, 0, 233,
      204, 249, 20, 255, 168, 196, 200, 237, 74, 54,
      155, 97, 43, 2, 32, 212, 198, 219, 55, 252,
      201, 189, 68, 41, 19, 71, 123, 156, 226, 193,
      26, 42, 169, 14, 208, 29, 69, 15, 83, 151,
      164, 251, 36, 80, 244, 90, 59, 21, 165, 72,
      131, 205, 16, 153, 167, 89, 185, 171, 57, 182,
      230, 49, 119, 127, 225, 191, 129, 112, 114, 220,
      5, 79, 76, 1, 31, 38, 245, 4, 179, 152,
      210, 223, 73, 157, 17, 60, 133, 104, 70, 22,
      106, 173, 247, 234, 24, 128, 117, 138, 163, 84,
      227, 253, 28, 229, 64, 10, 63, 143, 18, 147,
      197, 166, 254, 95, 177, 99, 209, 232, 136, 96,
      86, 113, 170, 45, 238, 92, 145, 218, 118, 48,
      27, 101, 98, 50, 199, 181,
    )

    // Both arrays use the same index: the first holds text after the first layer, and the second
    // caches the final text. Any index from decodeString must be below 17.
    private val encryptedStrings: Array<String?> = arrayOfNulls(17)
    private val decodedStrings: Array<String?> = arrayOfNulls(17)

    init {
      // The second run starts at the count returned by the first, so entries from both runs fill
      // one array in order.
      val count = unpackStrings("", 13, 75, 0)
      unpackStrings("", 54, 85, count)
    }

    // Splits a packed literal into length-prefixed chunks and removes the first XOR layer of each
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      // The input is a chain of chunks. The first chunk's length is given, and each later chunk is
      // preceded by one character whose code is its length. For example, with firstLength 13 the
      // chunk is characters 0 to 12, and character 13 gives the next length.
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the run key and a cycled CHUNK_KEYS value, so index 9
          // uses CHUNK_KEYS[2].
          chars[index] = (chars[index].code xor (key xor CHUNK_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        encryptedStrings[count++] = String(chars).intern()
        position += length
        // The loop ends only when a chunk finishes exactly at or past the end of the input, and
        // the function returns the next free slot.
        if (position >= packed.length) {
          return count
        }
        length = packed[position].code
        position++
      }
    }

    // Decodes one of the class's string constants and caches the result
    private fun decodeString(indexSeed: Int, keySeed: Int, salt: Int): String {
      // Only the low 16 bits of the mixed seeds form the index into both arrays.
      val index = (indexSeed xor salt xor 0x304a) and 0xffff
      // A cached result is returned at once, so each entry is decoded at most once.
      decodedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val key = keySeed xor salt
      // The key bytes wrap modulo 256. For example, a low byte of 10 with shift 30 gives -20,
      // which becomes 236.
      var evenKey = (key and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((key and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys. After each character, its key is rotated right
      // by 3 within 8 bits and XORed with the character just decoded, so every key depends on the
      // earlier output of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // The result is interned and then cached, so later calls return the same instance.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
