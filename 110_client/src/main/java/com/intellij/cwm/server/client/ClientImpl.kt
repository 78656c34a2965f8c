/*
 * Implements the client API as HTTP-style calls against the server URI taken from the config,
 * sending connect, disconnect, keep-alive, message, info and token-exchange requests. Each public
 * method checks that the config has the capability it needs, builds a request object around
 * getUri(), and hands it to execute or directly to the inherited send. Connect and disconnect
 * first try a full message carrying the session token and room id, and on an IOException resend a
 * reduced message. The private companion holds a 17-slot string table that is filled once and
 * decoded on demand by decrypt, which supplies the exception and log texts.
 */
package com.intellij.cwm.server.client

import com.intellij.cwm.server.client.requests.ConnectRequest
import com.intellij.cwm.server.client.requests.ConnectionRequest
import com.intellij.cwm.server.client.requests.DisconnectNotice
import com.intellij.cwm.server.client.requests.DisconnectRequest
import com.intellij.cwm.server.client.requests.KeepAliveCall
import com.intellij.cwm.server.client.requests.RequestData
import com.intellij.cwm.server.client.requests.RequestInfoCall
import com.intellij.cwm.server.client.requests.RequestMessageCall
import com.intellij.cwm.server.client.requests.TokenExchangeCall
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.BasicConnectMessage
import com.jetbrains.codeWithMe.model.BasicDisconnectMessage
import com.jetbrains.codeWithMe.model.ConnectMessage
import com.jetbrains.codeWithMe.model.DisconnectMessage
import com.jetbrains.codeWithMe.model.Identity
import com.jetbrains.codeWithMe.model.InfoResponse
import com.jetbrains.codeWithMe.model.MessageRequest
import com.jetbrains.codeWithMe.model.MessageResponse
import com.jetbrains.codeWithMe.model.Request
import com.jetbrains.codeWithMe.model.SessionInfo
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * The config is kept for the object's lifetime and read on every call, so capability checks such
 * as ConnectionSource or TokenSource are repeated in each method rather than done once.
 */
