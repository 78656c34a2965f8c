/*
 * Implements a REST client for the service interface. Each public operation builds a typed call
 * object from the URI parsed from the settings URL and passes it to autocast, either directly or
 * through executeRequest, which turns a 404 into EndpointNotFoundException. connect and disconnect
 * require AuthorizedSettings and send the access token and application ID. On an IOException they
 * retry once with a fallback payload that carries neither. exchangeToken instead requires
 * OneTimeTokenSettings, and log and error messages come from a private companion table that
 * decodeString decodes per entry and caches.
 */
package com.intellij.cwm.plugin.common.client

import com.intellij.cwm.plugin.common.client.calls.ApiRequestCall
import com.intellij.cwm.plugin.common.client.calls.CommandCall
import com.intellij.cwm.plugin.common.client.calls.ConnectCall
import com.intellij.cwm.plugin.common.client.calls.DisconnectCall
import com.intellij.cwm.plugin.common.client.calls.FallbackConnectCall
import com.intellij.cwm.plugin.common.client.calls.FallbackDisconnectCall
import com.intellij.cwm.plugin.common.client.calls.HttpCall
import com.intellij.cwm.plugin.common.client.calls.StatusCall
import com.intellij.cwm.plugin.common.client.calls.TokenExchangeCall
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ApiRequest
import com.jetbrains.codeWithMe.model.ApiResponse
import com.jetbrains.codeWithMe.model.ApplicationCredentials
import com.jetbrains.codeWithMe.model.CommandRequest
import com.jetbrains.codeWithMe.model.CommandResponse
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.FallbackConnectPayload
import com.jetbrains.codeWithMe.model.FallbackDisconnectPayload
import com.jetbrains.codeWithMe.model.Identifier
import com.jetbrains.codeWithMe.model.TokenExchangeResponse
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * Holds the settings for its own type checks and also passes them to the RestClient base class;
 * the settings subtype passed in decides which operations pass their require checks.
 */
class CodeWithMeClient(private val settings: CodeWithMeSettings) : RestClient(settings), CodeWithMeService {
  /**
   * Parses settings.url on every call, so a malformed URL shows up as URISyntaxException from
   * whichever operation runs. Inside the try of connect or disconnect, that exception falls to the
   * Throwable branch and is only logged.
   */
  @Throws(URISyntaxException::class)
  override fun buildUri()
    = URI(settings.url)

  override fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // The check runs before the try, so the IllegalArgumentException from a wrong settings type
    // reaches the caller instead of being logged.
    require(settings is AuthorizedSettings) { decodeString(-1179426284, -1179425912, 109237018757017L.toInt()) }

