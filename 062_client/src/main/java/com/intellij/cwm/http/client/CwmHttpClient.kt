/*
 * Sends client lifecycle events, payloads, queries and token exchanges to a server over HTTP,
 * reading the server address from the session each time a request is built. Each public method
 * wraps its data in a ClientRequest. dispatch then passes that request's URI, method, headers,
 * body and timeout to the inherited send and returns the first element of the result. Connect and
 * disconnect try the newer request form first and, on an IOException, retry once with a legacy
 * fallback request. translate decides how HTTP error responses are rethrown, and decodeString in
 * the companion object supplies the log and precondition messages.
 */
package com.intellij.cwm.http.client

import com.intellij.cwm.http.client.requests.ClientRequest
import com.intellij.cwm.http.client.requests.CloseRequest
import com.intellij.cwm.http.client.requests.ConnectRequest
import com.intellij.cwm.http.client.requests.DisconnectRequest
import com.intellij.cwm.http.client.requests.DisconnectRequestV2
import com.intellij.cwm.http.client.requests.LegacyConnectRequest
import com.intellij.cwm.http.client.requests.QueryRequest
import com.intellij.cwm.http.client.requests.SendRequest
import com.intellij.cwm.http.client.requests.TokenRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ClientMoniker
import com.jetbrains.codeWithMe.model.CloseInfo
import com.jetbrains.codeWithMe.model.ConnectFallback
import com.jetbrains.codeWithMe.model.ConnectInfo
import com.jetbrains.codeWithMe.model.DisconnectFallback
import com.jetbrains.codeWithMe.model.DisconnectInfo
import com.jetbrains.codeWithMe.model.MessageFactory
import com.jetbrains.codeWithMe.model.QueryPayload
import com.jetbrains.codeWithMe.model.QueryResult
import com.jetbrains.codeWithMe.model.SendPayload
import com.jetbrains.codeWithMe.model.SendResult
import com.jetbrains.codeWithMe.model.TokenResult
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlin.reflect.KClass

/**
 * Http transport client, endpoint data is stored inside [session].
 */
class CwmHttpClient(private val session: ClientSessionProvider) : RpcClientBase(session), ClientEndpoint {
  /**
   * A new URI is built on every call, so a changed session server address takes effect on the next
   * request. A malformed address makes the URI constructor throw URISyntaxException.
   */
  override fun createUri(): URI {
    return URI(session.serverUrl())
  }

  override fun connect(
    transport: Transport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // A non-null value changes two things below: translate rethrows HTTP errors unchanged, and the
    // connected client moniker is left out of ConnectInfo.
    val translationLayerBypass = currentRequests()
    // Unless currentRequests returned a value, the session must be ClientSettings, because its
    // client name and id go into the connect message. Otherwise IllegalArgumentException is thrown
    // before any request is made.
    require(translationLayerBypass != null || session is ClientSettings) {
      decodeString(-1830785760 - -32225, -1830785760 - -34426, 67338328020972L.toInt())
    }

    // The inner try turns HTTP error responses into translated exceptions, and the outer catches
    // choose between the legacy retry and logging.
    try {
      try {
        val settings = session as ClientSettings
        val connectInfo = ConnectInfo(
          settings.clientName,
          settings.clientId,
          transport,
          connectionClientId,
          if (translationLayerBypass == null) connectedClientMoniker?.let(::ClientMoniker) else null,
          connectedUserSubject?.let(::ClientMoniker)
        )
        // The result is discarded; ProtocolVersion is passed to send only as the expected type.
        dispatch<Any?>(
          ConnectRequest(createUri(), connectInfo),
          ConnectHandler(MessageFactory.create()),
          ProtocolVersion::class
        )
      }
      catch (e: ErrorHttpResponseException) {
        translate(e, translationLayerBypass)
      }
    }
    catch (e: IOException) {
      // An IOException from the new request form triggers one retry with LegacyConnectRequest,
      // which carries only the transport and connection id. A failure of this retry is not caught
      // by the following Throwable clause and reaches the caller.
      logger.info(decodeString(-1830785760 - -32230, 1830785760 - 19821, 67338328020972L.toInt()), e)
      dispatch<Any?>(
        LegacyConnectRequest(createUri(), ConnectFallback(transport, connectionClientId)),
        ConnectFallbackHandler(MessageFactory.create()),
        ProtocolVersion::class
      )
    }
    catch (e: Throwable) {
      // Any other failure that is not an IOException is logged as a warning and swallowed, so
      // connect returns normally.
      logger.warn(decodeString(-1830785760 - -32231, 1830785760 - 34925, 67338328020972L.toInt()), e)
    }
  }

