/*
 * Sends session lifecycle calls to a lobby server as JSON POST requests. These calls announce that
 * a client connected or disconnected, fetch session info, join or remove a session, and exchange a
 * one-time token for a session token. Each call builds a request object aimed at sessionUrl and
 * passes its kind, method, body, allowed error codes and extra headers to the inherited
 * jsonPostRequest, together with a decoder that uses lobbyModelClientJsonFormat. Host-only calls
 * first require a HostLobbyServerClientConfiguration, and the token exchange requires the guest
 * authorization configuration. Log and require messages come from a table that the companion
 * object fills at class initialization and decodes lazily, one slot at a time.
 */
package com.intellij.cwm.connection.lobby

import com.intellij.cwm.connection.lobby.LobbyServerApi.EmptyResponse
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

/**
 * Keeping configuration as a private val lets the compiler smart-cast it after each require check,
 * so the host fields can be read without an explicit cast.
 */
class LobbyServerSessionClientImpl(private val configuration: LobbyServerSessionClientConfigurations) : LobbyServerClientBase(configuration), LobbyServerSessionClient {
  /**
   * The URI is parsed from apiBaseUrl again on every access, so a malformed base URL does not fail
   * at construction but throws URISyntaxException wherever sessionUrl is read.
   */
  override val sessionUrl: URI @Throws(URISyntaxException::class) get() = URI(configuration.apiBaseUrl)

  /**
   * Tries the second request format first, which carries the host fingerprint, the session update
   * token and the optional moniker and subject. Success returns at once. An IOException falls
   * through to the older format, while any other failure is logged as a warning and swallowed.
   */
  override fun clientConnected(
    transport: CodeWithMeTransport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    // The check sits outside the try, so a non-host configuration reaches the caller as
    // IllegalArgumentException instead of being logged.
    require(configuration is HostLobbyServerClientConfiguration) { decodeString(-1596075214, 1596095387, 132716085515994L.toInt()) }
    try {
      val url = sessionUrl
      val lobbyContext: HostLobbyServerClientConfiguration = configuration
      val hostFingerprint = lobbyContext.hostFingerprint
      val sessionUpdateToken = lobbyContext.sessionUpdateToken
      val request: ClientConnected2LobbyRequest = ClientConnected2LobbyRequest(
        url = url,
        body = ClientConnectedRequest2(
          hostFingerprint = hostFingerprint,
          sessionUpdateToken = sessionUpdateToken,
          transport = transport,
          connectionClientId = connectionClientId,
          connectedClientMoniker = connectedClientMoniker?.let { HideableString(it) },
          connectedUserSubject = connectedUserSubject?.let { HideableString(it) },
        )
      )
      // The inner try limits 404 mapping to the POST itself, so a URI or request-building failure
      // is never reported as a missing session.
      try {
        jsonPostRequest(
          presentableName = request.kind.description,
          url = request.url,
          method = request.method,
          body = request.requestString,
          allowedHttpErrorCodes = request.allowedHttpErrorCodes,
          responseHandler = { lobbyModelClientJsonFormat.decodeFromString<EmptyResponse>(it) },
          responseClass = EmptyResponse::class,
          extraHeaders = request.additionalHeaders
        )
      }
      catch (e: ErrorHttpResponseException) {
        // Whether the mapped exception survives depends on the outer catches: if it is an
        // IOException it triggers the fallback, otherwise the Throwable branch logs it and
        // returns.
        if (e.responseCode == 404) {
          throw LobbySessionNotFoundException(e.presentableMessage, e)
        }
        throw e
      }
      // Returning here is what keeps the fallback request from being sent after a successful call.
      return
    }
    catch (e: IOException) {
      // Logged at info because the method recovers by falling through to the older request below.
      logger.info(decodeString(-1596075211, 1596087839, 132716085515994L.toInt()), e)
    }
    catch (e: Throwable) {
      // Every non-IO failure, including URISyntaxException from sessionUrl, ends the call quietly
      // without trying the older format.
      logger.warn(decodeString(-1596075212, 1596066167, 132716085515994L.toInt()), e)
      return
    }
    // After an I/O failure the first version of the request is sent instead
    val request: ClientConnectedLobbyRequest = ClientConnectedLobbyRequest(
      url = sessionUrl,
      body = ClientConnectedRequest(
        transport = transport,
        connectionClientId = connectionClientId
      )
    )
    // The fallback has no handler, so its failures, including HTTP error responses, reach the
    // caller without 404 mapping.
    jsonPostRequest(
      presentableName = request.kind.description,
      url = request.url,
      method = request.method,
      body = request.requestString,
      allowedHttpErrorCodes = request.allowedHttpErrorCodes,
      responseHandler = { lobbyModelClientJsonFormat.decodeFromString<EmptyResponse>(it) },
      responseClass = EmptyResponse::class,
      extraHeaders = request.additionalHeaders
    )
  }