    // The order of the catch clauses matters: an IOException leads to the fallback, and any other
    // failure of the first request is logged at warn and swallowed. An exception thrown by the
    // fallback itself is not caught by the sibling clause, so it reaches the caller.
    try {
      // Goes through executeRequest, so a 404 arrives here as EndpointNotFoundException and is
      // handled by whichever catch clause its type matches.
      executeRequest<EmptyResponse>(
        ConnectCall(
          buildUri(),
          ConnectPayload(
            accessToken = (settings as AuthorizedSettings).accessToken,
            applicationId = (settings as AuthorizedSettings).applicationId,
            transport = transport,
            connectionClientId = connectionClientId,
            connectedClientMoniker = connectedClientMoniker?.let { Identifier(it) },
            connectedUserSubject = connectedUserSubject?.let { Identifier(it) }
          )
        )
      )
    }
    catch (e: IOException) {
      // On I/O failure, retry with the fallback request.
      RestClient.LOG.info(decodeString(-1179426285, -1179433790, 109237018757017L.toInt()), e)

      // The fallback payload keeps only the transport and connectionClientId, dropping the
      // credentials and both optional identifiers.
      val request =
        FallbackConnectCall(
          buildUri(),
          FallbackConnectPayload(
            transport = transport,
            connectionClientId = connectionClientId
          )
        )

      // Calls autocast directly, bypassing executeRequest, so a 404 from the fallback is not
      // mapped to EndpointNotFoundException.
      autocast<EmptyResponse>(request.endpoint.url, request.path, request.method, request.body, request.headers, request.options)
    }
    catch (t: Throwable) {
      RestClient.LOG.warn(decodeString(-1179426286, 1179420584, 109237018757017L.toInt()), t)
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
    require(settings is AuthorizedSettings) { decodeString(-1967192375, -1967179439, 138944519824206L.toInt()) }

    try {
      // Follows the same primary-then-fallback structure as connect; connectionTimeMs is sent as
      // connectionTime.
      executeRequest<EmptyResponse>(
        DisconnectCall(
          buildUri(),
          DisconnectPayload(
            accessToken = (settings as AuthorizedSettings).accessToken,
            applicationId = (settings as AuthorizedSettings).applicationId,
            transport = transport,
            connectionTime = connectionTimeMs,
            disconnectReason = disconnectReason,
            connectionClientId = connectionClientId,
            disconnectedClientMoniker = disconnectedClientMoniker?.let { Identifier(it) },
            disconnectedUserSubject = disconnectedUserSubject?.let { Identifier(it) }
          )
        )
      )
    }
    catch (e: IOException) {
      // On I/O failure, retry with the fallback request.
      RestClient.LOG.info(decodeString(-1967192374, -1967163941, 138944519824206L.toInt()), e)

      // The fallback keeps the timing, reason and client ID but leaves out the credentials and
      // both optional identifiers.
      val request =
        FallbackDisconnectCall(
          buildUri(),
          FallbackDisconnectPayload(
            transport = transport,
            connectionTime = connectionTimeMs,
            disconnectReason = disconnectReason,
            connectionClientId = connectionClientId
          )
        )

      autocast<EmptyResponse>(request.endpoint.url, request.path, request.method, request.body, request.headers, request.options)
    }
    catch (t: Throwable) {
      RestClient.LOG.warn(decodeString(-1967192373, 1967186227, 138944519824206L.toInt()), t)
    }
  }

  /**
   * There is no settings check here or in sendCommand; the reified response type is taken from the
   * declared return type.
   */
  override fun sendRequest(request: ApiRequest): ApiResponse {
    return executeRequest(ApiRequestCall(buildUri(), request))
  }

  override fun sendCommand(request: CommandRequest): CommandResponse {
    return executeRequest(CommandCall(buildUri(), request))
  }

  override fun requestStatus() {
    require(settings is AuthorizedSettings) { decodeString(-372118482, -372124746, 88574738401705L.toInt()) }

    // The response is typed as EmptyResponse and discarded; with no try here, any failure,
    // including EndpointNotFoundException for a 404, propagates to the caller.
    executeRequest<EmptyResponse>(StatusCall(buildUri(), ApplicationCredentials((settings as AuthorizedSettings).accessToken, (settings as AuthorizedSettings).applicationId)))
  }

  override fun exchangeToken(oneTimeToken: String): TokenExchangeResponse {
    // Expects a different settings type than connect, disconnect and requestStatus, which all
    // require AuthorizedSettings.
    require(settings is OneTimeTokenSettings) { decodeString(-946972579, -946994161, 52556567821788L.toInt()) }

    val request = TokenExchangeCall(buildUri(), oneTimeToken)
    // Uses autocast directly, so error responses, 404 included, reach the caller exactly as
    // autocast throws them.
    return autocast(request.endpoint.url, request.path, request.method, request.body, request.headers, request.options)
  }

  /**
   * Inline and reified so that autocast receives the concrete response type at each call site.
   */
  private inline fun <reified TResp> executeRequest(request: HttpCall): TResp {
    try {
      return autocast(request.endpoint.url, request.path, request.method, request.body, request.headers, request.options)
    }
    catch (e: ErrorHttpResponseException) {
      // Only status 404 is translated, keeping presentableMessage and the original exception as
      // cause; every other error code is rethrown unchanged.
      if (e.responseCode == 404) {
        throw EndpointNotFoundException(e.presentableMessage, e)
      }

      throw e
    }
  }