  override fun disconnect(
    transport: Transport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    // Same rules as in connect: a non-null value keeps HTTP errors untranslated and drops the
    // disconnected client moniker.
    val translationLayerBypass = currentRequests()
    require(translationLayerBypass != null || session is ClientSettings) {
      decodeString(110623080 + 30249, 110623080 + 9539, 19791098647414L.toInt())
    }

    try {
      try {
        val settings = session as ClientSettings
        val disconnectInfo = DisconnectInfo(
          settings.clientName,
          settings.clientId,
          transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId,
          if (translationLayerBypass == null) disconnectedClientMoniker?.let(::ClientMoniker) else null,
          disconnectedUserSubject?.let(::ClientMoniker)
        )
        dispatch<Any?>(
          DisconnectRequestV2(createUri(), disconnectInfo),
          DisconnectV2Handler(MessageFactory.create()),
          ProtocolVersion::class
        )
      }
      catch (e: ErrorHttpResponseException) {
        translate(e, translationLayerBypass)
      }
    }
    catch (e: IOException) {
      // On an IOException the older DisconnectRequest is sent with DisconnectFallback, which omits
      // the client name, id and monikers. Failures of this retry propagate to the caller.
      logger.info(decodeString(110623080 + 30250, -110623080 - 31238, 19791098647414L.toInt()), e)
      dispatch<Any?>(
        DisconnectRequest(
          createUri(),
          DisconnectFallback(transport, connectionTimeMs, disconnectReason, connectionClientId)
        ),
        DisconnectFallbackHandler(MessageFactory.create()),
        ProtocolVersion::class
      )
    }
    catch (e: Throwable) {
      // Other failures are only logged, so none of them leave disconnect.
      logger.warn(decodeString(110623080 + 30251, -110623080 - 10304, 19791098647414L.toInt()), e)
    }
  }

  override fun sendRequest(request: SendPayload): SendResult {
    val urlRequest = SendRequest(createUri(), request)
    val translationLayerBypass = currentRequests()
    try {
      // translate returns Nothing, so the catch branch never falls through and the method either
      // returns a SendResult or throws.
      return dispatch(
        urlRequest,
        SendHandler(MessageFactory.create()),
        SendResult::class
      )
    }
    catch (e: ErrorHttpResponseException) {
      translate(e, translationLayerBypass)
    }
  }

  override fun sendQuery(request: QueryPayload): QueryResult {
    val translationLayerBypass = currentRequests()
    val urlRequest = QueryRequest(createUri(), request)
    try {
      return dispatch(
        urlRequest,
        QueryHandler(MessageFactory.create()),
        QueryResult::class
      )
    }
    catch (e: ErrorHttpResponseException) {
      translate(e, translationLayerBypass)
    }
  }

  override fun sendClose() {
    val translationLayerBypass = currentRequests()
    require(translationLayerBypass != null || session is ClientSettings) {
      decodeString(1685822340 - 14411, 1685822340 - 35201, 84394421559262L.toInt())
    }
    // The cast holds for ClientSettings sessions. The require above admits another session type
    // only when currentRequests returned a value.
    val settings = session as ClientSettings
    val urlRequest = CloseRequest(createUri(), CloseInfo(settings.clientName, settings.clientId))
    try {
      dispatch<Any?>(
        urlRequest,
        CloseHandler(MessageFactory.create()),
        ProtocolVersion::class
      )
    }
    catch (e: ErrorHttpResponseException) {
      translate(e, translationLayerBypass)
    }
  }

  override fun exchangeToken(oneTimeToken: String): TokenResult {
    // Token exchange needs no value from currentRequests and a TokenSessionProvider session.
    // Unlike the other calls, HTTP error responses skip translate and reach the caller as
    // ErrorHttpResponseException.
    require(currentRequests() == null && session is TokenSessionProvider) {
      decodeString(-1588306260 - 25687, 1588306260 + 27065, 1049560352436L.toInt())
    }
    val request = TokenRequest(createUri(), oneTimeToken)
    return dispatch(request, TokenHandler(MessageFactory.create()), TokenResult::class)
  }

  private inline fun <reified TResp> execute(request: ClientRequest): TResp {
    val translationLayerBypass = currentRequests()
    try {
      return dispatch(request, ExecuteHandler(MessageFactory.create()), TResp::class)
    }
    catch (e: ErrorHttpResponseException) {
      translate(e, translationLayerBypass)
    }
  }

  /**
   * Hands the request's parts and the response transformer to the inherited send, keeps only the
   * first element of its result and casts it to T without a check.
   */
  private fun <T> dispatch(e: ClientRequest, response: (ByteArray) -> ByteArray, returnType : KClass<*>): T {
    @Suppress("UNCHECKED_CAST")
    return send(
      e.uri.asString(),
      e.contentType,
      e.method,
      e.body,
      e.headers,
      response,
      returnType,
      e.timeout
    ).first as T
  }

