/*
 * Sends a remote client's connect, disconnect, request, status, token-renewal and one-time-token
 * calls to the server at connectionInfo.serverUrl over HTTP. Each operation builds a typed call
 * object and passes its endpoint, path, method, body, headers and options to the inherited
 * performRequest, which decodes the reply with protocolSerializer. Most calls go through execute,
 * which turns a 404 into EndpointNotFoundException; the basic fallbacks and the one-time token
 * exchange call performRequest directly. Failure messages for the connection-type checks come from
 * decrypt, which reads a string table filled when the companion object loads and caches each entry
 * after it is first decoded.
 */
package com.intellij.cwm.remote.client

import com.intellij.cwm.remote.client.calls.BasicClientConnectedCall
import com.intellij.cwm.remote.client.calls.BasicClientDisconnectedCall
import com.intellij.cwm.remote.client.calls.ClientConnectedCall
import com.intellij.cwm.remote.client.calls.ClientDisconnectedCall
import com.intellij.cwm.remote.client.calls.ClientRequestCall
import com.intellij.cwm.remote.client.calls.OneTimeTokenCall
import com.intellij.cwm.remote.client.calls.ServiceCall
import com.intellij.cwm.remote.client.calls.StatusCall
import com.intellij.cwm.remote.client.calls.TokenRenewalCall
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.BasicClientConnectedRequest
import com.jetbrains.codeWithMe.model.BasicClientDisconnectedRequest
import com.jetbrains.codeWithMe.model.ClientConnectedRequest
import com.jetbrains.codeWithMe.model.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.ConnectionTransport
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.StatusRequest
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.StringValue
import com.jetbrains.codeWithMe.model.TokenRenewalRequest
import com.jetbrains.codeWithMe.model.protocolSerializer
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * The HTTP base class and ClientConnectionApi both get the same connectionInfo, and the subtype
 * checks below decide which operations a given connection supports.
 */
