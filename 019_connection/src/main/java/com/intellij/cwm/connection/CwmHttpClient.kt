/*
 * Sends lobby calls over HTTP to the server at the configured URL: connect, disconnect, register,
 * one-time token exchange, and posting client requests and commands. Each method builds a call
 * object holding endpoint, path, method, body, headers and options, and passes those fields to the
 * base class's sendRequest, which decodes the reply with protocolJson into the expected type.
 * Connect and disconnect try once more with a reduced payload after an IOException and only log
 * other failures. The remaining calls let errors reach the caller, with HTTP 404 turned into
 * EndpointNotFoundException. The texts for require checks and log lines come from a
 * companion-object pool that is unpacked when the class loads and resolved per call by
 * decryptString.
 */
package com.intellij.cwm.connection

import com.intellij.cwm.network.connection.requests.ConnectCall
import com.intellij.cwm.network.connection.requests.CwmCall
import com.intellij.cwm.network.connection.requests.DisconnectCall
import com.intellij.cwm.network.connection.requests.ExchangeTokenCall
import com.intellij.cwm.network.connection.requests.FallbackConnectCall
import com.intellij.cwm.network.connection.requests.FallbackDisconnectCall
import com.intellij.cwm.network.connection.requests.PostCommandCall
import com.intellij.cwm.network.connection.requests.PostRequestCall
import com.intellij.cwm.network.connection.requests.RegisterCall
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.BasicConnectPayload
import com.jetbrains.codeWithMe.model.BasicDisconnectPayload
import com.jetbrains.codeWithMe.model.ClientCommand
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.CommandResult
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.RegisterPayload
import com.jetbrains.codeWithMe.model.StringValue
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import com.jetbrains.codeWithMe.model.Transport
import com.jetbrains.codeWithMe.model.protocolJson
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * The settings type decides which calls can run: connect, disconnect and register need
 * RegisteredConnectionSettings, and token exchange needs OneTimeTokenSettings.
 */
class CwmHttpClient(private val cm: CwmConnectionSettings) : CwmHttpClientBase(cm), LobbyClient {
  /**
   * The URI is built again from cm.serverUrl on every read, so a malformed URL raises
   * URISyntaxException in each call that reads it, not at construction.
   */
  @get:Throws(URISyntaxException::class)
  override val uri: URI
    get() = URI(cm.serverUrl)

