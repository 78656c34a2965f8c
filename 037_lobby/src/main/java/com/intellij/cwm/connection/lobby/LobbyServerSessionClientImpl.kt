/*
 * Sends session lifecycle requests to the Lobby server as JSON POSTs and decodes the JSON replies
 * with lobbyModelClientJsonFormat. The host-only calls (connect, disconnect, remove) require a
 * HostLobbyServerClientConfiguration and send its fingerprint and update token. getSessionToken
 * requires a guest authorization configuration. The connect and disconnect notices first send the
 * newer request shape, fall back to the older shape on IOException, and log other failures of that
 * first attempt instead of throwing. Log and precondition messages come from decodeString, which
 * reads a table built once in the companion init and caches each decoded entry.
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

public class LobbyServerSessionClientImpl(private val configuration: LobbyServerSessionClientConfigurations) :
  LobbyServerClientBase(configuration), LobbyServerSessionClient {
  /**
   * The URI is parsed again from apiBaseUrl on every call, so each request targets that base URL;
   * a malformed value raises URISyntaxException when a request is made, not at construction.
   */
  @Throws(URISyntaxException::class)
  override fun getSessionUrl(): URI = URI(configuration.apiBaseUrl)

  /**
   * Sends notification to Lobby about the session connection event
   *
   * @throws ErrorHttpResponseException http-errors of the fallback request
   */
  override fun clientConnected(transport: CodeWithMeTransport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // The check sits outside the try, so a wrong configuration type throws
    // IllegalArgumentException to the caller instead of being logged; the smart cast it gives lets
    // the body read hostFingerprint and sessionUpdateToken.
    require(configuration is HostLobbyServerClientConfiguration) {
      decodeString(892848840 - 9246, 892848840 - 2014, 40960210261866L.toInt())
    }
    try {
      val request = ClientConnected2LobbyRequest(
        getSessionUrl(),
        ClientConnectedRequest2(
          configuration.hostFingerprint,
          configuration.sessionUpdateToken,
          transport,
          connectionClientId,
          connectedClientMoniker?.let { HideableString(it) },
          connectedUserSubject?.let { HideableString(it) }
        )
      )

      // Only an IOException from this step selects the older request; other exceptions raised
      // here, including a URISyntaxException from getSessionUrl, go to the Throwable handler
      // below.
      postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(request)
    }
    catch (iee: IOException) {
      LobbyServerClientBase.logger.info(decodeString(892848840 - 9243, -892848840 - -5057, 40960210261866L.toInt()), iee)

      // The fallback carries only transport and client id; moniker, user subject and host
      // credentials are dropped. An exception thrown inside this catch block is not caught by the
      // sibling Throwable handler, so fallback failures reach the caller, as the KDoc states.
      val request = ClientConnectedLobbyRequest(getSessionUrl(), ClientConnectedRequest(transport, connectionClientId))
      // jsonPostRequest is called directly rather than through postWithErrorResponseHandle, so a
      // 404 from the older request is not turned into LobbySessionNotFoundException.
      jsonPostRequest(
        request.kind.description,
        request.url,
        request.method,
        request.requestString,
        request.allowedHttpErrorCodes,
        { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) },
        LobbyServerApi.EmptyResponse::class,
        request.additionalHeaders
      )
    }
    catch (t: Throwable) {
      // Failures of the first attempt that are not IOException are logged at warn level and
      // swallowed, so the caller continues.
      LobbyServerClientBase.logger.warn(decodeString(892848840 - 9244, 892848840 - 8748, 40960210261866L.toInt()), t)
    }
  }

  /**
   * Sends notification to Lobby about the session disconnection event
   *
   * @throws ErrorHttpResponseException http-errors of the fallback request
   */
  override fun clientDisconnected(
    transport: CodeWithMeTransport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    // As in clientConnected, the precondition is outside the try, so a non-host configuration
    // throws to the caller.
    require(configuration is HostLobbyServerClientConfiguration) {
      decodeString(-1346613180 + -(-7474).toChar().code, 1346613180 + (-6676).toChar().code, 103767756545212L.toInt())
    }
    try {
      val request = ClientDisconnected2LobbyRequest(
        getSessionUrl(),
        ClientDisconnectedRequest2(
          configuration.hostFingerprint,
          configuration.sessionUpdateToken,
          transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId,
          disconnectedClientMoniker?.let { HideableString(it) },
          disconnectedUserSubject?.let { HideableString(it) }
        )
      )

      postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(request)
    }
    catch (iee: IOException) {
      LobbyServerClientBase.logger.info(decodeString(-1346613180 + -(-7473).toChar().code, 1346613180 + (-9641).toChar().code, 103767756545212L.toInt()), iee)

      // Mirrors the connect fallback: the older request keeps timing, reason and client id but
      // omits moniker, subject and host credentials, and its failures propagate out of this catch
      // block.
      val request = ClientDisconnectedLobbyRequest(getSessionUrl(), ClientDisconnectedRequest(transport, connectionTimeMs, disconnectReason, connectionClientId))
      jsonPostRequest(
        request.kind.description,
        request.url,
        request.method,
        request.requestString,
        request.allowedHttpErrorCodes,
        { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) },
        LobbyServerApi.EmptyResponse::class,
        request.additionalHeaders
      )
    }
    catch (t: Throwable) {
      // Non-IO failures of the first attempt end here and are not rethrown.
      LobbyServerClientBase.logger.warn(decodeString(-1346613180 + -(-7472).toChar().code, -1346744250 - -(-18732).toChar().code, 103767756545212L.toInt()), t)
    }
  }

  /**
   * Requests information about the session.
   *
   * @throws ErrorHttpResponseException
   * @throws LobbySessionNotFoundException
   */
  override fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse {
    // There is no configuration check, so any configuration may query, and a 404 surfaces as
    // LobbySessionNotFoundException.
    val sessionRequest = SessionInfoLobbyRequest(getSessionUrl(), request)
    return postWithErrorResponseHandle<SessionInfoResponse>(sessionRequest)
  }

  /**
   * Sends request to Session of Lobby about joining the session
   */
  override fun join(request: JoinRequest): JoinResponse {
    // As with sessionInfo, the request is forwarded unchanged and a 404 is raised as
    // LobbySessionNotFoundException.
    val sessionRequest = JoinSessionLobbyRequest(getSessionUrl(), request)
    return postWithErrorResponseHandle<JoinResponse>(sessionRequest)
  }

  /**
   * Request the host-session removing from Lobby
   */
  override fun removeSession() {
    // Unlike the notices, removal has no try, so every HTTP or IO failure reaches the caller.
    require(configuration is HostLobbyServerClientConfiguration) {
      decodeString(-1938787440 - -2911, 1938787440 - 1599, 9687090040613L.toInt())
    }
    val request = RemoveSessionLobbyRequest(getSessionUrl(), RemoveSessionRequest(configuration.hostFingerprint, configuration.sessionUpdateToken))
    postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(request)
  }

  /**
   * Request the session Auth Token
   */
  override fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse {
    // The run block only groups the precondition with building the request; the configuration is
    // checked but none of its fields are read.
    val request = run {
      require(configuration is LobbyServerSessionGuestClientConfigurationForAuthorization) {
        decodeString(816435030 + 22871, 816435030 + 13749, 140139671443809L.toInt())
      }
      GetSessionTokenLobbyRequest(getSessionUrl(), oneTimeToken)
    }

    // This bypasses postWithErrorResponseHandle, so a 404 stays an ErrorHttpResponseException;
    // only the first element of the result, the decoded body, is returned.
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
   * Inline and reified so that TResp::class and the typed decodeFromString call come from the
   * caller's type argument; every request field is forwarded unchanged and the first element of
   * the result is returned.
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
    }
    catch (e: ErrorHttpResponseException) {
      // Only 404 is translated, keeping the server's presentable message and the original
      // exception as the cause; every other code is rethrown unchanged.
      when (e.responseCode) {
        404 -> {
          throw LobbySessionNotFoundException(e.presentableMessage, e)
        }
        else -> throw e
      }
    }
  }

  companion object {
    // Encrypted string table, filled once from the packed sources below
    private val encodedStrings: Array<String?>
    /**
     * Filled lazily by decodeString, one slot per table index, so later calls for the same index
     * reuse the stored String.
     */
    private val decodedStrings: Array<String?>

    // Key shift selected by the first character of an encrypted string
    private val keyShifts = intArrayOf(
      40, 209, 73, 144, 33, 75, 24, 56, 236, 120,
      97, 119, 125, 240, 128, 198, 220, 46, 163, 234,
      247, 6, 81, 189, 72, 151, 9, 187, 34, 134,
      79, 251, 92, 173, 122, 135, 193, 29, 248, 175,
      170, 91, 57, 44, 90, 253, 12, 114, 254, 66,
      14, 20, 223, 104, 101, 13, 226, 212, 117, 27,
      141, 8, 23, 231, 243, 124, 61, 103, 116, 43,
      235, 25, 45, 36, 171, 17, 182, 2, 48, 237,
      37, 83, 176, 16, 210, 30, 115, 136, 166, 195,
      102, 160, 149, 19, 108, 222, 98, 241, 155, 196,
      11, 26, 208, 239, 186, 150, 87, 0, 204, 67,
      145, 143, 225, 80, 224, 185, 38, 21, 88, 245,
      161, 227, 255, 131, 59, 118, 215, 211, 153, 85,
      96, 192, 39, 99, 162, 47, 10, 129, 51, 168,
      219, 165, 190, 50, 31, 207, 22, 82, 65, 157,
      200, 244, 221, 74, 49, 111, 147, 41, 242, 58,
      126, 246, 89, 183, 140, 1, 199, 178, 86, 35,
      197, 218, 206, 127, 121, 205, 100, 164, 62, 139,
      18, 52, 84, 77, 5, 172, 214, 249, 132, 68,
      15, 105, 71, 112, 174, 201, 252, 42, 202, 63,
      53, 28, 7, 94, 184, 123, 32, 138, 156, 191,
      181, 179, 130, 70, 60, 107, 228, 152, 64, 158,
      113, 238, 142, 3, 137, 188, 217, 180, 4, 177,
      194, 167, 133, 250, 233, 232, 146, 95, 110, 106,
      229, 54, 76, 230, 78, 216, 93, 55, 148, 154,
      169, 109, 159, 203, 213, 69
    )

    /**
     * Each packed source is split into segments: the first segment is 13 chars long, and the char
     * after each segment gives the next one's length. Each char is XORed with 64 xor a key picked
     * by its position mod 7, and the results are stored in order. When the first source is used
     * up, the loop runs once more on a second source whose first length is '6'.code, then stops.
     */
    init {
      val strings = arrayOfNulls<String>(17)
      var index = 0
      var concatSource = ""
      var sourceLength = concatSource.length
      var strKey = 13
      var log = -1
      var firstSource = true
      while (true) {
        // log starts at -1, so this increment makes the first segment begin at 0; for later
        // segments it steps past the length char.
        log++
        val chars = concatSource.substring(log, log + strKey).toCharArray()
        var charPosIndex = 0
        do {
          val transform = when (charPosIndex % 7) {
            0 -> 35
            1 -> 53
            2 -> 68
            3 -> 108
            4 -> 105
            5 -> 98
            else -> 21
          }
          // Example: at position 1 the transform is 53, so the char is XORed with 64 xor 53 = 117.
          chars[charPosIndex] = (chars[charPosIndex].code xor (64 xor transform)).toChar()
          charPosIndex++
        } while (charPosIndex < chars.size)
        strings[index++] = String(chars).intern()
        // This moves log to the char just after the segment; while that char is still inside the
        // source, it is read as the next segment's length.
        log += strKey
        if (log < sourceLength) {
          // each following segment starts with its own length
          strKey = concatSource[log].code
          continue
        }
        // firstSource lets the second source run exactly once; when it is used up the loop ends.
        if (!firstSource) {
          break
        }
        firstSource = false
        concatSource = ""
        sourceLength = concatSource.length
        strKey = '6'.code
        log = -1
      }
      // decodedStrings is sized like strings, so any index valid in one is valid in the other.
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // Callers' arithmetic is evaluated first; only the low 16 bits of id xor salt xor the fixed
      // mask select the table slot.
      val index = (id xor salt xor 0xfffff1c3.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first encoded char, masked to one byte, picks a shift from keyShifts, so strings
        // with different first chars get different keys from the same seed.
        val shift = keyShifts[chars[0].code and 0xff]
        val mixed = seed xor salt
        // Two start keys come from seed xor salt: evenKey from its low byte, oddKey from its
        // second byte, each reduced by the shift and wrapped into 0..255. Example: low byte 10 and
        // shift 40 give 10 - 40 = -30, and -30 + 256 = 226.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions keep separate running keys. After a char is XORed, its key is
        // rotated right by 3 bits within a byte and XORed with the decoded char, so each output
        // char depends on every earlier char of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Because the result is cached, later calls that map to this slot return the stored String
        // without decoding, whatever seed and salt they pass.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