class RemoteClientConnector(private val connectionInfo: ConnectionInfo) : HttpServiceClient(connectionInfo), ClientConnectionApi {
  companion object {
    /**
     * Raw entries filled by init; decrypt reads them but never changes them.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded entries, the same size as the table; a null slot means that entry has not
     * been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the string table at class load; entries are decoded lazily by decrypt
    init {
      val table = arrayOfNulls<String>(17)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      // Length of the first part; after that, each part's length is read from the character just
      // before it, which position++ then skips.
      var partLength = '\r'.code
      var position = -1
      var seed = 103
      var lastSection = false
      while (true) {
        position++
        val chars = packed.substring(position, position + partLength).toCharArray()
        var i = 0
        do {
          // Each character is XORed with seed xor a mask that repeats every 7 indices, so index 9
          // in a part uses the mask for 9 % 7 = 2.
          val mask = when (i % 7) {
            0 -> 18
            1 -> 91
            2 -> 15
            3 -> 12
            4 -> 38
            5 -> 105
            else -> 74
          }
          chars[i] = (chars[i].code xor (seed xor mask)).toChar()
          i++
        } while (i < chars.size)
        // Decoded parts fill table slots in the order they appear.
        table[count++] = String(chars).intern()
        position += partLength
        if (position < packedLength) {
          partLength = packed[position].code
          continue
        }
        // The first section's end switches to the second section below, and only the second
        // section's end stops the loop.
        if (lastSection) {
          break
        }
        // The second section has its own first-part length and seed, and lastSection makes its end
        // final.
        packed = ""
        packedLength = packed.length
        partLength = '6'.code
        position = -1
        seed = 56
        lastSection = true
      }
      encryptedStrings = table
      decryptedStrings = arrayOfNulls(17)
    }

    private fun decrypt(index: Int, salt: Int, key: Int): String {
      // Turns the caller's index and key into a table slot by keeping the low 16 bits, so the
      // result must fall within the 17 entries for the lookup to work.
      val slot = (index xor key xor 0xffffd6b9.toInt()) and 0xffff
      // An entry is decoded only on its first request; later calls return the cached string for
      // that slot whatever salt they pass.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The starting shift comes from a lookup on the low byte of the entry's first character,
        // and every byte value maps to a shift.
        val shift = when (chars[0].code and 0xff) {
          0 -> 228
          1 -> 55
          2 -> 69
          3 -> 141
          4 -> 206
          5 -> 177
          6 -> 167
          7 -> 153
          8 -> 154
          9 -> 143
          10 -> 163
          11 -> 152
          12 -> 251
          13 -> 162
          14 -> 56
          15 -> 218
          16 -> 191
          17 -> 80
          18 -> 22
          19 -> 113
          20 -> 215
          21 -> 86
          22 -> 57
          23 -> 216
          24 -> 151
          25 -> 5
          26 -> 253
          27 -> 19
          28 -> 29
          29 -> 58
          30 -> 139
          31 -> 44
          32 -> 170
          33 -> 8
          34 -> 209
          35 -> 140
          36 -> 59
          37 -> 160
          38 -> 45
          39 -> 23
          40 -> 71
          41 -> 150
          42 -> 39
          43 -> 119
          44 -> 109
          45 -> 207
          46 -> 142
          47 -> 51
          48 -> 84
          49 -> 134
          50 -> 132
          51 -> 35
          52 -> 186
          53 -> 220
          54 -> 136
          55 -> 36
          56 -> 20
          57 -> 96
          58 -> 197
          59 -> 148
          60 -> 103
          61 -> 181
          62 -> 200
          63 -> 230
          64 -> 241
          65 -> 82
          66 -> 26
          67 -> 49
          68 -> 198
          69 -> 30
          70 -> 27
          71 -> 246
          72 -> 99
          73 -> 223
          74 -> 133
          75 -> 100
          76 -> 88
          77 -> 164
          78 -> 60
          79 -> 118
          80 -> 37
          81 -> 240
          82 -> 120
          83 -> 101
          84 -> 195
          85 -> 53
          86 -> 104
          87 -> 10
          88 -> 41
          89 -> 47
          90 -> 105
          91 -> 226
          92 -> 90
          93 -> 48
          94 -> 18
          95 -> 94
          96 -> 203
          97 -> 128
          98 -> 248
          99 -> 114
          100 -> 77
          101 -> 173
          102 -> 31
          103 -> 14
          104 -> 178
          105 -> 155
          106 -> 175
          107 -> 4
          108 -> 190
          109 -> 169
          110 -> 210
          111 -> 205
          112 -> 147
          113 -> 188
          114 -> 199
          115 -> 211
          116 -> 225
          117 -> 131
          118 -> 87
          119 -> 91
          120 -> 227
          121 -> 214
          122 -> 237
          123 -> 213
          124 -> 106
          125 -> 252
          126 -> 212
          127 -> 166
          128 -> 159
          129 -> 107
          130 -> 112
          131 -> 108
          132 -> 204
          133 -> 239
          134 -> 208
          135 -> 17
          136 -> 250
          137 -> 194
          138 -> 70
          139 -> 229
          140 -> 11
          141 -> 64
          142 -> 83
          143 -> 125
          144 -> 98
          145 -> 231
          146 -> 193
          147 -> 156
          148 -> 15
          149 -> 201
          150 -> 116
          151 -> 75
          152 -> 122
          153 -> 21
          154 -> 180
          155 -> 182
          156 -> 219
          157 -> 3
          158 -> 50
          159 -> 24
          160 -> 85
          161 -> 12
          162 -> 95
          163 -> 129
          164 -> 65
          165 -> 217
          166 -> 9
          167 -> 73
          168 -> 93
          169 -> 221
          170 -> 202
          171 -> 7
          172 -> 183
          173 -> 89
          174 -> 62
          175 -> 0
          176 -> 224
          177 -> 176
          178 -> 117
          179 -> 78
          180 -> 76
          181 -> 171
          182 -> 67
          183 -> 185
          184 -> 235
          185 -> 110
          186 -> 137
          187 -> 157
          188 -> 184
          189 -> 242
          190 -> 92
          191 -> 144
          192 -> 187
          193 -> 158
          194 -> 172
          195 -> 38
          196 -> 40
          197 -> 81
          198 -> 196
          199 -> 245
          200 -> 54
          201 -> 121
          202 -> 61
          203 -> 63
          204 -> 149
          205 -> 123
          206 -> 42
          207 -> 254
          208 -> 52
          209 -> 192
          210 -> 32
          211 -> 25
          212 -> 243
          213 -> 127
          214 -> 165
          215 -> 97
          216 -> 115
          217 -> 102
          218 -> 46
          219 -> 189
          220 -> 232
          221 -> 79
          222 -> 234
          223 -> 138
          224 -> 255
          225 -> 236
          226 -> 161
          227 -> 174
          228 -> 238
          229 -> 66
          230 -> 145
          231 -> 2
          232 -> 130
          233 -> 146
          234 -> 124
          235 -> 249
          236 -> 1
          237 -> 74
          238 -> 244
          239 -> 72
          240 -> 135
          241 -> 68
          242 -> 168
          243 -> 6
          244 -> 34
          245 -> 43
          246 -> 28
          247 -> 111
          248 -> 179
          249 -> 33
          250 -> 233
          251 -> 13
          252 -> 126
          253 -> 247
          254 -> 16
          else -> 222
        }
        val mixed = salt xor key
        // The low and high bytes of salt xor key each have shift subtracted and are wrapped into
        // 0..255, then serve as the keys for even and odd positions. For example, a low byte of 10
        // with a shift of 20 gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Characters alternate between the two keys. After each step, that key rotates right by 3
        // within 8 bits and mixes in the character just decoded. For example, evenKey 1 with a
        // decoded 'A' (65) gives (0 or 32) xor 65 = 97.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * Parsed again from serverUrl on every access, so a malformed URL throws URISyntaxException at
   * each call; the annotation declares this for Java callers.
   */
  @get:Throws(URISyntaxException::class)
  override val uri: URI
    get() = URI(connectionInfo.serverUrl)

  override fun connect(
    transport: ConnectionTransport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // Key shared by the decrypt calls in this method; only its low 32 bits reach decrypt.
    val stringKey = 85229827990128L
    // Fails with IllegalArgumentException before any request is sent, and smart-casts
    // connectionInfo so that sessionId and accessToken can be used below.
    require(connectionInfo is SessionConnectionInfo) {
      decrypt(-497017440 - -(-10454).toChar().code, 497017440 - (-32156).toChar().code, stringKey.toInt())
    }
    try {
      // The full report carries the session credentials, and the optional moniker and subject are
      // wrapped in StringValue only when present, otherwise sent as null.
      val httpPr: ServiceCall = ClientConnectedCall(
        uri,
        ClientConnectedRequest(
          connectionInfo.sessionId,
          connectionInfo.accessToken,
          transport,
          connectionClientId,
          if (connectedClientMoniker != null) StringValue(
            connectedClientMoniker
          ) else null,
          if (connectedUserSubject != null) StringValue(
            connectedUserSubject
          ) else null
        )
      )
      execute<EmptyResponse>(httpPr)
    } catch (exception2: IOException) {
      // An IOException from the full report is logged at info level and followed by the basic
      // fallback. Anything thrown by the fallback is not caught by the later handler and reaches
      // the caller.
      HttpServiceClient.logger.info(
        decrypt(-497017440 - -(-10451).toChar().code, 497017440 - (-23097).toChar().code, stringKey.toInt()),
        exception2
      )
      // Retry through the basic endpoint, which only needs the transport and client id
      val httpPr2: ServiceCall = BasicClientConnectedCall(
        uri,
        BasicClientConnectedRequest(transport, connectionClientId)
      )
      // Calls performRequest directly, so a 404 here is not turned into EndpointNotFoundException,
      // and the decoded body is thrown away.
      performRequest(
        httpPr2.endpoint.url,
        httpPr2.path,
        httpPr2.method,
        httpPr2.body,
        httpPr2.headers,
        protocolSerializer::decode,
        EmptyResponse::class,
        httpPr2.options
      )
    } catch (exception3: Throwable) {
      // Any other failure of the full report is logged as a warning and swallowed, so connect
      // returns normally.
      HttpServiceClient.logger.warn(
        decrypt(-497017440 - -(-10452).toChar().code, -497017440 - -(-9240).toChar().code, stringKey.toInt()),
        exception3
      )
    }
  }

  override fun disconnect(
    transport: ConnectionTransport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    // Follows connect step by step: the session check, a full report that adds the connection time
    // and reason, a basic fallback on IOException, and a warning for other failures.
    val stringKey = 124430484070752L
    require(connectionInfo is SessionConnectionInfo) {
      decrypt(-986563890 - -32002, -986563890 - -(-21696).toChar().code, stringKey.toInt())
    }
    try {
      val httpPr: ServiceCall = ClientDisconnectedCall(
        uri,
        ClientDisconnectedRequest(
          connectionInfo.sessionId,
          connectionInfo.accessToken,
          transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId,
          if (disconnectedClientMoniker != null) StringValue(
            disconnectedClientMoniker
          ) else null,
          if (disconnectedUserSubject != null) StringValue(
            disconnectedUserSubject
          ) else null
        )
      )
      // A 404 becomes EndpointNotFoundException inside execute, and its type decides whether the
      // fallback handler or the warning handler below deals with it.
      execute<EmptyResponse>(httpPr)
    } catch (exception2: IOException) {
      HttpServiceClient.logger.info(
        decrypt(-986563890 - -32005, -986563890 - -25941, stringKey.toInt()),
        exception2
      )
      // Retry through the basic endpoint, which only needs the transport, timing, reason and client id
      val httpPr2: ServiceCall = BasicClientDisconnectedCall(
        uri,
        BasicClientDisconnectedRequest(
          transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId
        )
      )
      // As in connect, the fallback skips execute and ignores the response.
      performRequest(
        httpPr2.endpoint.url,
        httpPr2.path,
        httpPr2.method,
        httpPr2.body,
        httpPr2.headers,
        protocolSerializer::decode,
        EmptyResponse::class,
        httpPr2.options
      )
    } catch (exception3: Throwable) {
      HttpServiceClient.logger.warn(
        decrypt(-986563890 - -32004, -986563890 - -(-30338).toChar().code, stringKey.toInt()),
        exception3
      )
    }
  }

  /**
   * Nothing is caught here: transport errors reach the caller, and a 404 comes out as
   * EndpointNotFoundException from execute.
   */
  override fun sendRequest(request: ClientRequest): ClientResponse {
    val httpPr: ServiceCall = ClientRequestCall(uri, request)
    return execute<ClientResponse>(httpPr)
  }

  override fun sendStatusRequest(request: StatusRequest): StatusResponse {
    // Same path as sendRequest, with the reply decoded as StatusResponse.
    val httpPr: ServiceCall = StatusCall(uri, request)
    return execute<StatusResponse>(httpPr)
  }

  override fun renewToken() {
    val stringKey = 725283003846L
    // Checked outside any try, so a connection without a session fails at once.
    require(connectionInfo is SessionConnectionInfo) {
      decrypt(566484540 - 21190, 566484540 - 916, stringKey.toInt())
    }

    // Sends the session id and access token from connectionInfo again. The reply is decoded as
    // EmptyResponse and dropped, so success only means that no exception was thrown.
    val httpPr: ServiceCall = TokenRenewalCall(
      uri,
      TokenRenewalRequest(
        connectionInfo.sessionId,
        connectionInfo.accessToken
      )
    )
    execute<EmptyResponse>(httpPr)
  }

  override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse {
    val stringKey = 123792870564689L
    // Only a OneTimeTokenInfo connection may exchange a token, and the token is sent as given.
    require(connectionInfo is OneTimeTokenInfo) {
      decrypt(971752980 + (-4141).toChar().code, 971752980 + (-755).toChar().code, stringKey.toInt())
    }

    val httpPr = OneTimeTokenCall(
      uri, oneTimeToken
    )

    // Skips execute, so a 404 stays an ErrorHttpResponseException instead of becoming
    // EndpointNotFoundException; first takes the decoded body from performRequest's result.
    return performRequest(
      httpPr.endpoint.url,
      httpPr.path,
      httpPr.method,
      httpPr.body,
      httpPr.headers,
      protocolSerializer::decode,
      OneTimeTokenResponse::class,
      httpPr.options
    ).first
  }

  /**
   * Inline and reified so that TResp::class names the exact response type to decode at each call
   * site.
   */
  private inline fun <reified TResp : Any> execute(pr: ServiceCall): TResp {
    try {
      return performRequest(
        pr.endpoint.url,
        pr.path,
        pr.method,
        pr.body,
        pr.headers,
        protocolSerializer::decode,
        TResp::class,
        pr.options
      ).first
    } catch (exception: ErrorHttpResponseException) {
      // A missing endpoint is reported separately from other HTTP errors
      if (exception.responseCode == 404) {
        // Keeps the presentable message and passes the original exception as the cause.
        throw EndpointNotFoundException(exception.presentableMessage, exception)
      }
      // Any other HTTP status is rethrown unchanged.
      throw exception
    }
  }
}
