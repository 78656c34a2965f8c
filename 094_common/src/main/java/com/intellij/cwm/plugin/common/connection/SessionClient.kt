/*
 * Sends session lifecycle events, requests, queries, state fetches and one-time token exchanges to
 * the HTTP endpoint the backend names, by turning each call object into the arguments of
 * BaseClient's performRequest. Connect and disconnect first try the current event endpoint, which
 * carries the session id and key, and retry a legacy endpoint only after an IOException; any other
 * failure is logged and ends the call. Calls routed through executeRequest turn an HTTP 404 into
 * EndpointNotFoundException. Operations that need session credentials or token support check the
 * backend's type first, taking their messages from a string table in the companion that is decoded
 * on demand.
 */
package com.intellij.cwm.plugin.common.connection

import com.intellij.cwm.plugin.common.connection.requests.ConnectedEventCall
import com.intellij.cwm.plugin.common.connection.requests.DisconnectedEventCall
import com.intellij.cwm.plugin.common.connection.requests.EndpointCall
import com.intellij.cwm.plugin.common.connection.requests.LegacyConnectedEventCall
import com.intellij.cwm.plugin.common.connection.requests.LegacyDisconnectedEventCall
import com.intellij.cwm.plugin.common.connection.requests.OneTimeTokenExchangeCall
import com.intellij.cwm.plugin.common.connection.requests.SessionQueryCall
import com.intellij.cwm.plugin.common.connection.requests.SessionRequestCall
import com.intellij.cwm.plugin.common.connection.requests.SessionStateCall
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ConnectedEvent
import com.jetbrains.codeWithMe.model.DisconnectedEvent
import com.jetbrains.codeWithMe.model.LegacyConnectedEvent
import com.jetbrains.codeWithMe.model.LegacyDisconnectedEvent
import com.jetbrains.codeWithMe.model.ModelJson
import com.jetbrains.codeWithMe.model.OneTimeTokenExchangeResult
import com.jetbrains.codeWithMe.model.SessionQuery
import com.jetbrains.codeWithMe.model.SessionQueryResult
import com.jetbrains.codeWithMe.model.SessionRequest
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.SessionStateRequest
import com.jetbrains.codeWithMe.model.SessionTransport
import com.jetbrains.codeWithMe.model.StringValue
import java.io.IOException
import java.net.URI

class SessionClient(private val backend: ClientBackend) : BaseClient(backend), ClientApi {

  /**
   * The URI is rebuilt from backend.endpointUrl() on every access, so each call picks up the
   * current URL, and a malformed string throws URISyntaxException from the URI constructor.
   */
  override val uri: URI
    get() = URI(backend.endpointUrl())

  override fun connect(transport: SessionTransport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // A failed check throws IllegalArgumentException; a passed one smart-casts backend, so
    // sessionId() and sessionKey() can be read below.
    require(backend is SessionBackend) {
      decodeString(1320618983, 1320637864, -1320622807)
    }
    try {
      executeRequest<EmptyResponse>(
        ConnectedEventCall(
          uri,
          ConnectedEvent(
            backend.sessionId(),
            backend.sessionKey(),
            transport,
            connectionClientId,
            connectedClientMoniker?.let { StringValue(it) },
            connectedUserSubject?.let { StringValue(it) }
          )
        )
      )
      // Returning here skips the legacy fallback after a successful send.
      return
    }
    catch (throwable: IOException) {
      // Logged at info level only, then control leaves the catch and reaches the legacy path
      // below.
      BaseClient.logger().info(decodeString(1320618976, -1320620998, -1320622807), throwable)
    }
    catch (throwable: Throwable) {
      // Any other throwable ends the call after a warning, with no legacy retry and nothing
      // rethrown.
      BaseClient.logger().warn(decodeString(1320618977, 1320633998, -1320622807), throwable)
      return
    }

    // An I/O failure of the current endpoint falls back to the legacy one
    val legacyCall = LegacyConnectedEventCall(uri, LegacyConnectedEvent(transport, connectionClientId))
    // Called directly instead of through executeRequest, so a 404 here stays an
    // ErrorHttpResponseException, and any failure propagates to the caller uncaught.
    performRequest(
      legacyCall.target().value(),
      legacyCall.path(),
      legacyCall.method(),
      legacyCall.body(),
      legacyCall.headers(),
      ModelJson.instance().let { mapper -> { body: String -> mapper.readValue(body, EmptyResponse::class.java) } },
      EmptyResponse::class,
      legacyCall.options()
    )
  }