  private companion object {
    /**
     * Entries are stored in packed form, and each index here matches the same index in
     * decodedStrings.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Filled lazily: an entry stays null until decodeString first asks for it.
     */
    private val decodedStrings: Array<String?>

    // Unpacks the encrypted message table from its packed blocks.
    init {
      // The capacity is fixed at 17, so the packed blocks must yield at most 17 segments, or the
      // store at count++ goes out of bounds.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var segmentLength = 13
      var position = -1
      var key = 10
      var lastBlock = false
      while (true) {
        // Because position starts at -1, this increment lands on index 0 for the first segment;
        // for later segments it skips the length character just read.
        position++
        val chars = packed.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The mask cycles with period seven over a segment and is xored with the block key, so
          // characters 0 and 7 both use key xor 124.
          val mask = when (index % 7) {
            0 -> 124
            1 -> 62
            2 -> 58
            3 -> 67
            4 -> 41
            5 -> 80
            else -> 120
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        // If characters remain, the char code at position gives the length of the next segment.
        if (position < packedLength) {
          segmentLength = packed[position].code
          continue
        }
        // The loop reads two blocks in total and ends once the second is exhausted.
        if (lastBlock) {
          break
        }
        // Switches to the second block, resetting position to -1 and taking a new starting length
        // and key.
        lastBlock = true
        packed = ""
        packedLength = packed.length
        segmentLength = 54
        position = -1
        key = 92
      }
      encryptedStrings = strings
      // Has the same size as the packed table, so an index valid for one array is valid for the
      // other.
      decodedStrings = arrayOfNulls(17)
    }

    // Decodes an entry of the encrypted message table and caches the result.
    fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The index is the low 16 bits of selector xor salt xor 0x658e; for example, selector 0x658F
      // with salt 0 gives 1. It must fall within 0..16.
      val index = (selector xor salt xor 0x658e) and 0xffff
      // Each index is decoded only on its first request; later calls return the cached string.
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first stored character selects a start offset from a fixed table
        // that covers every byte value.
        val offset = when (chars[0].code and 0xff) {
          0 -> 193
          1 -> 243
          2 -> 126
          3 -> 128
          4 -> 27
          5 -> 244
          6 -> 136
          7 -> 70
          8 -> 47
          9 -> 251
          10 -> 142
          11 -> 208
          12 -> 188
          13 -> 124
          14 -> 14
          15 -> 118
          16 -> 228
          17 -> 166
          18 -> 223
          19 -> 48
          20 -> 206
          21 -> 163
          22 -> 129
          23 -> 60
          24 -> 69
          25 -> 83
          26 -> 53
          27 -> 200
          28 -> 205
          29 -> 74
          30 -> 177
          31 -> 59
          32 -> 212
          33 -> 145
          34 -> 159
          35 -> 226
          36 -> 201
          37 -> 45
          38 -> 107
          39 -> 105
          40 -> 154
          41 -> 13
          42 -> 116
          43 -> 245
          44 -> 43
          45 -> 64
          46 -> 238
          47 -> 191
          48 -> 237
          49 -> 29
          50 -> 4
          51 -> 173
          52 -> 63
          53 -> 204
          54 -> 157
          55 -> 122
          56 -> 241
          57 -> 195
          58 -> 150
          59 -> 135
          60 -> 20
          61 -> 106
          62 -> 15
          63 -> 78
          64 -> 112
          65 -> 100
          66 -> 247
          67 -> 90
          68 -> 197
          69 -> 217
          70 -> 196
          71 -> 109
          72 -> 37
          73 -> 88
          74 -> 96
          75 -> 81
          76 -> 171
          77 -> 164
          78 -> 84
          79 -> 242
          80 -> 36
          81 -> 32
          82 -> 140
          83 -> 182
          84 -> 172
          85 -> 209
          86 -> 207
          87 -> 18
          88 -> 23
          89 -> 35
          90 -> 146
          91 -> 134
          92 -> 30
          93 -> 248
          94 -> 93
          95 -> 22
          96 -> 174
          97 -> 12
          98 -> 65
          99 -> 6
          100 -> 2
          101 -> 233
          102 -> 133
          103 -> 141
          104 -> 55
          105 -> 44
          106 -> 72
          107 -> 89
          108 -> 198
          109 -> 239
          110 -> 9
          111 -> 110
          112 -> 54
          113 -> 52
          114 -> 147
          115 -> 181
          116 -> 73
          117 -> 94
          118 -> 39
          119 -> 235
          120 -> 252
          121 -> 185
          122 -> 10
          123 -> 234
          124 -> 0
          125 -> 8
          126 -> 16
          127 -> 7
          128 -> 194
          129 -> 87
          130 -> 58
          131 -> 219
          132 -> 50
          133 -> 202
          134 -> 216
          135 -> 149
          136 -> 156
          137 -> 104
          138 -> 67
          139 -> 51
          140 -> 99
          141 -> 17
          142 -> 253
          143 -> 169
          144 -> 138
          145 -> 236
          146 -> 222
          147 -> 79
          148 -> 25
          149 -> 139
          150 -> 168
          151 -> 121
          152 -> 162
          153 -> 19
          154 -> 85
          155 -> 115
          156 -> 250
          157 -> 232
          158 -> 76
          159 -> 102
          160 -> 92
          161 -> 189
          162 -> 148
          163 -> 62
          164 -> 26
          165 -> 179
          166 -> 49
          167 -> 21
          168 -> 98
          169 -> 160
          170 -> 131
          171 -> 176
          172 -> 117
          173 -> 178
          174 -> 103
          175 -> 186
          176 -> 127
          177 -> 246
          178 -> 240
          179 -> 68
          180 -> 203
          181 -> 254
          182 -> 66
          183 -> 192
          184 -> 40
          185 -> 57
          186 -> 46
          187 -> 211
          188 -> 113
          189 -> 144
          190 -> 137
          191 -> 190
          192 -> 111
          193 -> 61
          194 -> 97
          195 -> 180
          196 -> 165
          197 -> 214
          198 -> 215
          199 -> 187
          200 -> 71
          201 -> 199
          202 -> 170
          203 -> 225
          204 -> 151
          205 -> 255
          206 -> 5
          207 -> 175
          208 -> 229
          209 -> 3
          210 -> 227
          211 -> 42
          212 -> 132
          213 -> 221
          214 -> 77
          215 -> 56
          216 -> 11
          217 -> 33
          218 -> 218
          219 -> 153
          220 -> 158
          221 -> 130
          222 -> 108
          223 -> 155
          224 -> 41
          225 -> 152
          226 -> 167
          227 -> 101
          228 -> 28
          229 -> 249
          230 -> 230
          231 -> 161
          232 -> 143
          233 -> 95
          234 -> 91
          235 -> 80
          236 -> 1
          237 -> 224
          238 -> 75
          239 -> 123
          240 -> 31
          241 -> 213
          242 -> 82
          243 -> 220
          244 -> 125
          245 -> 210
          246 -> 86
          247 -> 119
          248 -> 183
          249 -> 34
          250 -> 184
          251 -> 231
          252 -> 38
          253 -> 120
          254 -> 114
          else -> 24
        }
        // seed xor salt yields two key bytes: bits 0-7 seed the key for even positions, and bits
        // 8-15 seed the key for odd positions.
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - offset
        // The subtraction wraps into 0..255; for example, a low byte of 10 with offset 20 gives
        // -10, which becomes 246.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each keep their own running key.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character, the key is rotated right by three bits within a byte and xored
            // with the decoded character, so each later character depends on all earlier ones.
            // Entries must therefore be decoded from the start; for example, key 1 rotates to 32
            // before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The string is interned and cached so that later calls for this index skip the decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
