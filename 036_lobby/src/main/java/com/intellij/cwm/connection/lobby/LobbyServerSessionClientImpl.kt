/*
 * Reports host client connect and disconnect events, session removal, session info lookups, joins
 * and guest session-token exchanges to a lobby server, each sent through jsonPostRequest with the
 * request object's URL, method and headers under the configured API base URL. Host operations
 * require a host configuration and read its fingerprint and session update token; the token
 * exchange requires a guest authorization configuration. Connect and disconnect first send a newer
 * request shape and, on an IOException, resend an older shape without the host fields, while any
 * other failure of the first attempt is only logged. Most calls pass through a shared helper that
 * turns an HTTP 404 into a session-not-found exception. Message texts come from an encoded table
 * in the companion object, decoded lazily per index.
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
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

class LobbyServerSessionClientImpl(private val configuration: LobbyServerSessionClientConfigurations) : LobbyServerClientBase(configuration), LobbyServerSessionClient {
  /**
   * Rebuilt from configuration.apiBaseUrl on every access, so a malformed base URL throws
   * URISyntaxException at each use rather than once at construction.
   */
  override val sessionUrl: URI
    get() = URI(configuration.apiBaseUrl)

  override fun clientConnected(
    transport: CodeWithMeTransport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // The check sits outside the try, so its IllegalArgumentException reaches the caller instead
    // of being swallowed below; the smart cast is what lets the request read hostFingerprint and
    // sessionUpdateToken.
    require(configuration is HostLobbyServerClientConfiguration) { decryptString(1206163424, 1206163797, 1206164387) }

    try {
      // Moniker and subject are wrapped in HideableString only when non-null; a null argument
      // stays null in the request.
      val request = ClientConnectedRequest2(
        hostFingerprint = configuration.hostFingerprint,
        sessionUpdateToken = configuration.sessionUpdateToken,
        transport = transport,
        connectionClientId = connectionClientId,
        connectedClientMoniker = connectedClientMoniker?.let { HideableString(it) },
        connectedUserSubject = connectedUserSubject?.let { HideableString(it) }
      )
      ClientConnected2LobbyRequest(sessionUrl = this.sessionUrl, request = request).postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>()
    }
    catch (ex: IOException) {
      // The fallback carries only transport and client id and calls jsonPostRequest directly, so
      // it gets no 404 mapping; an exception thrown here escapes the method, because the Throwable
      // branch covers only the try block.
      logger.info(decryptString(1206163431, -1206175064, 1206164387), ex)
      ClientConnectedLobbyRequest(
        sessionUrl = this.sessionUrl,
        clientConnectedRequest = ClientConnectedRequest(
          transport = transport,
          connectionClientId = connectionClientId
        )
      )
        .let { jsonPostRequest<LobbyServerApi.EmptyResponse>(it.kind.description, it.url, it.method, it.requestString, it.allowedHttpErrorCodes, lobbyModelClientJsonFormat, it.additionalHeaders) }
    }
    catch (ex: Throwable) {
      // Any non-IO failure of the first attempt, including the helper's 404 exception unless it is
      // an IOException, is logged at warn level and not rethrown.
      logger.warn(decryptString(1206163430, 1206181994, 1206164387), ex)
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
    // Same host-configuration precondition as clientConnected, checked before the try so it is
    // never swallowed.
    require(configuration is HostLobbyServerClientConfiguration) { decryptString(1916087879, -1916076175, 1916084750) }

    try {
      val request = ClientDisconnectedRequest2(
        hostFingerprint = configuration.hostFingerprint,
        sessionUpdateToken = configuration.sessionUpdateToken,
        transport = transport,
        connectionTimeMs = connectionTimeMs,
        disconnectReason = disconnectReason,
        connectionClientId = connectionClientId,
        disconnectedClientMoniker = disconnectedClientMoniker?.let { HideableString(it) },
        disconnectedUserSubject = disconnectedUserSubject?.let { HideableString(it) }
      )
      ClientDisconnected2LobbyRequest(sessionUrl = sessionUrl, request = request).postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>()
    }
    catch (ex: IOException) {
      // The older disconnect request keeps connection time and reason but drops fingerprint,
      // token, moniker and subject; as in clientConnected, a failure here propagates to the
      // caller.
      logger.info(decryptString(1916087876, -1916107290, 1916084750), ex)
      ClientDisconnectedLobbyRequest(
        sessionUrl = this.sessionUrl,
        clientDisconnectedRequest = ClientDisconnectedRequest(
          transport = transport,
          connectionTimeMs = connectionTimeMs,
          disconnectReason = disconnectReason,
          connectionClientId = connectionClientId
        )
      )
        .let { jsonPostRequest<LobbyServerApi.EmptyResponse>(it.kind.description, it.url, it.method, it.requestString, it.allowedHttpErrorCodes, lobbyModelClientJsonFormat, it.additionalHeaders) }
    }
    catch (ex: Throwable) {
      // Other failures of the first attempt are logged and dropped, so a disconnect report never
      // fails the caller except through the precondition or the fallback.
      logger.warn(decryptString(1916087877, -1916092441, 1916084750), ex)
    }
  }

  /**
   * No configuration check, so host and guest clients alike can query; a 404 becomes
   * LobbySessionNotFoundException and other errors propagate.
   */
  override fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse {
    return SessionInfoLobbyRequest(sessionUrl = sessionUrl, request = request).postWithErrorResponseHandle()
  }

  override fun join(request: JoinRequest): JoinResponse {
    return JoinSessionLobbyRequest(sessionUrl = sessionUrl, joinRequest = request).postWithErrorResponseHandle()
  }

  override fun removeSession() {
    // Unlike connect and disconnect there is no fallback or catch here, so every request failure
    // reaches the caller.
    require(configuration is HostLobbyServerClientConfiguration) { decryptString(1979024526, -1979034184, 1979025607) }

    val removeSessionRequest = RemoveSessionRequest(configuration.hostFingerprint, configuration.sessionUpdateToken)
    RemoveSessionLobbyRequest(sessionUrl = sessionUrl, removeSessionRequest = removeSessionRequest)
      .postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>()
  }

  override fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse {
    // This call bypasses postWithErrorResponseHandle, so a 404 stays an
    // ErrorHttpResponseException; first takes the parsed response out of the returned pair.
    require(configuration is LobbyServerSessionGuestClientConfigurationForAuthorization) { decryptString(908109437, 908107375, 908110386) }
    val request = GetSessionTokenLobbyRequest(sessionUrl = sessionUrl, token = oneTimeToken)
    return jsonPostRequest<SessionAuthTokenResponse>(request.kind.description, request.url, request.method, request.requestString, request.allowedHttpErrorCodes, lobbyModelClientJsonFormat, request.additionalHeaders).first
  }

  /**
   * Reified so the response type is available at run time for parsing with
   * lobbyModelClientJsonFormat; only a 404 is remapped, keeping the original exception as cause
   * and its presentable message, and every other HTTP error is rethrown unchanged.
   */
  private inline fun <reified TResp : Any> LobbyRequest.postWithErrorResponseHandle(): TResp {
    try {
      return jsonPostRequest<TResp>(kind.description, url, method, requestString, allowedHttpErrorCodes, lobbyModelClientJsonFormat, additionalHeaders).first
    }
    catch (ex: ErrorHttpResponseException) {
      if (ex.responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
        throw ex
      }
      else throw LobbySessionNotFoundException(ex.presentableMessage, ex)
    }
  }

  companion object {
    // Per-position masks applied while unpacking the encoded string table.
    private val SEGMENT_MASKS = intArrayOf(18, 91, 71, 105, 64, 43, 18)

    // Seed lookup by the first char of an encoded string.
    private val SEED_TABLE = intArrayOf(
      245, 115, 31, 192, 5, 70, 63, 134, 127, 61,
      179, 176, 230, 109, 147, 185, 227, 213, 75, 119,
      9, 18, 76, 212, 191, 201, 66, 4, 62, 67,
      251, 232, 84, 88, 60, 95, 49, 180, 55, 253,
      252, 163, 32, 73, 21, 69, 181, 197, 173, 214,
      187, 22, 12, 118, 154, 121, 195, 222, 170, 123,
      107, 1, 113, 143, 225, 138, 108, 177, 111, 198,
      207, 38, 205, 243, 204, 14, 146, 190, 235, 166,
      130, 39, 40, 106, 0, 86, 11, 248, 237, 91,
      203, 23, 234, 153, 77, 137, 112, 81, 29, 233,
      210, 24, 125, 242, 140, 52, 126, 87, 100, 224,
      238, 218, 8, 98, 124, 164, 129, 151, 120, 188,
      236, 215, 33, 57, 229, 110, 41, 97, 19, 54,
      65, 99, 139, 160, 80, 44, 155, 53, 48, 142,
      10, 157, 128, 217, 196, 94, 141, 59, 82, 35,
      169, 200, 90, 92, 189, 168, 206, 104, 220, 85,
      183, 42, 102, 105, 96, 239, 36, 2, 17, 149,
      228, 78, 56, 83, 240, 3, 43, 247, 20, 244,
      159, 132, 133, 135, 250, 231, 161, 208, 72, 172,
      58, 221, 219, 37, 202, 6, 25, 223, 167, 103,
      79, 68, 199, 45, 34, 226, 51, 178, 148, 122,
      194, 174, 193, 93, 114, 116, 117, 47, 144, 150,
      13, 101, 209, 165, 50, 184, 28, 241, 131, 15,
      46, 7, 27, 152, 211, 255, 16, 158, 216, 71,
      186, 246, 74, 156, 182, 171, 136, 26, 89, 254,
      145, 162, 175, 249, 30, 64
    )

    // Strings are kept encoded and decoded on first use.
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings, one slot per table entry, filled on the first decode of
     * each index.
     */
    private val decodedStrings = arrayOfNulls<String>(17)

    // Each blob is a run of segments; every segment after the first is prefixed by its length char.
    private fun unpackStrings(): Array<String?> {
      // Each triple gives a blob, the length of its first segment and an XOR key; segments are
      // stored in order, so the table index of a string is its position across both blobs.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("", 13, 120), Triple("", 54, 79))) {
        var start = 0
        var length = firstLength
        while (true) {
          val chars = blob.substring(start, start + length).toCharArray()
          for (i in chars.indices) {
            // The mask cycles every seven chars, e.g. position 8 uses SEGMENT_MASKS[1], combined
            // with the blob key before the XOR.
            chars[i] = (chars[i].code xor (key xor SEGMENT_MASKS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          start += length
          if (start >= blob.length) break
          // After each segment the next char is read as the following segment's length and
          // skipped, which is why start advances once more.
          length = blob[start].code
          start++
        }
      }
      return strings
    }

    private fun decryptString(first: Int, second: Int, key: Int): String {
      // The low 16 bits of first xor key xor 0xc40 pick the slot; it must fall in 0..16 or the
      // array access throws, e.g. first xor key equal to 0xc43 selects slot 3.
      val index = (first xor key xor 0xc40) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // SEED_TABLE has 256 entries, so masking the first char to its low byte always yields a
        // valid position.
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = second xor key
        // Low byte of second xor key seeds even positions and the next byte seeds odd ones, each
        // reduced by the seed and wrapped into 0..255, e.g. byte 10 with seed 30 gives -20 + 256 =
        // 236.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) oddKey += 256
        // Even and odd positions keep separate running keys, so each char depends on every earlier
        // char of the same parity and decoding must start at index 0.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The shift pair is an 8-bit rotate right by three, e.g. 0x01 becomes 0x20, then the
            // decoded char is mixed in and the result masked to a byte.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Once cached, later calls for this index return the stored text without using second, so
        // only the first decode's key bytes matter.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