  /**
   * Follows the same two-step scheme as clientConnected: the second format carries host
   * credentials and optional identity fields, and an IOException falls back to the older format,
   * which keeps only transport, duration, reason and client id.
   */
  override fun clientDisconnected(
    transport: CodeWithMeTransport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?,
  ) {
    // Checked before the try, so a wrong configuration type is thrown to the caller rather than
    // logged.
    require(configuration is HostLobbyServerClientConfiguration) { decodeString(493401844, -493402270, 94806614700822L.toInt()) }
    try {
      val url = sessionUrl
      val lobbyContext: HostLobbyServerClientConfiguration = configuration
      val hostFingerprint = lobbyContext.hostFingerprint
      val sessionUpdateToken = lobbyContext.sessionUpdateToken
      val request: ClientDisconnected2LobbyRequest = ClientDisconnected2LobbyRequest(
        url = url,
        body = ClientDisconnectedRequest2(
          hostFingerprint = hostFingerprint,
          sessionUpdateToken = sessionUpdateToken,
          transport = transport,
          connectionTimeMs = connectionTimeMs,
          disconnectReason = disconnectReason,
          connectionClientId = connectionClientId,
          disconnectedClientMoniker = disconnectedClientMoniker?.let { HideableString(it) },
          disconnectedUserSubject = disconnectedUserSubject?.let { HideableString(it) },
        )
      )
      // As in clientConnected, only errors raised by this POST are inspected for a 404 status.
      try {
        jsonPostRequest(
          presentableName = request.kind.description,
          url = request.url,
          method = request.method,
          body = request.requestString,
          allowedHttpErrorCodes = request.allowedHttpErrorCodes,
          responseHandler = { lobbyModelClientJsonFormat.decodeFromString<EmptyResponse>(it) },
          responseClass = EmptyResponse::class,
          extraHeaders = request.additionalHeaders
        )
      }
      catch (e: ErrorHttpResponseException) {
        // The outer Throwable catch logs and swallows this unless it is also an IOException, in
        // which case the older request is tried.
        if (e.responseCode == 404) {
          throw LobbySessionNotFoundException(e.presentableMessage, e)
        }
        throw e
      }
      // Skips the fallback once the newer request has succeeded.
      return
    }
    catch (e: IOException) {
      // Not rethrown, so control continues to the older request format.
      logger.info(decodeString(493401847, -493388336, 94806614700822L.toInt()), e)
    }
    catch (e: Throwable) {
      // Ends the call without the fallback and without telling the caller.
      logger.warn(decodeString(493401846, -493393917, 94806614700822L.toInt()), e)
      return
    }
    // After an I/O failure the first version of the request is sent instead
    val request: ClientDisconnectedLobbyRequest = ClientDisconnectedLobbyRequest(
      url = sessionUrl,
      body = ClientDisconnectedRequest(
        transport = transport,
        connectionTimeMs = connectionTimeMs,
        disconnectReason = disconnectReason,
        connectionClientId = connectionClientId
      )
    )
    // Runs outside any try, so an error here propagates unchanged.
    jsonPostRequest(
      presentableName = request.kind.description,
      url = request.url,
      method = request.method,
      body = request.requestString,
      allowedHttpErrorCodes = request.allowedHttpErrorCodes,
      responseHandler = { lobbyModelClientJsonFormat.decodeFromString<EmptyResponse>(it) },
      responseClass = EmptyResponse::class,
      extraHeaders = request.additionalHeaders
    )
  }

