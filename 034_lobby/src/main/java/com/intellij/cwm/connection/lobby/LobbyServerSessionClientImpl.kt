/*
 * Sends session events and lookups to a lobby server as JSON POST calls, through the base class's
 * jsonPostRequest, and turns HTTP errors into session exceptions. Each public method wraps its
 * payload in a typed LobbyRequest aimed at sessionUrl, posts it and decodes the reply with
 * lobbyModelClientJsonFormat. Host operations take the fingerprint and update token from a
 * HostLobbyServerClientConfiguration, and getSessionToken needs a guest authorization
 * configuration. Whether loadRequests() returns null decides both whether the configuration type
 * is checked up front and whether a 404 becomes LobbySessionNotFoundException. Error and log
 * messages come from a companion table that is decoded on first use and then cached.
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

internal class LobbyServerSessionClientImpl(config: LobbyServerSessionClientConfigurations) : LobbyServerClientBase(config), LobbyServerSessionClient {
  /**
   * Each read builds a new URI from the configured base URL, so a malformed URL throws
   * URISyntaxException at every request, not once at construction.
   */
  @get:Throws(URISyntaxException::class)
  public override val sessionUrl : URI get() = URI(configuration.apiBaseUrl)

  /**
   * Keeps the constructor argument so the methods can downcast it to a host or guest configuration
   * type when they need its fields.
   */
  private val configuration = config

  /**
   * Tries the richer ClientConnectedRequest2 first. On an IOException it logs at info and sends
   * the older ClientConnectedRequest with only the transport and client id. Any other Throwable
   * from the first attempt is logged as a warning and swallowed, including a failed cast or a bad
   * URL. An exception rethrown by the inner handler reaches these outer clauses too. A failure in
   * the fallback post is not caught by the sibling clause and leaves the method.
   */
  public override fun clientConnected(
    transport: CodeWithMeTransport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ): Unit {
    // The Long literal is narrowed to Int by keeping its low 32 bits. decryptString combines it
    // with each key pair to choose and decode a message.
    val seed = 15960454572828L.toInt()
    val requests = loadRequests()
    // Only when loadRequests() is non-null is a non-host configuration rejected here with a
    // decoded message. Otherwise the casts below throw ClassCastException, and the outer Throwable
    // clause logs it.
    if(requests != null && configuration as? HostLobbyServerClientConfiguration == null)
      throw IllegalArgumentException(decryptString(-356117190 + 26251, 356117190 - 17872, seed))
    try {
      val url = sessionUrl
      // The moniker is sent only when loadRequests() is non-null. The user subject is wrapped
      // whenever it is non-null.
      val cmd = ClientConnectedRequest2(
        (configuration as HostLobbyServerClientConfiguration).hostFingerprint,
        (configuration as HostLobbyServerClientConfiguration).sessionUpdateToken,
        transport,
        connectionClientId,
        if (requests != null && connectedClientMoniker != null) HideableString(connectedClientMoniker) else null,
        connectedUserSubject?.let { HideableString(it) },
      )
      val request = ClientConnected2LobbyRequest(url, cmd)
      try {
        // The decoded empty body in the result's first element is dropped. Only a thrown exception
        // matters here.
        jsonPostRequest(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) }, LobbyServerApi.EmptyResponse::class, request.additionalHeaders).first
      }
      catch(e: ErrorHttpResponseException) {
        // With no loaded requests the HTTP error passes through unchanged. With them, a 404 is
        // mapped and any other code is rethrown as is.
        if (requests == null) throw e
        when (e.responseCode) {
          404 -> throw LobbySessionNotFoundException(e.presentableMessage, e)
          else -> throw e
        }
      }
    }
    catch(requestError: IOException) {
      logger.info(decryptString(-356117190 + 26248, 356117190 - 5972, seed), requestError)
      // sessionUrl is read again here, so a URL error in the fallback propagates to the caller
      // instead of being logged.
      val request = ClientConnectedLobbyRequest(sessionUrl, ClientConnectedRequest(transport, connectionClientId))
      jsonPostRequest(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) }, LobbyServerApi.EmptyResponse::class, request.additionalHeaders)
    }
    catch(err: Throwable) {
      logger.warn(decryptString(-356117190 + 26249, -356117190 + 8995, seed), err)
    }
  }

  /**
   * Follows the same two-step protocol as clientConnected: a ClientDisconnectedRequest2 with host
   * credentials, then, on IOException, a ClientDisconnectedRequest with only the transport,
   * duration, reason and client id. Other failures are logged as warnings and swallowed.
   */
  public override fun clientDisconnected(
    transport: CodeWithMeTransport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ): Unit {
    val seed = 41344623718964L.toInt()
    val requests = loadRequests()
    if(requests != null && configuration as? HostLobbyServerClientConfiguration == null)
      throw IllegalArgumentException(decryptString(-1268495460 - 26805, -1268495460 - 45723, seed))
    try {
      val url = sessionUrl
      val cmd = ClientDisconnectedRequest2(
        (configuration as HostLobbyServerClientConfiguration).hostFingerprint,
        (configuration as HostLobbyServerClientConfiguration).sessionUpdateToken,
        transport,
        connectionTimeMs,
        disconnectReason,
        connectionClientId,
        if (requests != null && disconnectedClientMoniker != null) HideableString(disconnectedClientMoniker) else null,
        disconnectedUserSubject?.let { HideableString(it) },
      )
      val request = ClientDisconnected2LobbyRequest(url, cmd)
      try {
        jsonPostRequest(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) }, LobbyServerApi.EmptyResponse::class, request.additionalHeaders).first
      }
      catch(e: ErrorHttpResponseException) {
        if (requests == null) throw e
        when (e.responseCode) {
          404 -> throw LobbySessionNotFoundException(e.presentableMessage, e)
          else -> throw e
        }
      }
    }
    catch(requestError: IOException) {
      logger.info(decryptString(-1268495460 - 26808, 1268495460 + 31996, seed), requestError)
      val request = ClientDisconnectedLobbyRequest(sessionUrl, ClientDisconnectedRequest(transport, connectionTimeMs, disconnectReason, connectionClientId))
      jsonPostRequest(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) }, LobbyServerApi.EmptyResponse::class, request.additionalHeaders)
    }
    catch(err: Throwable) {
      // Swallowing here keeps a failed disconnect report from reaching the caller.
      logger.warn(decryptString(-1268495460 - 26807, -1268495460 - 26901, seed), err)
    }
  }

  /**
   * Returns the server's SessionInfoResponse. A 404 becomes LobbySessionNotFoundException only
   * when loadRequests() is non-null.
   */
  public override fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse {
    val requests = loadRequests()
    // This local shadows the parameter. The parameter is the payload passed into the wrapper, and
    // every later use of the name refers to the wrapper.
    val request = SessionInfoLobbyRequest(sessionUrl, request)
    try {
      return jsonPostRequest(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, { lobbyModelClientJsonFormat.decodeFromString<SessionInfoResponse>(it) }, SessionInfoResponse::class, request.additionalHeaders).first
    }
    catch(e: ErrorHttpResponseException) {
      if (requests == null) throw e
      // Every branch throws, so the when only satisfies the return type.
      return when (e.responseCode) {
        404 -> throw LobbySessionNotFoundException(e.presentableMessage, e)
        else -> throw e
      }
    }
  }

  /**
   * Same pattern as sessionInfo, but it posts a JoinRequest and decodes a JoinResponse.
   */
  public override fun join(request: JoinRequest): JoinResponse {
    val requests = loadRequests()
    val request = JoinSessionLobbyRequest(sessionUrl, request)
    try {
      return jsonPostRequest(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, { lobbyModelClientJsonFormat.decodeFromString<JoinResponse>(it) }, JoinResponse::class, request.additionalHeaders).first
    }
    catch(e: ErrorHttpResponseException) {
      if (requests == null) throw e
      return when (e.responseCode) {
        404 -> throw LobbySessionNotFoundException(e.presentableMessage, e)
        else -> throw e
      }
    }
  }

  /**
   * Unlike the client events, there is no fallback and no catch-all. Cast failures, URL errors and
   * HTTP errors all reach the caller.
   */
  public override fun removeSession(): Unit {
    val seed = 10928350295523L.toInt()
    val requests = loadRequests()
    if(requests != null && configuration as? HostLobbyServerClientConfiguration == null)
      throw IllegalArgumentException(decryptString(-1953467280 - 20288, -1953467280 - 5530, seed))
    // The casts run before the try, so with no loaded requests and a non-host configuration the
    // caller gets a ClassCastException.
    val request = RemoveSessionLobbyRequest(sessionUrl, RemoveSessionRequest(
        (configuration as HostLobbyServerClientConfiguration).hostFingerprint,
        (configuration as HostLobbyServerClientConfiguration).sessionUpdateToken))
    try {
      jsonPostRequest(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) }, LobbyServerApi.EmptyResponse::class, request.additionalHeaders).first
    }
    catch(e: ErrorHttpResponseException) {
      if (requests == null) throw e
      when (e.responseCode) {
        404 -> throw LobbySessionNotFoundException(e.presentableMessage, e)
        else -> throw e
      }
    }
  }

  /**
   * Swaps a one-time token for a session token. HTTP errors are not mapped here, so a 404 arrives
   * as ErrorHttpResponseException.
   */
  public override fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse {
    val seed = 76469053764744L.toInt()
    val requests = loadRequests()
    // The condition uses OR, so the call proceeds only when loadRequests() is non-null and the
    // configuration is the guest authorization type.
    if(requests == null || configuration as? LobbyServerSessionGuestClientConfigurationForAuthorization == null)
      throw IllegalArgumentException(decryptString(-1456056630 + 36243, -1456056630 + 24980, seed))
    val request = GetSessionTokenLobbyRequest(sessionUrl, oneTimeToken)
    return jsonPostRequest(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, { lobbyModelClientJsonFormat.decodeFromString<SessionAuthTokenResponse>(it) }, SessionAuthTokenResponse::class, request.additionalHeaders).first
  }

  /**
   * A generic form of the post-and-map-404 sequence that the public methods spell out inline.
   * Being reified, it can pass both the decode type and TResp::class from the call site.
   */
  private inline fun <reified TResp : Any> postWithErrorResponseHandle(request: LobbyRequest): TResp {
    val requests = loadRequests()
    try {
      return jsonPostRequest(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, { lobbyModelClientJsonFormat.decodeFromString<TResp>(it) }, TResp::class, request.additionalHeaders).first
    }
    catch(e: ErrorHttpResponseException) {
      if (requests == null) throw e
      return when (e.responseCode) {
        404 -> throw LobbySessionNotFoundException(e.presentableMessage, e)
        else -> throw e
      }
    }
  }

  /**
   * Holds the encoded message table and a per-index cache of decoded strings used by
   * decryptString.
   */
  companion object {
    // Per-position masks applied to each segment of the packed string table
    private val SEGMENT_KEYS = intArrayOf(87, 8, 103, 54, 52, 94, 15)

    // Key offsets chosen by the low byte of the first encoded character
    private val CHAR_KEY_OFFSETS = intArrayOf(
      28, 154, 149, 227, 120, 138, 32, 79, 176, 95,
      105, 64, 54, 69, 84, 74, 250, 0, 90, 197,
      56, 89, 4, 2, 110, 252, 34, 91, 21, 182,
      202, 1, 30, 16, 12, 237, 101, 15, 42, 169,
      58, 157, 238, 181, 52, 60, 186, 83, 203, 27,
      6, 196, 77, 111, 148, 158, 44, 19, 222, 45,
      152, 41, 190, 200, 98, 3, 107, 177, 113, 174,
      229, 219, 94, 118, 119, 66, 195, 128, 31, 184,
      212, 156, 246, 205, 67, 172, 7, 151, 124, 179,
      9, 75, 70, 35, 135, 216, 68, 207, 24, 170,
      171, 106, 251, 72, 36, 223, 141, 210, 183, 8,
      78, 244, 198, 109, 40, 249, 230, 57, 206, 13,
      139, 62, 131, 25, 234, 199, 122, 81, 76, 26,
      143, 145, 87, 155, 175, 14, 245, 18, 63, 17,
      231, 117, 235, 5, 33, 29, 38, 114, 164, 132,
      125, 215, 243, 112, 108, 166, 240, 137, 188, 228,
      191, 103, 47, 10, 150, 61, 192, 115, 11, 201,
      51, 93, 247, 46, 71, 224, 43, 144, 248, 185,
      136, 189, 159, 253, 193, 88, 255, 217, 214, 50,
      85, 242, 92, 162, 59, 209, 23, 55, 100, 204,
      142, 236, 226, 96, 180, 254, 213, 220, 167, 225,
      187, 208, 133, 127, 239, 147, 140, 20, 39, 97,
      53, 129, 194, 178, 160, 80, 211, 73, 121, 134,
      49, 116, 241, 218, 86, 126, 163, 232, 173, 48,
      65, 165, 161, 102, 123, 82, 99, 221, 104, 146,
      22, 130, 37, 233, 168, 153
    )

    /**
     * These two arrays run in parallel with 17 slots each: an encoded entry and, once requested,
     * its decoded form at the same index.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Each segment after the first is preceded by one character whose code is its length. Position
     * starts at -1 so the increment at the loop top skips that length character, or lands on 0 for
     * the first segment. Once a blob is used up, the loop switches once to the second blob with
     * its own first length and mask, then stops.
     */
    init {
      // Unpacks length-prefixed segments from two packed blobs into the string table
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 13
      var position = -1
      var mask = 88
      var lastPart = false
      while (true) {
        position++
        strings[count++] = decodeSegment(data.substring(position, position + segmentLength), mask)
        position += segmentLength
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        if (lastPart) break
        lastPart = true
        data = ""
        dataLength = data.length
        segmentLength = 54
        position = -1
        mask = 103
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    /**
     * XORs each character with the blob mask XORed with a repeating seven-entry key. For example,
     * index 9 uses SEGMENT_KEYS[2]. The do-while handles the first character before it checks the
     * size.
     */
    private fun decodeSegment(segment: String, mask: Int): String {
      val chars = segment.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (mask xor SEGMENT_KEYS[index % 7])).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes a table entry on first use and caches the result
    private fun decryptString(indexKey: Int, charKey: Int, seed: Int): String {
      // The key pair and seed XOR with a fixed constant, and the low 16 bits pick the table slot.
      // The caller's constants must land inside the 17 entries.
      val index = (indexKey xor seed xor 0xffffd0da.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first character's low byte selects a table offset, which is subtracted from both
        // per-parity keys.
        val offset = CHAR_KEY_OFFSETS[chars[0].code and 0xff]
        val key = charKey xor seed
        // Results below zero wrap into 0..255. For example, a key byte of 10 with offset 30 gives
        // -20, then 236.
        var evenKey = (key and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key uses bits 8 to 15 of charKey XOR seed and wraps the same way.
        var oddKey = ((key and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // This is an 8-bit rotate right by 3, then a XOR with the decoded character, so each
            // character changes the key for the next same-parity one. For example, 0x01 rotates to
            // 0x20.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded text is cached, so later calls with the same index skip decoding and return
        // the interned string.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
