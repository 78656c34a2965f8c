/*
 * Sends a client's lifecycle notifications and protocol calls over HTTP to the server URL held in
 * the connection info. Each public method first checks the session kind it needs, builds a request
 * descriptor from the session data and sends it. The authenticated calls go through
 * executeRequest, which passes the descriptor's parts to the inherited execute, decodes the body
 * with the shared ProtocolJson instance and turns a 404 into ServerHttpException. Connect and
 * disconnect notifications retry with an anonymous request when the authenticated one fails with
 * an IOException. Log and exception texts come from decodeString, which reads a string table built
 * once when the companion object is initialised.
 */
package com.intellij.cwm.transport.http

import com.intellij.cwm.transport.http.requests.CredentialsRequest
import com.intellij.cwm.transport.http.requests.ConnectAnonymousRequest
import com.intellij.cwm.transport.http.requests.ConnectRequest
import com.intellij.cwm.transport.http.requests.DisconnectAnonymousRequest
import com.intellij.cwm.transport.http.requests.DisconnectRequest
import com.intellij.cwm.transport.http.requests.ExchangeTokenRequest
import com.intellij.cwm.transport.http.requests.RequestDescriptor
import com.intellij.cwm.transport.http.requests.SendRequest
import com.intellij.cwm.transport.http.requests.StatusRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.protocol.AnonymousConnectPayload
import com.jetbrains.codeWithMe.protocol.AnonymousDisconnectPayload
import com.jetbrains.codeWithMe.protocol.ConnectPayload
import com.jetbrains.codeWithMe.protocol.CredentialsPayload
import com.jetbrains.codeWithMe.protocol.DisconnectPayload
import com.jetbrains.codeWithMe.protocol.ProtocolJson
import com.jetbrains.codeWithMe.protocol.RequestPayload
import com.jetbrains.codeWithMe.protocol.ResponsePayload
import com.jetbrains.codeWithMe.protocol.StatusPayload
import com.jetbrains.codeWithMe.protocol.StatusResult
import com.jetbrains.codeWithMe.protocol.StringValue
import com.jetbrains.codeWithMe.protocol.TokenExchangeResult
import com.jetbrains.codeWithMe.protocol.Transport
import java.io.IOException
import java.net.URI

/**
 * The session object decides which calls are allowed: connect, disconnect and credential refresh
 * need an AuthenticatedSession, and token exchange needs a TokenSession.
 */
class HttpTransportClient(private val clientSession: ClientConnectionInfo) : AbstractRpcClient(clientSession), RpcClient {
  /**
   * The URL is parsed again on every access, so a malformed serverUrl surfaces as a
   * URISyntaxException on each request rather than when the client is built.
   */
  override val uri: URI
    get() = URI(clientSession.serverUrl)

  override fun onClientConnected(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // toInt keeps only the low 32 bits of the Long literal; the same key is passed to every
    // decodeString call in this method.
    val stringKey = 47473952314929L.toInt()
    // AuthenticatedSession only
    if (clientSession !is AuthenticatedSession) throw IllegalArgumentException(
      decodeString(1678744560 + (-17539).toChar().code, -1678744560 + -(-23912).toChar().code, stringKey))
    // The session check sits outside the try, so its IllegalArgumentException reaches the caller,
    // while failures of the request itself are handled below. After the check, clientSession is
    // smart-cast to AuthenticatedSession, which gives access to sessionId and sessionToken.
    try {
      // Absent moniker or subject stays null instead of being wrapped, so the payload carries null
      // for that field.
      val connectedMoniker = connectedClientMoniker?.let { StringValue(it) }
      val connectedSubject = connectedUserSubject?.let { StringValue(it) }
      // The decoded ResponseModel is discarded; the call is made only for its effect on the
      // server.
      executeRequest<ResponseModel>(
        ConnectRequest(
          uri,
          ConnectPayload(clientSession.sessionId,
            clientSession.sessionToken,
            transport,
            connectionClientId,
            connectedMoniker,
            connectedSubject))
      )
    }
    catch (e: IOException) {
      // The anonymous retry carries only transport and client id, dropping session id, token,
      // moniker and subject. It runs inside this catch block, so anything it throws propagates to
      // the caller and is not caught by the Throwable handler below.
      LOG.logger.info(decodeString(1678744560 + (-17542).toChar().code, -1678744560 + -(-31289).toChar().code, stringKey), e)

      // Retry without the session credentials
      val request = ConnectAnonymousRequest(
        uri,
        AnonymousConnectPayload(transport, connectionClientId)
      )
      val json = ProtocolJson.instance()
      // This calls execute directly instead of executeRequest, so a 404 on the retry is not turned
      // into ServerHttpException.
      execute(request.uri.asString(),
              request.path,
              request.method,
              request.body,
              request.headers,
              { body: String -> json.decodeFromString<ResponseModel>(body) },
              ResponseModel::class,
              request.extra)
    }
    catch (e: Throwable) {
      // Any other failure of the authenticated attempt is logged as a warning and swallowed, so
      // the caller sees a normal return.
      LOG.logger.warn(decodeString(1678744560 + (-17541).toChar().code, 1678744560 + (-24928).toChar().code, stringKey), e)
    }

  }