  /**
   * Rethrows e untouched when a value from currentRequests was captured. Otherwise a 404 becomes
   * ServerErrorException with the presentable message and e as cause, and any other code rethrows
   * e. Example: 404 with a null capture yields ServerErrorException, while 500 yields e itself.
   */
  private fun translate(e: ErrorHttpResponseException, translationLayerBypass: Array<ClientRequest>?): Nothing {
    if (translationLayerBypass != null) {
      throw e
    } else {
      if (e.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        throw ServerErrorException(e.presentableMessage, e)
      }
      throw e
    }
  }

  private companion object {
    /**
     * Seven per-position masks: character i of a chunk is XORed with its block key xor
     * CHUNK_MASKS[i % 7].
     */
    private val CHUNK_MASKS = intArrayOf(20, 5, 14, 98, 8, 73, 79)

    /**
     * Indexed by the low byte of a stored string's first character to get the shift subtracted
     * from both decode masks.
     */
    private val SEED_TABLE = intArrayOf(
      59, 177, 207, 90, 122, 185, 146, 35, 75, 223, 229, 234, 36, 48, 103, 206,
      112, 79, 187, 73, 25, 81, 208, 181, 227, 74, 106, 18, 114, 110, 70, 60,
      55, 28, 33, 159, 230, 251, 7, 215, 39, 144, 147, 212, 244, 29, 196, 20,
      9, 118, 238, 38, 76, 83, 58, 41, 222, 194, 204, 178, 233, 170, 32, 157,
      202, 19, 92, 142, 197, 152, 150, 164, 65, 88, 87, 93, 37, 49, 221, 64,
      175, 213, 137, 4, 163, 153, 66, 184, 235, 77, 183, 141, 224, 62, 52, 237,
      220, 225, 127, 120, 149, 117, 105, 108, 209, 134, 218, 199, 160, 124, 86, 53,
      102, 61, 113, 190, 162, 111, 165, 97, 121, 193, 168, 148, 50, 143, 151, 228,
      47, 158, 22, 253, 236, 12, 72, 135, 188, 44, 179, 155, 133, 166, 13, 63,
      56, 219, 78, 145, 174, 232, 0, 195, 16, 24, 130, 95, 23, 211, 139, 239,
      91, 26, 21, 176, 40, 231, 182, 1, 192, 249, 119, 246, 169, 172, 154, 104,
      245, 71, 248, 210, 51, 115, 132, 186, 128, 101, 15, 54, 2, 10, 129, 125,
      30, 6, 42, 241, 171, 167, 8, 3, 14, 131, 250, 99, 100, 43, 156, 46,
      255, 216, 136, 189, 85, 94, 138, 252, 80, 57, 203, 126, 217, 123, 240, 34,
      191, 82, 173, 226, 247, 140, 11, 84, 98, 107, 5, 200, 254, 45, 109, 205,
      198, 161, 116, 68, 31, 96, 69, 67, 89, 242, 243, 214, 27, 180, 17, 201
    )

    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache of decoded strings, with the same 17 slots as encodedStrings.
     */
    private val decodedStrings = arrayOfNulls<String>(17)

    init {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      // Two packed blocks of length-prefixed chunks, each block masked with its own key
      for ((block, firstLength, key) in listOf(Triple("", 13, 3), Triple("", 54, 37))) {
        var length = firstLength
        var position = 0
        while (true) {
          val chars = block.substring(position, position + length).toCharArray()
          for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
          }
          // Chunks from both blocks fill one array in order, so the total chunk count must not
          // exceed 17.
          strings[count++] = String(chars).intern()
          position += length
          if (position >= block.length) break
          // After the first chunk, whose length is given per block, each chunk is preceded by one
          // character whose code is its length. That prefix is read here and skipped.
          length = block[position].code
          position++
        }
      }
      encodedStrings = strings
    }

    /**
     * Decodes and caches the string table entry selected by [id] and [seed].
     */
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of id xor seed xor the constant are kept, and the result must lie in
      // 0..16 or the array access throws.
      val index = (id xor seed xor 0xfffffcee.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The shift is read from the first character before any character is changed.
        val shift = SEED_TABLE[chars[0].code and 0xff]
        val mixed = key xor seed
        // Low byte of key xor seed minus the shift, wrapped into 0..255. Example: mixed 0x1234 and
        // shift 0x20 give evenMask 0x34 - 0x20 = 0x14 and oddMask 0x12 - 0x20 = -14, wrapped to
        // 242.
        var evenMask = (mixed and 0xff) - shift
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions use separate masks. After each character, its mask is rotated
        // right by three bits within a byte and XORed with the decoded character, so each output
        // character depends on the earlier ones of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            evenMask = ((evenMask ushr 3 or (evenMask shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = ((oddMask ushr 3 or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls that resolve to the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