  /**
   * No configuration check, so this call works with host and guest configurations alike, and a 404
   * surfaces as LobbySessionNotFoundException.
   */
  override fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse {
    return postWithErrorResponseHandle(
      SessionInfoLobbyRequest(
        url = sessionUrl,
        body = request
      )
    )
  }

  /**
   * Forwards the caller's JoinRequest unchanged, and a 404 reply becomes
   * LobbySessionNotFoundException.
   */
  override fun join(request: JoinRequest): JoinResponse {
    return postWithErrorResponseHandle(
      JoinSessionLobbyRequest(
        url = sessionUrl,
        body = request
      )
    )
  }

  /**
   * Only a host configuration has the fingerprint and update token that the removal body needs,
   * and the reply is decoded as an empty response and discarded.
   */
  override fun removeSession() {
    require(configuration is HostLobbyServerClientConfiguration) { decodeString(694828514, -694825868, 28410513848320L.toInt()) }
    postWithErrorResponseHandle<EmptyResponse>(RemoveSessionLobbyRequest(
      url = sessionUrl,
      body = RemoveSessionRequest(
        hostFingerprint = configuration.hostFingerprint,
        sessionUpdateToken = configuration.sessionUpdateToken
      )
    ))
  }

  /**
   * Calls jsonPostRequest directly instead of postWithErrorResponseHandle, so a 404 here stays an
   * ErrorHttpResponseException.
   */
  override fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse {
    require(configuration is LobbyServerSessionGuestClientConfigurationForAuthorization) { decodeString(1446132225, -1446131162, 87177800056805L.toInt()) }
    val request = GetSessionTokenLobbyRequest(
      url = sessionUrl,
      token = oneTimeToken
    )
    // The request is built from the one-time token alone, and only the first component of the
    // returned pair, the decoded body, is handed back.
    return jsonPostRequest(
      presentableName = request.kind.description,
      url = request.url,
      method = request.method,
      body = request.requestString,
      allowedHttpErrorCodes = request.allowedHttpErrorCodes,
      responseHandler = { lobbyModelClientJsonFormat.decodeFromString<SessionAuthTokenResponse>(it) },
      responseClass = SessionAuthTokenResponse::class,
      extraHeaders = request.additionalHeaders
    ).first
  }