  /**
   * Mirrors onClientConnected: same session check, the same fallback on IOException and the same
   * swallowing of other failures. The payload also carries the connection time and disconnect
   * reason.
   */
  override fun onClientDisconnected(transport: Transport, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String, disconnectedClientMoniker: String?, disconnectedUserSubject: String?) {
    val stringKey = 112056929011534L.toInt()
    // AuthenticatedSession only
    if (clientSession !is AuthenticatedSession) throw IllegalArgumentException(
      decodeString(1232320140 - (-3980).toChar().code, -1232320140 - -(-1697).toChar().code, stringKey))
    try {
      val disconnectedMoniker = disconnectedClientMoniker?.let { StringValue(it) }
      val disconnectedSubject = disconnectedUserSubject?.let { StringValue(it) }
      executeRequest<ResponseModel>(
        DisconnectRequest(
          uri,
          DisconnectPayload(clientSession.sessionId,
             clientSession.sessionToken,
             transport,
             connectionTimeMs,
             disconnectReason,
             connectionClientId,
             disconnectedMoniker,
             disconnectedSubject))
      )
    }
    catch (e: IOException) {
      // The anonymous payload keeps connection time, reason and client id, but drops session
      // credentials, moniker and subject. An exception from this retry propagates out of the
      // method.
      LOG.logger.info(decodeString(1232320140 - (-3983).toChar().code, 1232189070 + (-4366).toChar().code, stringKey), e)

      // Retry without the session credentials
      val request = DisconnectAnonymousRequest(
        uri,
        AnonymousDisconnectPayload(transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId))
      val json = ProtocolJson.instance()
      // As in the connect path, this bypasses executeRequest, so HTTP errors from the retry keep
      // their original exception type.
      execute(request.uri.asString(),
              request.path,
              request.method,
              request.body,
              request.headers,
              { body: String -> json.decodeFromString<ResponseModel>(body) },
              ResponseModel::class,
              request.extra)
    }
    catch (e: Throwable) {
      // Non-IO failures of the authenticated disconnect are logged and dropped.
      LOG.logger.warn(decodeString(1232320140 - (-3982).toChar().code, -1232320140 - -(-6104).toChar().code, stringKey), e)
    }

  }

  /**
   * Needs no session-kind check. An HTTP 404 reaches the caller as ServerHttpException.
   */
  override fun sendRequest(request: RequestPayload): ResponsePayload {
    return executeRequest<ResponsePayload>(SendRequest(uri, request))
  }

  override fun sendStatusRequest(request: StatusPayload): StatusResult {
    return executeRequest<StatusResult>(
      StatusRequest(uri, request)
    )
  }

  /**
   * Unlike connect and disconnect, there is no try here, so an IOException or HTTP error reaches
   * the caller and no anonymous retry is made.
   */
  override fun refreshCredentials() {
    // AuthenticatedSession only
    if (clientSession !is AuthenticatedSession) throw IllegalArgumentException(
      decodeString(1467328650 - (-267).toChar().code, -1467328650 - -(-10776).toChar().code, 61423794563267L.toInt()))
    executeRequest<ResponseModel>(
      CredentialsRequest(
        uri,
        CredentialsPayload(clientSession.sessionId, clientSession.sessionToken)
      ))
  }

  /**
   * Throws IllegalArgumentException unless the session is a TokenSession. The token goes into the
   * request, not the stored session.
   */
  override fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResult {
    // TokenSession only
    if (clientSession !is TokenSession) throw IllegalArgumentException(
      decodeString(-1313190330 - -6106, 1313190330 - 10283, 106135918634864L.toInt()))
    val request = ExchangeTokenRequest(uri, oneTimeToken)
    val json = ProtocolJson.instance()
    // Calls execute directly, so a 404 surfaces as ErrorHttpResponseException rather than
    // ServerHttpException. The first component of execute's result is returned.
    return execute(request.uri.asString(),
                   request.path,
                   request.method,
                   request.body,
                   request.headers,
                   { body: String -> json.decodeFromString<TokenExchangeResult>(body) },
                   TokenExchangeResult::class,
                   request.extra).first
  }