class ClientImpl(
  private val config: ClientConfig
) : BaseClient(config), ClientApi {
  /**
   * The URI is parsed again from config.serverUrl on every call; a malformed URL surfaces as
   * URISyntaxException from whichever public method called it.
   */
  @Throws(URISyntaxException::class)
  override fun getUri(): URI = when (val uri: URI = URI(config.serverUrl)) {
    else -> uri
  }

  /**
   * Optional moniker and subject become Identity values only when they are non-null, so a null
   * argument leaves that field of the message null.
   */
  override fun connect(
    transport: Transport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    // The Long is truncated with toInt() before it reaches decrypt, so only its low 32 bits affect
    // which table slot is decoded.
    val stringSeed = 106652586914754L
    // The check sits outside the try, so this IllegalArgumentException reaches the caller instead
    // of being logged; passing it also smart-casts config so sessionToken and currentRoomId can be
    // read.
    if (config !is ConnectionSource) {
      throw IllegalArgumentException(
        decrypt(41024910 - (-16653).toChar().code, -41024910 - -(-31339).toChar().code, stringSeed.toInt()).toString()
      )
    }
    try {
      execute<RetryableError>(
        ConnectRequest(
          getUri(),
          ConnectMessage(
            config.sessionToken,
            config.currentRoomId,
            transport,
            connectionClientId,
            connectedClientMoniker?.let(::Identity),
            connectedUserSubject?.let(::Identity),
          ),
        )
      )
    } catch (e: IOException) {
      // The fallback send runs inside the catch block, so if it throws too, that exception leaves
      // connect, since the sibling Throwable handler does not cover it.
      logger.info(
        decrypt(41024910 - (-16654).toChar().code, 41024910 - (-13039).toChar().code, stringSeed.toInt()),
        e
      )
      // Falls back to the basic connect message when the full request could not be delivered
      send<RetryableError>(
        ConnectionRequest(
          getUri(),
          BasicConnectMessage(
            transport,
            connectionClientId,
          ),
        )
      )
    } catch (e: Throwable) {
      // Any other failure, including a NotFoundException raised by execute for a 404, is logged
      // and swallowed, so connect returns normally.
      logger.warn(
        decrypt(41024910 - (-16655).toChar().code, -41024910 - -(-23753).toChar().code, stringSeed.toInt()),
        e
      )
    }
  }

  /**
   * Follows the same try, fallback, log pattern as connect, adding the connection time and reason
   * to both the full and the basic message.
   */
  override fun disconnect(
    transport: Transport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?,
  ) {
    val stringSeed = 132464614150531L
    if (config !is ConnectionSource) {
      throw IllegalArgumentException(
        decrypt(767152710 + 19082, -767152710 - 21329, stringSeed.toInt()).toString()
      )
    }
    try {
      execute<RetryableError>(
        DisconnectNotice(
          getUri(),
          DisconnectMessage(
            config.sessionToken,
            config.currentRoomId,
            transport,
            connectionTimeMs,
            disconnectReason,
            connectionClientId,
            disconnectedClientMoniker?.let(::Identity),
            disconnectedUserSubject?.let(::Identity),
          ),
        )
      )
    } catch (e: IOException) {
      // As in connect, an exception thrown by the fallback send propagates out of disconnect.
      logger.info(decrypt(767152710 + 19085, -767152710 - 20937, stringSeed.toInt()), e)
      // Falls back to the basic disconnect message when the full request could not be delivered
      send<RetryableError>(
        DisconnectRequest(
          getUri(),
          BasicDisconnectMessage(
            transport,
            connectionTimeMs,
            disconnectReason,
            connectionClientId,
          ),
        )
      )
    } catch (e: Throwable) {
      // Non-IO failures, a 404 among them, are logged at warning level and not rethrown.
      logger.warn(decrypt(767152710 + 19084, 767152710 + 17677, stringSeed.toInt()), e)
    }
  }

  /**
   * Errors are not caught here: a 404 arrives as NotFoundException and any other failure
   * propagates unchanged.
   */
  override fun sendRequest(
    request: MessageRequest,
  ): MessageResponse {
    val requestMessage = RequestMessageCall(getUri(), request)

    return execute<MessageResponse>(requestMessage)
  }

  override fun requestInfo(
    request: Request,
  ): InfoResponse {
    val requestInfo = RequestInfoCall(getUri(), request)

    return execute<InfoResponse>(requestInfo)
  }

  /**
   * Unlike connect, there is no try block, so a failed keep-alive reaches the caller, with a 404
   * turned into NotFoundException by execute.
   */
  override fun refreshSession() {
    val stringSeed = 119763205797162L
    if (config !is ConnectionSource) {
      throw IllegalArgumentException(
        decrypt(1957268310 - 21213, -1957268310 - -(-30186).toChar().code, stringSeed.toInt()).toString()
      )
    }
    // The session token and room id are wrapped in SessionInfo without the transport or client id
    // that the connect messages carry.
    val keepAlive = KeepAliveCall(
      getUri(),
      SessionInfo(
        config.sessionToken,
        config.currentRoomId,
      ),
    )
    execute<RetryableError>(keepAlive)
  }

  override fun exchangeToken(oneTimeToken: String): TokenExchangeResult {
    val stringSeed = 8575769919840L
    // Only a TokenSource config can exchange tokens; any other config throws before a request is
    // built.
    val tokenExchangeCall = when (config) {
      is TokenSource -> TokenExchangeCall(
        getUri(),
        oneTimeToken,
      )
      else -> throw IllegalArgumentException(
        decrypt(1279767480 + 6269, 1279767480 + 11315, stringSeed.toInt()).toString()
      )
    }

    // This calls send directly instead of execute, so a 404 here stays an
    // ErrorHttpResponseException and does not become NotFoundException.
    return send<TokenExchangeResult>(tokenExchangeCall).first
  }

  /**
   * Takes the first element of send's result as the typed response; being inline and reified lets
   * TResp reach send unchanged.
   */
  private inline fun <reified TResp> execute(request: RequestData): TResp {
    return try {
      send<TResp>(request).first
    }
    catch (e: ErrorHttpResponseException) {
      throw when {
        // Only status 404 is translated; for example a 500 rethrows the original exception
        // unchanged.
        e.responseCode == 404 -> NotFoundException(e.presentableMessage, e)
        else -> e
      }
    }
  }

  private companion object {
    // Encoded string table, filled once at class initialization
    private val encryptedStrings: Array<String?>

    // Lazily decoded entries of [encryptedStrings]
    private val decryptedStrings: Array<String?>

    /**
     * Builds encryptedStrings in two passes over a data string, each pass with its own key and
     * first chunk length, writing every chunk into the next slot of the 17-element array.
     */
    init {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = "".length
      // After the first chunk, each chunk's length is read from the character just past the
      // previous chunk, so data alternates length characters and payload.
      var chunkLength = '\r'.code
      var position = -1
      var key = 67
      var lastBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          // The mask repeats every seven characters; each character is XORed with the pass key
          // combined with its position's mask.
          val mask = when (i % 7) {
            0 -> 60
            1 -> 55
            2 -> 98
            3 -> 118
            4 -> 65
            5 -> 32
            else -> 73
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        // Each transformed chunk takes the next slot in order, so slot numbers depend on chunk
        // order across both passes.
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // The first pass ends by switching to the second block's settings; the loop exits only
        // when the second block has been consumed.
        if (lastBlock) {
          break
        }
        data = ""
        dataLength = "".length
        chunkLength = '6'.code
        position = -1
        key = 57
        lastBlock = true
      }
      // Decoded values start as null and are filled lazily by decrypt.
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    /**
     * Returns the cached string for a slot, decoding it on first use with a key derived from the
     * key and seed arguments.
     */
    private fun decrypt(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of id ^ seed ^ the constant are kept, and the result must fall in
      // 0..16 to index the 17-slot tables.
      val slot = (id xor seed xor 0xffff8d5a.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first stored character selects a shift from this 256-entry
        // substitution table; every input byte maps to one value.
        val shift = when (chars[0].code and 0xff) {
          0 -> 23
          1 -> 107
          2 -> 189
          3 -> 153
          4 -> 80
          5 -> 160
          6 -> 43
          7 -> 36
          8 -> 245
          9 -> 197
          10 -> 169
          11 -> 73
          12 -> 199
          13 -> 151
          14 -> 173
          15 -> 222
          16 -> 44
          17 -> 92
          18 -> 127
          19 -> 41
          20 -> 234
          21 -> 55
          22 -> 62
          23 -> 159
          24 -> 200
          25 -> 214
          26 -> 182
          27 -> 143
          28 -> 54
          29 -> 17
          30 -> 57
          31 -> 58
          32 -> 137
          33 -> 35
          34 -> 90
          35 -> 114
          36 -> 8
          37 -> 130
          38 -> 64
          39 -> 225
          40 -> 49
          41 -> 152
          42 -> 195
          43 -> 71
          44 -> 190
          45 -> 125
          46 -> 104
          47 -> 106
          48 -> 212
          49 -> 251
          50 -> 88
          51 -> 27
          52 -> 66
          53 -> 113
          54 -> 121
          55 -> 78
          56 -> 108
          57 -> 155
          58 -> 201
          59 -> 191
          60 -> 94
          61 -> 87
          62 -> 134
          63 -> 213
          64 -> 98
          65 -> 101
          66 -> 193
          67 -> 142
          68 -> 6
          69 -> 85
          70 -> 218
          71 -> 74
          72 -> 97
          73 -> 196
          74 -> 50
          75 -> 31
          76 -> 223
          77 -> 147
          78 -> 119
          79 -> 250
          80 -> 77
          81 -> 19
          82 -> 112
          83 -> 3
          84 -> 131
          85 -> 228
          86 -> 95
          87 -> 34
          88 -> 158
          89 -> 61
          90 -> 255
          91 -> 219
          92 -> 29
          93 -> 10
          94 -> 116
          95 -> 129
          96 -> 109
          97 -> 75
          98 -> 187
          99 -> 242
          100 -> 105
          101 -> 254
          102 -> 172
          103 -> 224
          104 -> 171
          105 -> 170
          106 -> 68
          107 -> 122
          108 -> 229
          109 -> 4
          110 -> 232
          111 -> 83
          112 -> 253
          113 -> 149
          114 -> 128
          115 -> 204
          116 -> 82
          117 -> 14
          118 -> 236
          119 -> 18
          120 -> 164
          121 -> 9
          122 -> 244
          123 -> 42
          124 -> 47
          125 -> 1
          126 -> 178
          127 -> 168
          128 -> 181
          129 -> 63
          130 -> 51
          131 -> 67
          132 -> 7
          133 -> 163
          134 -> 175
          135 -> 13
          136 -> 100
          137 -> 103
          138 -> 52
          139 -> 252
          140 -> 139
          141 -> 45
          142 -> 22
          143 -> 221
          144 -> 136
          145 -> 46
          146 -> 76
          147 -> 231
          148 -> 48
          149 -> 21
          150 -> 220
          151 -> 247
          152 -> 16
          153 -> 28
          154 -> 246
          155 -> 20
          156 -> 239
          157 -> 208
          158 -> 233
          159 -> 117
          160 -> 132
          161 -> 243
          162 -> 140
          163 -> 156
          164 -> 24
          165 -> 110
          166 -> 138
          167 -> 135
          168 -> 59
          169 -> 209
          170 -> 188
          171 -> 32
          172 -> 157
          173 -> 5
          174 -> 25
          175 -> 179
          176 -> 33
          177 -> 89
          178 -> 174
          179 -> 237
          180 -> 0
          181 -> 192
          182 -> 216
          183 -> 177
          184 -> 202
          185 -> 72
          186 -> 226
          187 -> 183
          188 -> 60
          189 -> 148
          190 -> 53
          191 -> 70
          192 -> 235
          193 -> 2
          194 -> 154
          195 -> 120
          196 -> 230
          197 -> 96
          198 -> 124
          199 -> 248
          200 -> 30
          201 -> 180
          202 -> 205
          203 -> 203
          204 -> 165
          205 -> 241
          206 -> 150
          207 -> 65
          208 -> 211
          209 -> 102
          210 -> 26
          211 -> 91
          212 -> 11
          213 -> 227
          214 -> 111
          215 -> 249
          216 -> 185
          217 -> 93
          218 -> 12
          219 -> 40
          220 -> 186
          221 -> 194
          222 -> 56
          223 -> 86
          224 -> 133
          225 -> 215
          226 -> 238
          227 -> 145
          228 -> 99
          229 -> 81
          230 -> 126
          231 -> 79
          232 -> 15
          233 -> 37
          234 -> 167
          235 -> 84
          236 -> 118
          237 -> 162
          238 -> 115
          239 -> 69
          240 -> 146
          241 -> 198
          242 -> 161
          243 -> 39
          244 -> 217
          245 -> 184
          246 -> 240
          247 -> 38
          248 -> 166
          249 -> 144
          250 -> 123
          251 -> 206
          252 -> 207
          253 -> 141
          254 -> 176
          else -> 210
        }
        // Even-indexed and odd-indexed characters get separate keys from the low byte and the
        // second byte of key ^ seed, each reduced by shift modulo 256; for example a low byte of
        // 16 with shift 23 gives 16 - 23 = -7, corrected to 249.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then mixed with the character just
            // decoded, so each character depends on the earlier ones of the same parity; a key of
            // 1 becomes 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded result is stored back into decryptedStrings, so later calls for the same
        // slot skip the decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