  /**
   * The function must be inline so that TResp can be reified, which lets both
   * decodeFromString<TResp> and TResp::class see the concrete response type at each call site.
   */
  private inline fun <reified TResp : Any> postWithErrorResponseHandle(request: LobbyRequest): TResp {
    try {
      return jsonPostRequest(
        presentableName = request.kind.description,
        url = request.url,
        method = request.method,
        body = request.requestString,
        allowedHttpErrorCodes = request.allowedHttpErrorCodes,
        responseHandler = { lobbyModelClientJsonFormat.decodeFromString<TResp>(it) },
        responseClass = TResp::class,
        extraHeaders = request.additionalHeaders
      ).first
    }
    catch (e: ErrorHttpResponseException) {
      // A 404 is read as a missing session and wrapped so callers can catch it specifically, and
      // any other status is rethrown unchanged.
      if (e.responseCode == 404) {
        throw LobbySessionNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  /**
   * Both arrays have 17 slots: encodedStrings is filled once during class initialization, and
   * decodedStrings caches each slot after its first decode.
   */
  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Splits the two length-prefixed blobs into the encoded constants of this class
    init {
      // The fixed size of 17 caps the number of segments, so one more segment would make the store
      // below throw ArrayIndexOutOfBoundsException.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var segmentLength = 13
      var position = -1
      var key = 122
      var lastBlob = false
      // Each pass takes segmentLength characters and XORs each with key xor a mask chosen by the
      // index mod 7. It then stores the result and reads the next length from the character that
      // follows the segment.
      while (true) {
        // position starts at -1 and afterwards rests on a length character, so this increment
        // moves it to the first character of the segment.
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          val mask = when (index % 7) {
            0 -> 121
            1 -> 30
            2 -> 71
            3 -> 53
            4 -> 59
            5 -> 84
            else -> 78
          }
          // Because the mask cycles with period 7 but is combined with a per-blob key, the same
          // index yields different masks in the two blobs.
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        // After this step position points at the character just past the segment, which is either
        // the next length prefix or the end of the blob.
        position += segmentLength
        if (position < blobLength) {
          // The length is the raw code of that character, so a segment can be up to 65535
          // characters long.
          segmentLength = blob[position].code
          continue
        }
        // The flag ends the loop after the second blob, whose first segment length and key are set
        // just below.
        if (lastBlob) {
          break
        }
        blob = ""
        blobLength = "".length
        segmentLength = 54
        position = -1
        key = 53
        lastBlob = true
      }
      encodedStrings = strings
      // A null entry means the slot has not been decoded yet, and decodeString relies on that.
      decodedStrings = arrayOfNulls(17)
    }

    // Decodes one of the encoded constants and caches the result
    private fun decodeString(selector: Int, keyBits: Int, mixer: Int): String {
      // Only the low 16 bits are kept, and the result must fall within 0..16 or the array access
      // throws.
      val slot = (selector xor mixer xor -0x3a15) and 0xffff
      // This check-then-store has no locking.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character selects an offset from a 256-entry table,
        // and the else branch covers 255.
        val offset = when (chars[0].code and 0xff) {
          0 -> 177
          1 -> 84
          2 -> 53
          3 -> 94
          4 -> 2
          5 -> 48
          6 -> 19
          7 -> 43
          8 -> 89
          9 -> 208
          10 -> 96
          11 -> 32
          12 -> 113
          13 -> 38
          14 -> 37
          15 -> 117
          16 -> 156
          17 -> 231
          18 -> 179
          19 -> 125
          20 -> 124
          21 -> 234
          22 -> 0
          23 -> 61
          24 -> 83
          25 -> 120
          26 -> 247
          27 -> 106
          28 -> 191
          29 -> 57
          30 -> 244
          31 -> 18
          32 -> 39
          33 -> 135
          34 -> 82
          35 -> 115
          36 -> 183
          37 -> 240
          38 -> 181
          39 -> 186
          40 -> 110
          41 -> 123
          42 -> 42
          43 -> 121
          44 -> 202
          45 -> 139
          46 -> 227
          47 -> 184
          48 -> 45
          49 -> 90
          50 -> 116
          51 -> 248
          52 -> 26
          53 -> 205
          54 -> 87
          55 -> 225
          56 -> 150
          57 -> 168
          58 -> 127
          59 -> 173
          60 -> 237
          61 -> 144
          62 -> 193
          63 -> 108
          64 -> 206
          65 -> 232
          66 -> 133
          67 -> 222
          68 -> 69
          69 -> 195
          70 -> 163
          71 -> 251
          72 -> 78
          73 -> 200
          74 -> 13
          75 -> 6
          76 -> 159
          77 -> 86
          78 -> 180
          79 -> 190
          80 -> 239
          81 -> 166
          82 -> 119
          83 -> 47
          84 -> 36
          85 -> 35
          86 -> 112
          87 -> 7
          88 -> 95
          89 -> 50
          90 -> 228
          91 -> 224
          92 -> 226
          93 -> 188
          94 -> 28
          95 -> 79
          96 -> 218
          97 -> 241
          98 -> 245
          99 -> 230
          100 -> 88
          101 -> 55
          102 -> 210
          103 -> 99
          104 -> 252
          105 -> 178
          106 -> 187
          107 -> 27
          108 -> 20
          109 -> 203
          110 -> 63
          111 -> 77
          112 -> 175
          113 -> 22
          114 -> 145
          115 -> 147
          116 -> 170
          117 -> 15
          118 -> 130
          119 -> 212
          120 -> 21
          121 -> 122
          122 -> 67
          123 -> 194
          124 -> 255
          125 -> 254
          126 -> 250
          127 -> 204
          128 -> 52
          129 -> 223
          130 -> 33
          131 -> 59
          132 -> 242
          133 -> 8
          134 -> 73
          135 -> 10
          136 -> 172
          137 -> 118
          138 -> 238
          139 -> 196
          140 -> 129
          141 -> 102
          142 -> 136
          143 -> 71
          144 -> 40
          145 -> 192
          146 -> 109
          147 -> 161
          148 -> 72
          149 -> 34
          150 -> 107
          151 -> 1
          152 -> 4
          153 -> 9
          154 -> 30
          155 -> 137
          156 -> 152
          157 -> 74
          158 -> 213
          159 -> 70
          160 -> 157
          161 -> 3
          162 -> 233
          163 -> 62
          164 -> 167
          165 -> 75
          166 -> 198
          167 -> 189
          168 -> 101
          169 -> 153
          170 -> 16
          171 -> 92
          172 -> 162
          173 -> 199
          174 -> 5
          175 -> 164
          176 -> 197
          177 -> 219
          178 -> 165
          179 -> 229
          180 -> 105
          181 -> 249
          182 -> 146
          183 -> 236
          184 -> 201
          185 -> 31
          186 -> 138
          187 -> 11
          188 -> 142
          189 -> 41
          190 -> 160
          191 -> 253
          192 -> 12
          193 -> 154
          194 -> 98
          195 -> 171
          196 -> 29
          197 -> 182
          198 -> 104
          199 -> 60
          200 -> 81
          201 -> 17
          202 -> 100
          203 -> 56
          204 -> 25
          205 -> 235
          206 -> 66
          207 -> 111
          208 -> 207
          209 -> 140
          210 -> 91
          211 -> 246
          212 -> 131
          213 -> 211
          214 -> 114
          215 -> 97
          216 -> 176
          217 -> 68
          218 -> 141
          219 -> 93
          220 -> 80
          221 -> 169
          222 -> 128
          223 -> 64
          224 -> 46
          225 -> 58
          226 -> 209
          227 -> 214
          228 -> 103
          229 -> 132
          230 -> 54
          231 -> 158
          232 -> 51
          233 -> 24
          234 -> 155
          235 -> 134
          236 -> 76
          237 -> 126
          238 -> 220
          239 -> 85
          240 -> 216
          241 -> 143
          242 -> 23
          243 -> 217
          244 -> 221
          245 -> 14
          246 -> 243
          247 -> 44
          248 -> 215
          249 -> 148
          250 -> 174
          251 -> 185
          252 -> 149
          253 -> 65
          254 -> 49
          else -> 151
        }
        // The low byte and the second byte of this combination seed the key for even positions and
        // the key for odd positions.
        val combined = keyBits xor mixer
        // Subtracting the offset can go negative, so 256 is added to wrap it back into 0..255; for
        // example, low byte 10 and offset 20 give -10, which becomes 246.
        var evenKey = (combined and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((combined and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions keep separate keys. After each character its key is rotated right
        // by 3 within 8 bits and XORed with the decoded character, so each output depends on every
        // earlier character of the same parity; for example, key 1 rotates to 32 before the XOR.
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
        // The result is interned and cached, so later calls for the same slot return the same
        // instance without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      // Non-null at this point, because the branch above fills any empty slot before returning.
      return decodedStrings[slot]!!
    }
  }
}