  /**
   * Reified so that TResp names both the type for ProtocolJson decoding and the KClass handed to
   * execute. The first component of execute's result is the decoded body.
   */
  private inline fun <reified TResp : Any> executeRequest(request: RequestDescriptor): TResp {
    try {
      val json = ProtocolJson.instance()
      return execute(request.uri.asString(),
                     request.path,
                     request.method,
                     request.body,
                     request.headers,
                     { body: String -> json.decodeFromString<TResp>(body) },
                     TResp::class,
                     request.extra).first
    }
    catch (e: ErrorHttpResponseException) {
      // Only 404 is translated. Every other response code rethrows the original exception
      // unchanged, so callers must handle both types.
      when (e.responseCode) {
        404 -> throw ServerHttpException(e.presentableMessage, e)
        else -> throw e as Exception
      }
    }
  }

  companion object {
    /**
     * Holds the table entries after the first unpacking step; decodeString applies a second,
     * per-call decoding to them.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazy cache parallel to encryptedStrings: a null slot means that entry has not been decoded
     * yet. Writes are unsynchronised, so concurrent callers may decode the same entry twice and
     * store equal interned strings.
     */
    private val decodedStrings: Array<String?>

    // Unpacks the two length-prefixed string tables
    init {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var packed = ""
      // The first segment length and key are fixed here; later lengths are read from the packed
      // data itself.
      var segmentLength = 13
      var tableKey = 76
      var lastTable = false
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The mask cycles with period 7 over the segment's characters and is combined with the
          // current table's key.
          val mask = when (index % 7) {
            0 -> 32
            1 -> 74
            2 -> 48
            3 -> 40
            4 -> 71
            5 -> 42
            else -> 85
          }
          // XOR with the same value is its own inverse, so this step restores the stored
          // characters.
          chars[index] = (chars[index].code xor (tableKey xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        // position now points at the char after the segment; if that char exists, its code is the
        // next segment's length.
        position += segmentLength
        if (position < packed.length) {
          segmentLength = packed[position].code
          continue
        }
        // When the first table is exhausted, the loop restarts on the second table with its own
        // key and first length. After the second table ends, the loop exits.
        if (lastTable) break
        packed = ""
        segmentLength = 54
        tableKey = 85
        lastTable = true
        position = -1
      }
      // The 17-slot arrays bound the index decodeString can use.
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    // Decodes and caches an entry of the string table
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // Masking to 16 bits yields a non-negative index. Callers must choose selector and key so
      // that it lands in 0..16, or the array access throws.
      val index = (selector xor key xor 0x15f) and 0xffff
      // Decoding happens once per entry; later calls return the cached string.
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first char picks an offset from this 256-entry table.
        val offset = when (chars[0].code and 0xff) {
          0 -> 18
          1 -> 72
          2 -> 218
          3 -> 37
          4 -> 223
          5 -> 109
          6 -> 98
          7 -> 229
          8 -> 216
          9 -> 11
          10 -> 250
          11 -> 51
          12 -> 157
          13 -> 184
          14 -> 174
          15 -> 56
          16 -> 176
          17 -> 29
          18 -> 253
          19 -> 120
          20 -> 246
          21 -> 16
          22 -> 196
          23 -> 86
          24 -> 84
          25 -> 242
          26 -> 220
          27 -> 9
          28 -> 155
          29 -> 5
          30 -> 187
          31 -> 69
          32 -> 25
          33 -> 197
          34 -> 87
          35 -> 116
          36 -> 225
          37 -> 175
          38 -> 60
          39 -> 137
          40 -> 23
          41 -> 24
          42 -> 164
          43 -> 33
          44 -> 206
          45 -> 71
          46 -> 254
          47 -> 219
          48 -> 88
          49 -> 91
          50 -> 22
          51 -> 212
          52 -> 233
          53 -> 217
          54 -> 211
          55 -> 193
          56 -> 99
          57 -> 63
          58 -> 238
          59 -> 215
          60 -> 148
          61 -> 100
          62 -> 93
          63 -> 183
          64 -> 82
          65 -> 226
          66 -> 245
          67 -> 252
          68 -> 163
          69 -> 173
          70 -> 152
          71 -> 194
          72 -> 110
          73 -> 228
          74 -> 20
          75 -> 106
          76 -> 165
          77 -> 42
          78 -> 81
          79 -> 105
          80 -> 146
          81 -> 78
          82 -> 127
          83 -> 132
          84 -> 162
          85 -> 73
          86 -> 90
          87 -> 65
          88 -> 112
          89 -> 38
          90 -> 130
          91 -> 191
          92 -> 189
          93 -> 247
          94 -> 113
          95 -> 57
          96 -> 61
          97 -> 138
          98 -> 49
          99 -> 190
          100 -> 46
          101 -> 97
          102 -> 171
          103 -> 3
          104 -> 52
          105 -> 156
          106 -> 15
          107 -> 195
          108 -> 114
          109 -> 227
          110 -> 180
          111 -> 8
          112 -> 207
          113 -> 182
          114 -> 158
          115 -> 122
          116 -> 243
          117 -> 89
          118 -> 44
          119 -> 231
          120 -> 74
          121 -> 244
          122 -> 111
          123 -> 54
          124 -> 169
          125 -> 75
          126 -> 154
          127 -> 249
          128 -> 248
          129 -> 168
          130 -> 139
          131 -> 83
          132 -> 224
          133 -> 107
          134 -> 76
          135 -> 59
          136 -> 34
          137 -> 55
          138 -> 17
          139 -> 77
          140 -> 121
          141 -> 136
          142 -> 129
          143 -> 0
          144 -> 177
          145 -> 31
          146 -> 200
          147 -> 104
          148 -> 125
          149 -> 32
          150 -> 133
          151 -> 230
          152 -> 142
          153 -> 62
          154 -> 50
          155 -> 140
          156 -> 118
          157 -> 53
          158 -> 150
          159 -> 108
          160 -> 143
          161 -> 203
          162 -> 209
          163 -> 1
          164 -> 178
          165 -> 144
          166 -> 236
          167 -> 205
          168 -> 141
          169 -> 92
          170 -> 30
          171 -> 14
          172 -> 6
          173 -> 221
          174 -> 67
          175 -> 64
          176 -> 45
          177 -> 66
          178 -> 201
          179 -> 19
          180 -> 4
          181 -> 21
          182 -> 251
          183 -> 95
          184 -> 145
          185 -> 240
          186 -> 202
          187 -> 10
          188 -> 232
          189 -> 79
          190 -> 131
          191 -> 28
          192 -> 117
          193 -> 70
          194 -> 255
          195 -> 103
          196 -> 208
          197 -> 210
          198 -> 237
          199 -> 85
          200 -> 126
          201 -> 101
          202 -> 192
          203 -> 128
          204 -> 96
          205 -> 40
          206 -> 26
          207 -> 147
          208 -> 179
          209 -> 123
          210 -> 43
          211 -> 47
          212 -> 119
          213 -> 186
          214 -> 58
          215 -> 185
          216 -> 94
          217 -> 102
          218 -> 41
          219 -> 234
          220 -> 7
          221 -> 36
          222 -> 222
          223 -> 235
          224 -> 172
          225 -> 213
          226 -> 159
          227 -> 204
          228 -> 153
          229 -> 48
          230 -> 124
          231 -> 135
          232 -> 181
          233 -> 199
          234 -> 160
          235 -> 149
          236 -> 214
          237 -> 12
          238 -> 167
          239 -> 198
          240 -> 161
          241 -> 39
          242 -> 2
          243 -> 68
          244 -> 80
          245 -> 115
          246 -> 13
          247 -> 134
          248 -> 27
          249 -> 241
          250 -> 188
          251 -> 166
          252 -> 35
          253 -> 170
          254 -> 239
          else -> 151
        }
        // Low byte of seed xor key seeds the even-position key and the next byte seeds the
        // odd-position key, each reduced by the offset.
        val mixed = seed xor key
        // Adding 256 keeps a negative result in 0..255; for example a low byte of 5 with offset 18
        // gives -13, stored as 243.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Characters at even and odd positions are decoded with separate rolling keys. Each key
        // advances from its old value and the character just decoded, so entries decode correctly
        // only from the start.
        for (position in chars.indices) {
          val c = chars[position]
          if (position % 2 == 0) {
            chars[position] = (c.code xor evenKey).toChar()
            // This is an 8-bit right rotation by 3 of the key, XORed with the decoded char code
            // and masked back to one byte.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interning makes repeated decodes of equal text return the same instance.
        decodedStrings[index] = String(chars).intern()
      }
      // The slot is non-null here because it was either already filled or set just above.
      return decodedStrings[index]!!
    }
  }
}