  /**
   * Follows the same order as connect; the legacy event keeps the time, reason and client id but
   * drops the session id, key, moniker and subject.
   */
  override fun disconnect(
    transport: SessionTransport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    require(backend is SessionBackend) {
      decodeString(417356055, -417334689, -417351725)
    }

    try {
      executeRequest<EmptyResponse>(
        DisconnectedEventCall(
          uri,
          DisconnectedEvent(
            backend.sessionId(),
            backend.sessionKey(),
            transport,
            connectionTimeMs,
            disconnectReason,
            connectionClientId,
            disconnectedClientMoniker?.let { StringValue(it) },
            disconnectedUserSubject?.let { StringValue(it) }
          )
        )
      )
      return
    }
    catch (throwable: IOException) {
      BaseClient.logger().info(decodeString(417356052, 417351892, -417351725), throwable)
    }
    catch (throwable: Throwable) {
      BaseClient.logger().warn(decodeString(417356053, -417364626, -417351725), throwable)
      return
    }

    // An I/O failure of the current endpoint falls back to the legacy one
    val legacyCall = LegacyDisconnectedEventCall(
      uri,
      LegacyDisconnectedEvent(
        transport,
        connectionTimeMs,
        disconnectReason,
        connectionClientId
      )
    )
    performRequest(
      legacyCall.target().value(),
      legacyCall.path(),
      legacyCall.method(),
      legacyCall.body(),
      legacyCall.headers(),
      ModelJson.instance().let { mapper -> { body: String -> mapper.readValue(body, EmptyResponse::class.java) } },
      EmptyResponse::class,
      legacyCall.options()
    )
  }

  /**
   * Routed through executeRequest so a missing endpoint becomes EndpointNotFoundException; unlike
   * the event methods, no backend type is required.
   */
  override fun sendRequest(request: SessionRequest): SessionResponse =
    executeRequest(SessionRequestCall(uri, request))

  override fun sendQuery(request: SessionQuery): SessionQueryResult =
    executeRequest(SessionQueryCall(uri, request))

  /**
   * The body is parsed as EmptyResponse and discarded, so the caller learns of failure only
   * through exceptions.
   */
  override fun fetchSessionState() {
    require(backend is SessionBackend) {
      decodeString(-1963167305, 1963184895, 1963171699)
    }
    executeRequest<EmptyResponse>(
      SessionStateCall(uri, SessionStateRequest(backend.sessionId(), backend.sessionKey()))
    )
  }

  override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenExchangeResult {
    require(backend is OneTimeTokenBackend) {
      decodeString(414978607, -414980924, -414974739)
    }
    val call = OneTimeTokenExchangeCall(uri, oneTimeToken)
    // Uses performRequest directly, so a 404 is not mapped to EndpointNotFoundException here.
    return performRequest(
      call.target().value(),
      call.path(),
      call.method(),
      call.body(),
      call.headers(),
      ModelJson.instance().let { mapper -> { body: String -> mapper.readValue(body, OneTimeTokenExchangeResult::class.java) } },
      OneTimeTokenExchangeResult::class,
      call.options()
    ).first
  }

  /**
   * Reified so the response class is available at runtime both to the JSON parse lambda and as the
   * class argument; .first keeps the parsed value from the pair performRequest returns.
   */
  private inline fun <reified TResp : Any> executeRequest(request: EndpointCall): TResp {
    try {
      return performRequest(
        request.target().value(),
        request.path(),
        request.method(),
        request.body(),
        request.headers(),
        ModelJson.instance().let { mapper -> { body: String -> mapper.readValue(body, TResp::class.java) } },
        TResp::class,
        request.options()
      ).first
    }
    catch (ex: ErrorHttpResponseException) {
      // Only 404 is mapped; every other error code is rethrown unchanged.
      if (ex.responseCode == 404) {
        throw EndpointNotFoundException(ex.presentableMessage, ex)
      }
      else {
        throw ex
      }
    }
  }