  /**
   * The moniker and subject are wrapped in StringValue only when non-null. Nothing is returned,
   * and failures other than the handled ones are logged and swallowed, so the caller cannot tell
   * whether the connect reached the server.
   */
  override fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // The seed, truncated to its low 32 bits, is combined with the index and key arguments of
    // every decryptString call in this method, so each of those calls only works with this exact
    // seed.
    val seed = 75638060042430L.toInt()
    // This throws IllegalArgumentException before any network traffic, and the smart cast it gives
    // lets the payload read instanceId and instanceToken.
    require(cm is RegisteredConnectionSettings) { decryptString(-609011993, 609021130, seed) }
    try {
      val response = ConnectCall(uri, ConnectPayload(cm.instanceId, cm.instanceToken, transport, connectionClientId,
                                                     connectedClientMoniker?.let { StringValue(it) },
                                                     connectedUserSubject?.let { StringValue(it) }))
      execute<EmptyResponse>(response)
    }
    catch (e: IOException) {
      // An exception thrown by the fallback sendRequest is not caught by the sibling catch below,
      // so it reaches the caller.
      CwmHttpClientBase.logger.info(decryptString(-609012000, 609005625, seed), e)
      // on a network failure the reduced connect request is sent instead
      val response = FallbackConnectCall(uri,
                                         BasicConnectPayload(transport, connectionClientId))
      sendRequest(response.endpoint.url, response.path, response.method,
                  response.body, response.headers, protocolJson::decodeFromString, EmptyResponse::class, response.options)
    }
    catch (e: Throwable) {
      // Every other failure of the full request, including non-404 HTTP error responses, is logged
      // at warn level and not rethrown.
      CwmHttpClientBase.logger.warn(decryptString(-609011999, 609019190, seed), e)
    }
  }

  /**
   * Follows the same pattern as connect; connectionTimeMs and disconnectReason are carried in both
   * the full and the reduced payload.
   */
  override fun disconnect(transport: Transport, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String, disconnectedClientMoniker: String?, disconnectedUserSubject: String?) {
    val seed = 46674246507485L.toInt()
    require(cm is RegisteredConnectionSettings) { decryptString(836920718, -836925810, seed) }
    try {
      val response = DisconnectCall(uri,
                                    DisconnectPayload(cm.instanceId, cm.instanceToken, transport, connectionTimeMs,
                                                      disconnectReason, connectionClientId,
                                                      disconnectedClientMoniker?.let { StringValue(it) },
                                                      disconnectedUserSubject?.let { StringValue(it) })
      )
      execute<EmptyResponse>(response)
    }
    catch (e: IOException) {
      CwmHttpClientBase.logger.info(decryptString(836920717, -836897862, seed), e)
      // on a network failure the reduced disconnect request is sent instead
      val response = FallbackDisconnectCall(uri,
                                            BasicDisconnectPayload(transport, connectionTimeMs, disconnectReason, connectionClientId))
      // As in connect, a failure of this fallback request propagates out of the method.
      sendRequest(response.endpoint.url, response.path, response.method,
                  response.body, response.headers, protocolJson::decodeFromString, EmptyResponse::class, response.options)
    }
    catch (e: Throwable) {
      CwmHttpClientBase.logger.warn(decryptString(836920716, -836904987, seed), e)
    }
  }

  /**
   * There is no settings check here, so this works with any settings type; the decoded
   * ClientResponse is the first element of the pair returned by sendRequest.
   */
  override fun postRequest(request: ClientRequest): ClientResponse {
    val response = PostRequestCall(uri, request)
    return try {
      return sendRequest(response.endpoint.url, response.path, response.method,
                         response.body, response.headers, protocolJson::decodeFromString, ClientResponse::class, response.options).first
    }
    catch (e: ErrorHttpResponseException) {
      // A 404 becomes EndpointNotFoundException, keeping the presentable message and the original
      // exception as cause; any other status is rethrown unchanged.
      if (e.responseCode == 404) {
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }

  /**
   * Mirrors postRequest, but decodes the reply as CommandResult.
   */
  override fun postCommand(request: ClientCommand): CommandResult {
    val response = PostCommandCall(uri, request)
    return try {
      sendRequest(response.endpoint.url, response.path, response.method,
                  response.body, response.headers, protocolJson::decodeFromString, CommandResult::class, response.options).first
    }
    catch (e: ErrorHttpResponseException) {
      if (e.responseCode == 404) {
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }

  /**
   * There is no fallback here: the decoded EmptyResponse is discarded, and every failure except a
   * 404 reaches the caller unchanged.
   */
  override fun register() {
    val seed = 40529093581235L.toInt()
    require(cm is RegisteredConnectionSettings) { decryptString(1782163424, -1782168352, seed) }
    val response = RegisterCall(uri, RegisterPayload(cm.instanceId, cm.instanceToken))
    try {
      sendRequest(response.endpoint.url, response.path, response.method,
                  response.body, response.headers, protocolJson::decodeFromString, EmptyResponse::class, response.options).first
    }
    catch (e: ErrorHttpResponseException) {
      if (e.responseCode == 404) {
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }

  /**
   * The token sent is the argument, not a value read from the settings; a wrong settings type
   * raises IllegalArgumentException through an explicit throw rather than require.
   */
  override fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResult {
    val seed = 35581478155113L.toInt()
    if (cm is OneTimeTokenSettings) {
      val response = ExchangeTokenCall(uri, oneTimeToken)
      return sendRequest(response.endpoint.url, response.path, response.method,
                         response.body, response.headers, protocolJson::decodeFromString, TokenExchangeResult::class, response.options).first
    }
    else {
      throw IllegalArgumentException(decryptString(1969081660, -1969066312, seed))
    }
  }

  /**
   * Because TResp is reified, TResp::class can be passed as the decode target, which is why the
   * function is inline.
   */
  private inline fun <reified TResp : Any> execute(request: CwmCall): TResp {
    return try {
      sendRequest(request.endpoint.url, request.path, request.method,
                  request.body, request.headers, protocolJson::decodeFromString, TResp::class, request.options).first
    }
    catch (e: ErrorHttpResponseException) {
      if (e.responseCode == 404) {
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }

  companion object {
    /**
     * The init loop cycles through these by character position modulo 7, so characters seven
     * positions apart share a mask.
     */
    private val POOL_MASKS = intArrayOf(43, 56, 83, 94, 25, 63, 68)

    /**
     * The table has 256 entries, so the low byte of any character is a valid index.
     */
    private val KEY_TABLE = intArrayOf(
      8, 142, 171, 188, 146, 144, 85, 177, 126, 78,
      241, 136, 204, 232, 19, 7, 105, 187, 59, 100,
      145, 179, 103, 217, 25, 214, 48, 245, 21, 2,
      169, 35, 147, 172, 109, 180, 99, 90, 208, 156,
      110, 196, 174, 42, 152, 26, 47, 205, 128, 231,
      107, 163, 213, 137, 134, 62, 197, 33, 118, 178,
      84, 81, 247, 194, 192, 116, 114, 223, 206, 236,
      160, 56, 166, 237, 251, 211, 198, 83, 250, 173,
      31, 185, 86, 159, 6, 44, 154, 230, 58, 16,
      131, 27, 55, 96, 63, 228, 203, 36, 148, 201,
      246, 52, 219, 17, 229, 23, 53, 29, 111, 240,
      93, 39, 151, 200, 76, 186, 168, 234, 149, 130,
      239, 227, 222, 57, 108, 181, 3, 50, 95, 87,
      225, 135, 88, 191, 242, 155, 158, 79, 67, 20,
      127, 157, 9, 106, 40, 28, 66, 161, 165, 46,
      202, 141, 133, 162, 182, 175, 216, 65, 176, 64,
      104, 13, 12, 199, 190, 101, 220, 255, 122, 140,
      195, 164, 125, 30, 68, 238, 98, 153, 82, 123,
      150, 183, 124, 77, 51, 120, 138, 139, 24, 34,
      73, 115, 102, 4, 119, 15, 235, 72, 10, 61,
      45, 74, 252, 233, 97, 189, 22, 91, 244, 14,
      69, 143, 132, 60, 43, 41, 89, 92, 49, 243,
      167, 117, 0, 94, 18, 248, 193, 37, 80, 11,
      112, 224, 113, 207, 209, 218, 170, 71, 1, 210,
      32, 221, 215, 70, 129, 212, 54, 38, 249, 121,
      5, 253, 75, 184, 254, 226
    )

    /**
     * Holds the unpacked chunks in the order they were read, and decryptString looks them up by
     * slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * A lazily filled cache that is indexed by the same slot as encryptedStrings.
     */
    private val decryptedStrings: Array<String?>

    // Strings are packed into two pools; each chunk is preceded by a character holding its length.
    init {
      // Capacity is 17, so pools that yield more chunks in total would overflow this array.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      // Each triple gives a pool, the length of its first chunk, and a key; the first chunk has no
      // length-prefix character.
      for ((pool, firstChunkLength, poolKey) in listOf(Triple("", 13, 15), Triple("", 54, 37))) {
        var chunkLength = firstChunkLength
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk
        // and step past the length character for each later one. Example: a first length of 13
        // reads indices 0 to 12, the next length is read at 13, and the next chunk starts at 14.
        var position = -1
        while (true) {
          position++
          val chars = pool.substring(position, position + chunkLength).toCharArray()
          var i = 0
          // The do-while runs its body before checking, so a zero-length chunk would fail on
          // chars[0].
          do {
            chars[i] = (chars[i].code xor (poolKey xor POOL_MASKS[i % 7])).toChar()
            i++
          } while (i < chars.size)
          strings[count++] = String(chars).intern()
          position += chunkLength
          // After the step above, position points at the next chunk's length character, or past
          // the end of the pool once every chunk has been read.
          if (position >= pool.length) break
          chunkLength = pool[position].code
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    // Decrypts a pooled string on first use and caches the result.
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The mask keeps the value in 0..65535, but only combinations that land in 0..16 index the
      // arrays; any other value throws.
      val slot = (index xor seed xor 0x7e5a) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first stored character picks the offset that is subtracted from both running keys.
        val offset = KEY_TABLE[chars[0].code and 0xff]
        val mixed = key xor seed
        // The low byte of key xor seed seeds even positions and the second byte seeds odd
        // positions, each wrapped into 0..255. Example: a byte of 10 with offset 30 gives -20,
        // then 236.
        var evenKey = (mixed and 0xff) - offset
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
            // The key rotates right by 3 within a byte (1 becomes 32) and mixes in the resulting
            // character, so each output depends on all earlier characters of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls for this slot return the cached value whatever key they pass.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