  private companion object {
    /**
     * The seven masks cycle by character position while the table is unpacked.
     */
    private val CHUNK_MASKS = intArrayOf(2, 41, 61, 26, 81, 116, 60)

    /**
     * The table has 256 entries, so any low byte of an encoded string's first character selects an
     * offset.
     */
    private val KEY_OFFSETS = intArrayOf(
      76, 10, 133, 219, 24, 78, 84, 31, 2, 202,
      46, 203, 11, 190, 177, 195, 93, 196, 229, 187,
      124, 223, 123, 185, 116, 135, 50, 228, 206, 218,
      207, 233, 12, 107, 102, 130, 80, 42, 171, 70,
      74, 193, 209, 221, 186, 210, 52, 69, 137, 248,
      113, 217, 183, 79, 92, 41, 126, 128, 176, 60,
      234, 215, 26, 106, 231, 141, 43, 45, 238, 13,
      236, 86, 241, 182, 103, 243, 58, 120, 153, 99,
      117, 239, 125, 208, 162, 73, 164, 88, 16, 59,
      25, 247, 189, 57, 157, 201, 81, 158, 53, 34,
      244, 54, 212, 36, 224, 114, 245, 138, 235, 134,
      89, 191, 152, 37, 100, 94, 148, 197, 38, 122,
      72, 17, 111, 222, 155, 22, 68, 242, 119, 44,
      179, 15, 198, 169, 192, 4, 225, 161, 230, 167,
      18, 178, 143, 23, 56, 166, 220, 144, 249, 64,
      90, 51, 91, 66, 149, 39, 30, 63, 170, 49,
      87, 85, 211, 181, 19, 250, 118, 110, 154, 237,
      240, 252, 62, 96, 175, 213, 226, 147, 40, 65,
      136, 101, 205, 14, 151, 104, 121, 160, 0, 194,
      188, 108, 77, 184, 204, 255, 150, 132, 159, 142,
      82, 8, 5, 28, 109, 173, 246, 129, 139, 254,
      163, 165, 3, 127, 33, 6, 48, 112, 145, 115,
      35, 47, 75, 227, 55, 98, 146, 199, 251, 27,
      29, 216, 20, 105, 1, 156, 71, 232, 21, 168,
      97, 200, 61, 67, 214, 140, 180, 174, 253, 32,
      131, 172, 7, 83, 9, 95
    )

    /**
     * Both arrays have 17 slots; the first is filled by init, and the second caches decoded
     * results by the same index.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks the encoded string table; each chunk is prefixed by its length
    init {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = data.length
      // This is only the first chunk's length; each later length is read from the character just
      // before its chunk.
      var chunkLength = '\r'.code
      var position = -1
      var key = 2
      var lastBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          // Each character is xored with the block key combined with the mask for i mod 7, so
          // position 8, for example, uses CHUNK_MASKS[1] = 41.
          chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // After the first block the loop loads a second block with its own key and length, and
        // lastBlock stops the loop once that block is consumed.
        if (lastBlock) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = '6'.code
        position = -1
        key = 114
        lastBlock = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decodeString(first: Int, second: Int, third: Int): String {
      // The first and third arguments together select the slot through the low 16 bits of this
      // xor.
      val index = (first xor third xor 0xffffeecd.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The first encoded character picks the offset that is subtracted from both key seeds.
      val offset = KEY_OFFSETS[chars[0].code and 0xff]
      // second xor third supplies two seed bytes: the low byte keys even positions and the next
      // byte keys odd ones.
      val mixed = second xor third
      var evenKey = (mixed and 0xff) - offset
      // Wraps the key into 0..255; a low byte of 10 with an offset of 30 gives -20, which becomes
      // 236.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and then mixed with the character just
          // decoded, so each key depends on every earlier character of the same parity and
          // decoding must run from start to end.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interning and storing the result lets later calls with the same index return early at the
      // cache check.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
